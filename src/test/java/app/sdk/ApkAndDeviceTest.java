package app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.dranoto.sdk.GameTestBase;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class ApkAndDeviceTest extends GameTestBase {

    @Test
    public void prepareGivesTheLegendPathAndRemovesAnOldFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Legend");
        assertFalse(dir.exists());
        String path = ApkFiles.prepareApkFile("update.apk");
        game.settle();
        assertEquals(new File(dir, "update.apk").getPath(), path);
        assertTrue(dir.isDirectory());

        File old = new File(path);
        assertTrue(old.createNewFile());
        assertEquals(path, ApkFiles.prepareApkFile("update.apk"));
        game.settle();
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
        assertEquals("KR", DeviceInfo.getCountryCode());
        assertEquals("ko", DeviceInfo.getLanguageCode());
        assertEquals("9774d56d682e549c", DeviceInfo.getAndroidId());
        assertEquals("1.0(1)", DeviceInfo.getAppVersion());
    }
}
