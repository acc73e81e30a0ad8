// Replacement for Google Play services' task completion listener (gms tasks API), doing the real work.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
