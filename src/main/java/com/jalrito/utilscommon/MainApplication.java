package com.jalrito.utilscommon;

import android.app.Application;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalrito.lock.hide.file.db.DaoMaster;
import com.jalrito.lock.hide.file.db.DaoSession;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import log.Logger;

/**
 * The application: opens the database once and holds the shared preferences.
 */
public class MainApplication extends Application {
    private DaoSession daoSession;
    private AppPreferences prefs;

    public static MainApplication from(Context context) {
        return (MainApplication) context.getApplicationContext();
    }

    public static void recordException(Throwable t) {
        Logger.e(t, "recordException");
        FirebaseCrashlytics.getInstance().recordException(t);
    }

    public static void recordExceptionWithMessage(Throwable t, String title, String message) {
        FirebaseCrashlytics.getInstance().setCustomKey("title", title);
        FirebaseCrashlytics.getInstance().setCustomKey("message", message);
        recordException(t);
    }

    public static void logAction(String message) {
        FirebaseCrashlytics.getInstance().log("Action: " + message);
    }

    public static void logError(String message) {
        FirebaseCrashlytics.getInstance().log("Error: " + message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new AppPreferences(this);
        daoSession = new DaoMaster(new DaoMaster.DevOpenHelper(this, "hide_file.db").getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public AppPreferences getPrefs() {
        return prefs;
    }
}
