// Stand-in for the Facebook SDK's app events logger (plain stand-in, not the real library): each event
// it is given is logged and kept in the static list `events` ("name {key=value, ...}").
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public final class AppEventsLogger {

    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        String event = eventName;
        if (parameters != null) {
            TreeMap<String, Object> sorted = new TreeMap<>();
            for (String key : parameters.keySet()) {
                sorted.put(key, parameters.get(key));
            }
            event += " " + sorted;
        }
        // Nothing is sent, since the event is only kept and logged, while the SDK queues it for
        // upload.
        events.add(event);
        Log.i("AppEventsLogger", "logEvent: " + event);
    }
}
