/*
 * Supplies device facts to the game. Locale codes are cached by loadLocale, while the Android ID
 * and the app version are read fresh on every call.
 */
package app.sdk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Locale;

import org.cocos2dx.cpp.AppActivity;

public class DeviceInfo
{
    /**
     * Both fields stay null until loadLocale runs, and the getters return them unchanged. Call
     * loadLocale first, and call it again to pick up a locale change.
     */
    private static String languageCode;
    private static String countryCode;

    public static String getCountryCode()
    {
        return countryCode;
    }

    public static String getAndroidId()
    {
        return Settings.Secure.getString(AppActivity.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getLanguageCode()
    {
        return languageCode;
    }

    public static String getAppVersion()
    {
        // If the package lookup throws, the method returns "" rather than null.
        String versionName = "";
        try
        {
            PackageInfo info = AppActivity.activity.getPackageManager().getPackageInfo(AppActivity.activity.getPackageName(), 0);
            // For example, versionName 1.4 with versionCode 27 gives "1.4(27)".
            versionName = info.versionName + "(" + info.versionCode + ")";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return versionName;
    }

    public static void loadLocale()
    {
        // The locale is read from the application's configuration. getCountry can return an empty
        // string when the locale has no region.
        Locale systemLocale = AppActivity.activity.getApplicationContext().getResources().getConfiguration().locale;
        countryCode = systemLocale.getCountry();
        languageCode = systemLocale.getLanguage();
    }
}
