// Stand-in for the Facebook SDK's callback manager (plain stand-in, not the real library): hands the
// activity results of Facebook's screens to the callback registered for their request code.
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

public final class CallbackManager {

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public static final class Factory {
        /** create. */
        public static CallbackManager a() {
            return new CallbackManager();
        }
    }

    private final SparseArray<Callback> callbacks = new SparseArray<>();

    private CallbackManager() {
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
