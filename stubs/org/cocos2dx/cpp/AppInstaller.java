// Stand-in for the game's APK installer (plain stand-in for the cocos2d-x host): hands the file to the
// system's package installer.
package org.cocos2dx.cpp;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class AppInstaller {

    public static void installApp(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppActivity.activity.startActivity(intent);
    }
}
