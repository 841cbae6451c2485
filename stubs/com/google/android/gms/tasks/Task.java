/* Stand-in for Google Play services Tasks (not the vendor's code), kept in stubs/. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * An already completed task.
 */
public class Task<TResult> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
