// Replacement for the support library's ActivityCompat (obfuscated name), doing the real work: finishes
// the activity's task.
package android.support.v4.app;

import android.app.Activity;

public class a_2 {

    /** finishAffinity. */
    public static void a(Activity activity) {
        // The support library calls finish() instead below API 16; this always calls
        // finishAffinity().
        activity.finishAffinity();
    }
}
