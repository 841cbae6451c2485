/*
 * Logs each message with the milliseconds elapsed since the previous call, to logcat and
 * Crashlytics, through one lazily created shared instance.
 */
package app.main;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class BenchmarkLog {
    public static BenchmarkLog instance;

    public BenchmarkLog() {
        // initial timestamp
        lastTimestamp = System.currentTimeMillis();
    }

    public static BenchmarkLog getInstance() {
        if (instance == null) {
            instance = new BenchmarkLog();
        }
        return instance;
    }

    private static long lastTimestamp;
    public void logBenchmark(String tag, String message) {
        long currentTimestamp = System.currentTimeMillis();
        // The gap runs from the last call, or from construction for the first call. For example,
        // calls at 1000 and 1250 ms log BenchMark-250.
        long diff = currentTimestamp - lastTimestamp;
        Log.v("com.jalrito.lockhide.file", tag + ": " + message + ": BenchMark-" + diff);
        FirebaseCrashlytics.getInstance().log("V/TAG: " + tag + ": " + message);
        lastTimestamp = System.currentTimeMillis();
    }
}
