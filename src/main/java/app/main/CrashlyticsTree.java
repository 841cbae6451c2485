/*
 * A Timber tree that copies messages into the Crashlytics log with a priority letter and records
 * errors that carry a throwable as exceptions. It also times spans marked by BENCHMARK_START and
 * BENCHMARK_END messages.
 */
package app.main;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class CrashlyticsTree extends Timber.Tree {

    private long startTime;
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // A START message only marks the time and is never forwarded. An END message gets the
        // elapsed milliseconds appended to its tag, so tag Load after 320 ms becomes Load-320.
        if (message.contains("BENCHMARK_START")) {
            startTime = System.currentTimeMillis();
            return;
        } else if (message.contains("BENCHMARK_END")) {
            tag = tag + "-"+(System.currentTimeMillis() - startTime);
            startTime = System.currentTimeMillis();
        }
        switch (priority) {
            case Log.VERBOSE:
                FirebaseCrashlytics.getInstance().log("V/TAG: " + tag + ": " + message);
                break;
            case Log.DEBUG:
                FirebaseCrashlytics.getInstance().log("D/TAG: " + tag + ": " + message);
                break;
            case Log.INFO:
                FirebaseCrashlytics.getInstance().log("I/TAG: " + tag + ": " + message);
                break;

            // Warnings and assertions are dropped and never reach Crashlytics.
            case Log.WARN:
                break;
            case Log.ERROR:
                FirebaseCrashlytics.getInstance().log("E/TAG: " + tag + ": " + message);
                if (t != null) {
                    recordError(t, tag, message);
                }
                break;
            case Log.ASSERT:
                break;
        }
    }

    /**
     * Tag and message are set as custom keys first, so they are attached to the recorded
     * exception.
     */
    public void recordError(Throwable t, String tag, String message) {
        FirebaseCrashlytics.getInstance().setCustomKey("title", tag);
        FirebaseCrashlytics.getInstance().setCustomKey("message", message);
        FirebaseCrashlytics.getInstance().recordException(t);
    }
}
