/*
 * Checks three helpers the game calls. prepareApkFile gives a path in a "Legend" folder under the
 * app's files directory, creating the folder and deleting any file already at that path.
 * installApk starts an ACTION_VIEW activity for the package archive. DeviceInfo reports locale
 * parts, the Android ID and the app version.
 */
package app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dranoto.sdk.GameTestBase;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class ApkAndDeviceTest extends GameTestBase {

    @Test
    public void prepareGivesTheLegendPathInTheAppsFilesAndRemovesAnOldFileBeforeReturning() throws Exception {
        File dir = new File(game.game().getFilesDir(), "Legend");
        assertFalse(dir.exists());
        String path = ApkFiles.prepareApkFile("update.apk");
        assertEquals(new File(dir, "update.apk").getPath(), path);
        assertTrue(dir.isDirectory());

        File old = new File(path);
        // createNewFile returns true only when it made the file, so this also shows the first call
        // left nothing at the path.
        assertTrue(old.createNewFile());
        // the game asks from its own thread and downloads to the path at once
        Thread gameThread = new Thread(() -> ApkFiles.prepareApkFile("update.apk"));
        // The second call runs on its own thread and is joined with no settling, so the old file
        // must already be gone when prepareApkFile returns.
        gameThread.start();
        gameThread.join();
        assertFalse(old.exists());
    }

    @Test
    public void installHandsTheFileToThePackageInstaller() {
        ApkFiles.installApk("/sdcard/Legend/update.apk");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/Legend/update.apk")), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void deviceInfoGivesLocaleAndroidIdAndVersion() {
        Settings.Secure.putString(game.game().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        DeviceInfo.loadLocale();
        // The ko-rKR qualifier in @Config sets the device locale, giving country KR and language
        // ko.
        assertEquals("KR", DeviceInfo.getCountryCode());
        assertEquals("ko", DeviceInfo.getLanguageCode());
        assertEquals("9774d56d682e549c", DeviceInfo.getAndroidId());
        assertEquals("1.0(1)", DeviceInfo.getAppVersion());
    }
}
