/*
 * Reads game settings from the Cocos2dxPrefsFile shared preferences in private mode, for the
 * bridge classes in this package.
 */
package app.sdk;

import android.content.Context;

import org.cocos2dx.cpp.AppActivity;

public class PreferenceStore {

    static boolean getBooleanPref(String key)
    {
        // A missing key reads as true here and as 0 in getIntPref. The callers depend on these
        // defaults: push stays on and no language is mapped until the game saves a choice.
        return AppActivity.activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getBoolean(key, true);
    }

    static int getIntPref(String key)
    {
        return AppActivity.activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getInt(key, 0);
    }
}
