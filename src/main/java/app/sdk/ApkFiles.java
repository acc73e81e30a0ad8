/*
 * Prepares a target path for an APK in the app's private files directory, and later passes a
 * finished file to AppInstaller on the UI thread.
 */
package app.sdk;

import java.io.File;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppInstaller;

public class ApkFiles
{

    public static String prepareApkFile(String apkFileName)
    {
        // The returned path is filesDir/Legend/<apkFileName>. The folder is made with a single
        // mkdir when it is absent, and any file already at the path is deleted, so the caller
        // starts with an empty target. The file itself is not created here, and the mkdir and
        // delete results are ignored.
        final String path = AppActivity.activity.getFilesDir() + "/" + "Legend";
        final String filePath = path + "/" + apkFileName;

        File savePathDir = new File(path);
        if (!savePathDir.exists()) { // 해당 디렉토리가 없는 경우 디렉토리 생성.
            savePathDir.mkdir();
        }

        File apkFile = new File(filePath);
        if (apkFile.exists()) {
            apkFile.delete();
        }



        return filePath;
    }

    public static void installApk(final String apkPath)
    {

        // The install call is posted with runOnUiThread, so it runs on the main thread whichever
        // thread calls installApk.
        AppActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppInstaller.installApp(apkPath);
            }
        });



    }
}
