/*
 * Polls the foreground processes every two seconds and reports when an app that newly came to the
 * front leaves it again. The first poll only records a baseline list; later polls compare against
 * it while this package is not itself in front. The first new name becomes the detector, and its
 * disappearance calls the listener. Polling stops after that report, when no foreground process is
 * seen, or after about five minutes with no detector.
 */
package app.hidefile;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppWatchTimer extends Timer {
    private final Context context;
    /**
     * Invoked on the timer's background thread, not the main thread; when null, an exit only stops
     * polling.
     */
    private AppExitListener listener;

    public interface AppExitListener {
        void onAppExit();
    }

    public AppWatchTimer(Context context) {
        this.context = context;
    }

    public void setListener(AppExitListener listener) {
        this.listener = listener;
    }

    public void startWatching() {
        // Runs at once, then every 2000 ms. Inside the task, cancel() and toString() resolve to
        // the TimerTask's own members, so cancelling stops this task while the Timer object stays
        // alive.
        scheduleAtFixedRate(new TimerTask() {
            String detector = null;
            List<String> lastProcessNames = new ArrayList<>();
            int waitTime = 0;
            @Override
            public void run() {

                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
                List<String> processNames = new ArrayList<>();
                if (runningApps != null) {
                    for (ActivityManager.RunningAppProcessInfo ai : runningApps) {
                        if (ai.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) processNames.add(ai.processName);
                    }
                }
                Log.d(toString(), " processNames.size() : " + processNames.size());
                // Cancelling only prevents later runs; the rest of this run still executes.
                if (processNames.size() == 0) cancel();
                // find new corouting app
                if (lastProcessNames.size() == 0) lastProcessNames = processNames;
                else {
                    if (detector != null) {
                        if (!processNames.contains(detector)) {
                            Log.d(toString(), "detector : " + detector);
                            if (listener != null) listener.onAppExit();
                            cancel();
                        }
                    } else {
                        // waitTime counts earlier runs, so the 151st run, 300 s after start, is
                        // the first to see 150.
                        if (waitTime >= 150) {
                            Log.d(toString(), "exit : " + detector);
                            cancel();
                        }
                    }

                    // Example: baseline [A], a poll sees [A, B], so B becomes the detector and the
                    // baseline becomes [A, B]; a later poll without B fires onAppExit.
                    if (processNames.contains(context.getPackageName()) == false) {
                        for (String appname : processNames) {
                            if (lastProcessNames.contains(appname) == false) {
                                Log.d(toString(), "appname : " + appname);
                                if (detector == null) detector = appname;
                                lastProcessNames = processNames;
                            }
                        }
                    }
                }
                waitTime++;
            }
        }, 0L, 2000L);
    }
}
