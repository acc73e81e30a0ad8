// Replacement for Firebase Analytics: each event it is given is logged and kept in the static list
// `events` ("name {key=value, ...}"); nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public final class FirebaseAnalytics {

    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Records the event only in events and logcat; the library queues it for upload.
     */
    public void logEvent(String name, Bundle params) {
        String event = name;
        if (params != null) {
            TreeMap<String, Object> sorted = new TreeMap<>();
            for (String key : params.keySet()) {
                sorted.put(key, params.get(key));
            }
            event += " " + sorted;
        }
        events.add(event);
        Log.i("FirebaseAnalytics", "logEvent: " + event);
    }
}
