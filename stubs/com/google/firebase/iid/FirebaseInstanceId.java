// Replacement for Firebase's instance id, doing the real work: the push token is a random UUID made once
// per installation and kept in the app's SharedPreferences; it is handed out through a Task completed
// on the main looper. A test may make the next fetch fail (failNext), as when the service cannot be reached.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static Exception nextFailure;

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        // A fresh object each call, where the library caches one per app; the token still persists
        // through preferences.
        return new FirebaseInstanceId(app);
    }

    /** The next fetch fails with this exception. */
    public static synchronized void failNext(Exception e) {
        nextFailure = e;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final Task<InstanceIdResult> task = new Task<>();
        final Exception failure;
        synchronized (FirebaseInstanceId.class) {
            failure = nextFailure;
            nextFailure = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    task.setException(failure);
                } else {
                    task.setResult(new InstanceIdResult(token()));
                }
            }
        });
        return task;
    }

    private String token() {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("firebase.iid", Context.MODE_PRIVATE);
        synchronized (FirebaseInstanceId.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                // A random UUID, not a token issued by the messaging service.
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).commit();
            }
            return token;
        }
    }
}
