/* Stand-in for Firebase Crashlytics (not the vendor's code), kept in stubs/. */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, "setCustomKey " + key + " = " + value);
    }

    /**
     * Only writes to Logcat; nothing is sent to Crashlytics reports.
     */
    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException", throwable);
    }
}
