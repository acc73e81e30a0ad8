/*
 * Holds static helpers that act on the running app. detectStore maps the last segment of the
 * package name to a store code, and openStore turns that code into a store-app intent with a
 * web-page fallback. Other helpers hash the signing certificates, open the app's system settings
 * page, end the process, and read the generated BuildConfig class by reflection. The only shared
 * state is the BuildConfigReader cache.
 */
package com.dranoto.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;

import java.security.MessageDigest;

public class AppUtils {

    /**
     * 스토어를 탐색하는 클래스입니다.
     */
    public static final class StoreDetector {
        /**
         * 패키지명의 마지막 부분으로 스토어 정보를 판단합니다.
         * 현재는 구글플레이스토어와 원스토어에 대해 미리 정의된 패키지명으로 확인합니다.
         * @param packageName 현재 앱의 패키지명 입니다.
         * @return 스토어 정보를 반환합니다. (1: 구글플레이, 2: 원스토어, 0: 미지원)
         */
        public static int detectStore(String packageName) {
            // lastIndexOf returns -1 when there is no dot, so idx becomes 0 and the whole name is
            // checked. For "com.example.googlefoo" the last dot is at 11, so idx is 12 and the
            // check sees "googlefoo".
            int idx = packageName.lastIndexOf(".") + 1;
            // Only a prefix of the last segment is tested, and the "google" test runs first, so
            // any segment starting with it yields 1.
            if (packageName.startsWith("google", idx)) {
                Logger.logInfoDev("Utils", " 플레이스토어 패키지명");
                return 1;
            } else if (packageName.startsWith("onestore", idx)) {
                Logger.logInfoDev("Utils", "원스토어 패키지명");
                return 2;
            } else {
                // Every other segment, including an empty one after a trailing dot, is logged
                // through the always-on error logger and yields 0, which openStore treats as
                // unsupported.
                Logger.logError("Utils", "패키지명이 잘못됨");
                return 0;
            }
        }
    }

    /**
     * 현재 해쉬값을 가져오는 메시지
     * @param context 앱의 현재 컨텍스트
     * @return SHA 값을 반환합니다.
     */
    public static String getSigningHash(Context context) {
        // The empty string is what callers get when the package lookup or the digest fails,
        // because the exception is only printed.
        String output = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            // Each signature overwrites output, so when there are several signers only the last
            // certificate's hash is returned.
            for (Signature signature : info.signatures) {
                // The standard providers resolve "SHA" to SHA-1, so each digest is 20 bytes and
                // encodes to 28 Base64 characters. The DEFAULT flag wraps the output and ends it
                // with a newline, unlike the NO_WRAP strings in CryptoUtil.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                output = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * 앱을 종료하는 메서드입니다.
     */
    public static void exitApp(Activity activity) {
        // A null activity skips only this call, and the process is still ended below.
        if (null != activity) {
            android.support.v4.app.a_2.a(activity);
        }
        // Pending finalizers run before System.exit(0) stops the VM, so no code after a call to
        // exitApp runs.
        System.runFinalization();
        System.exit(0);
    }

    /**
     * 스토어 페이지로 이동합니다.
     * 해당 스토어가 없을 경우, 웹페이지로 연결합니다.
     * 현재는 원스토어와 플레이스토어 대응
     * @param activity 스토어를 열게될 액티비티
     * @param onestoreProductId 원스토어에 대한 상품 아이디
     */
    public static void openStore(Activity activity, String onestoreProductId) {
        String googlePackage = "com.android.vending";
        String pkgName = activity.getPackageName();
        // The store code picks the URLs below, and code 0 returns without opening anything.
        int store = StoreDetector.detectStore(pkgName);
        Intent i;
        String storeUrl;
        String webUrl;
        String targetPkg = null;
        switch (store) {
            case 1:
                storeUrl = "market://details?id=" + pkgName;
                webUrl = "https://play.google.com/store/apps/details?id=" + pkgName;
                targetPkg = googlePackage;
                break;
            case 2:
                // Store 2 needs a product id; with null nothing is opened and no web fallback is
                // tried.
                if (onestoreProductId == null) {
                    return;
                }
                storeUrl = "onestore://common/product/" + onestoreProductId;
                webUrl = "https://www.onestore.co.kr/userpoc/game/view?pid=" + onestoreProductId;
                break;
            default:
                return;
        }
        try {
            // If no installed app handles the store URI, startActivity throws, and the catch opens
            // the web URL instead. An exception from that second start reaches the caller.
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
            if (targetPkg != null) {
                i.setPackage(googlePackage);
            }
            activity.startActivity(i);
        } catch (Exception e) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            activity.startActivity(i);
        }
    }

    /**
     * Opens this app's page in system settings. NEW_TASK allows starting from a non-activity
     * Context, and NO_HISTORY with EXCLUDE_FROM_RECENTS keeps that screen out of the back stack
     * and the recents list.
     */
    public static void openAppSettings(Context context) {
        Intent i = new Intent();
        i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        i.addCategory("android.intent.category.DEFAULT");
        i.setData(Uri.parse("package:" + context.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(i);
    }

    /**
     * Reads BUILD_TYPE and DEBUG by reflection from the class named package name plus
     * ".BuildConfig". Once a call has finished, its result is returned by every later call, even
     * when that result is null.
     */
    public static class BuildConfigReader {
        private static volatile BuildInfo cachedInfo;
        private static volatile boolean loaded = false;

        public static BuildInfo getBuildInfo(Context context) {
            if (loaded) {
                return cachedInfo;
            }

            BuildInfo result = null;
            try {
                Class<?> configClass = Class.forName(context.getPackageName() + ".BuildConfig");
                // The object exists before either field is read. A missing field therefore still
                // yields a BuildInfo with defaults (null type, false debug), and only a missing
                // class leaves null.
                result = new BuildInfo();
                result.buildType = (String)configClass.getField("BUILD_TYPE").get(null);
                result.debug = configClass.getField("DEBUG").getBoolean(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // cachedInfo is written before the volatile loaded flag, so a thread that sees loaded
            // as true also sees the stored result.
            cachedInfo = result;
            loaded = true;
            return result;
        }

        public static class BuildInfo {
            private boolean debug;
            private String buildType;

            public String getBuildType() {
                return buildType;
            }

            public boolean isDebug() {
                return debug;
            }
        }
    }
}
