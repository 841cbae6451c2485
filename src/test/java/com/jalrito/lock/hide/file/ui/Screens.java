package com.jalrito.lock.hide.file.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.hidefile.TestStorage;

/** Walks the app's screens as Android starts them: the launcher first, then each started screen. */
final class Screens {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppPreferences prefs() {
        return new AppPreferences(app());
    }

    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent nextIntent() {
        ShadowLooper.idleMainLooper();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens the next started screen, which must be of the given class. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return (T) open(intent);
    }

    /** Starts the launcher activity on mounted storage and runs the main looper until the splash hands over. */
    static <T extends Activity> T launch(Class<T> expected) throws Exception {
        TestStorage.mount();
        open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        for (int i = 0; i < 200 && shadowOf(app()).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return next(expected);
    }

    /** An earlier start set the PIN 1234; the launcher, the PIN and the main screen. */
    static MainActivity unlockedMain() throws Exception {
        prefs().setFirstStart(false);
        prefs().setPassword("1234");
        type(launch(LockScreenActivity.class), "1234");
        MainActivity main = next(MainActivity.class);
        while (nextIntent() != null) {
            // the premium screen or an ad the first open shows on top
        }
        return main;
    }

    static void type(Activity lock, String digits) {
        int[] keys = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4,
                R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};
        for (char c : digits.toCharArray()) {
            lock.findViewById(keys[c - '0']).performClick();
        }
    }

    static void enterPin(Activity lock, String digits) {
        type(lock, digits);
        lock.findViewById(R.id.verify).performClick();
    }

    static MaterialDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds (background executors, loopback HTTP). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }
}
