/*
 * Lazy singleton over the app's private "config" SharedPreferences file, with one getter and
 * setter per stored setting. Writes use apply(), so the in-memory value changes at once and
 * reaches disk asynchronously. Each getter supplies its own default when the key is absent.
 */
package com.dranoto.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranoto.sdk.PangApplication;

public final class Preferences {
    private SharedPreferences prefs;

    /**
     * PangApplication.getApplication() must already return the application when getInstance is
     * first called. If the constructor throws, the JVM marks the holder class as failed and every
     * later getInstance call throws too.
     */
    private Preferences() {
        prefs = PangApplication.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    static Preferences getInstance() {
        return PreferencesHolder.instance;
    }

    /**
     * The JVM initializes this holder only on first access, and does so thread-safely, which gives
     * lazy creation without locking.
     */
    private static class PreferencesHolder {
        private static final Preferences instance = new Preferences();
    }

    /**
     * A missing key reads as false. Only enableReleaseMode writes this key, and nothing here sets
     * it back to false.
     */
    private boolean readReleaseMode() {
        return prefs.getBoolean("release_mode", false);
    }

    public static boolean isReleaseMode() {
        return getInstance().readReleaseMode();
    }

    public void enableReleaseMode() {
        prefs.edit().putBoolean("release_mode", true).apply();
    }

    public void setExtraNotificationEvent(String extraNotificationEvent) {
        prefs.edit().putString("extra_notification_event", extraNotificationEvent).apply();
    }

    public String getExtraNotificationEvent() {
        // The string getters return null when the key was never written.
        return prefs.getString("extra_notification_event", null);
    }

    public void setLoginType(int type) {
        prefs.edit().putInt("login_type", type).apply();
    }

    public int getLoginType() {
        // Returns 0 when no login type has been saved.
        return prefs.getInt("login_type", 0);
    }

    public void setAgreement(boolean b) {
        prefs.edit().putBoolean("agreement", b).apply();
    }

    public void setPrivacyPolicyUrl(String url) {
        prefs.edit().putString("privacy_policy_url", url).apply();
    }

    public String getPrivacyPolicyUrl() {
        return prefs.getString("privacy_policy_url", null);
    }

    public void setTermsServiceUrl(String url) {
        prefs.edit().putString("terms_service_url", url).apply();
    }

    public String getTermsServiceUrl() {
        return prefs.getString("terms_service_url", null);
    }

    public boolean isAgreement() {
        return prefs.getBoolean("agreement", false);
    }

    /**
     * These two keys default to true until the matching clear method writes false. Their
     * capitalized spelling differs from the other keys and must be kept exactly.
     */
    public boolean isFirstAgreement() {
        return prefs.getBoolean("First_Agreement", true);
    }

    public boolean isFirstLogin() {
        return prefs.getBoolean("First_Login", true);
    }

    public void clearFirstAgreement() {
        prefs.edit().putBoolean("First_Agreement", false).apply();
    }

    public void clearFirstLogin() {
        prefs.edit().putBoolean("First_Login", false).apply();
    }

    public void setGoogleAdId(String value) {
        prefs.edit().putString("google_ad_id", value).apply();
    }

    public String getGoogleAdId() {
        return prefs.getString("google_ad_id", null);
    }

    public void setPushReceive(boolean push) {
        prefs.edit().putBoolean("push_receive", push).apply();
    }

    public void setPushReceiveNight(boolean push) {
        prefs.edit().putBoolean("push_receive_night", push).apply();
    }

    /**
     * Both push options read as true until a setter stores a value.
     */
    public boolean isPushReceive() {
        return prefs.getBoolean("push_receive", true);
    }

    public boolean isPushReceiveNight() {
        return prefs.getBoolean("push_receive_night", true);
    }

    public void setLanguageCode(String languageCode) {
        prefs.edit().putString("language_code", languageCode).apply();
    }

    public String getLanguageCode() {
        return prefs.getString("language_code", null);
    }
}
