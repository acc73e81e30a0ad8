// Stand-in for the Facebook SDK's access token (plain stand-in, not the real library): the signed-in
// player's token, kept in the app's SharedPreferences until logout.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AccessToken {

    private static final String PREFS = "standin.facebook.token";
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private final String token;
    private final String userId;
    private final String email;
    private final long expires;

    private AccessToken(String token, String userId, String email, long expires) {
        this.token = token;
        this.userId = userId;
        this.email = email;
        this.expires = expires;
    }

    /** A new token for this account (as the login screen grants it). */
    public AccessToken(String userId, String email) {
        this(UUID.randomUUID().toString(), userId, email, System.currentTimeMillis() + LIFETIME_MS);
    }

    /** getCurrentAccessToken: null when the SDK is not set up or nobody is logged in. */
    public static AccessToken n() {
        Context context = FacebookSdk.getApplicationContext();
        // If the SDK is not set up, this stub gives null, while the Facebook SDK throws
        // FacebookSdkNotInitializedException.
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            return null;
        }
        return new AccessToken(token, prefs.getString("user_id", null), prefs.getString("email", null), prefs.getLong("expires", 0));
    }

    /** setCurrentAccessToken; null logs out. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        Context context = FacebookSdk.getApplicationContext();
        // If the SDK is not set up, this stub returns quietly and keeps nothing, while the
        // Facebook SDK throws.
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
        if (accessToken != null) {
            editor.putString("token", accessToken.token)
                    .putString("user_id", accessToken.userId)
                    .putString("email", accessToken.email)
                    .putLong("expires", accessToken.expires);
        }
        editor.commit();
    }

    /** getUserId. */
    public String j() {
        return userId;
    }

    /** isExpired. */
    public boolean k() {
        return System.currentTimeMillis() >= expires;
    }

    String getToken() {
        return token;
    }

    String getEmail() {
        return email;
    }
}
