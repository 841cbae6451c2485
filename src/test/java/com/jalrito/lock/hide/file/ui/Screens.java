package com.jalrito.lock.hide.file.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.hidefile.TestStorage;
import app.selection.SelectionController;

/** Walks the app's screens as Android starts them: the launcher first, then each started screen. */
final class Screens {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppPreferences prefs() {
        return new AppPreferences(app());
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent nextIntent() {
        ShadowLooper.idleMainLooper();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens the next started screen, which must be of the given class. */
    static <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(intent);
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

    /** The texts the list's rows show in the given view (null where a row has none), laid out tall enough for all. */
    static List<String> texts(RecyclerView list, int textId) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    /** The row that shows the text, once the list shows it (lists fill from background scans). */
    static View row(RecyclerView list, int textId, String text) throws InterruptedException {
        waitFor(() -> texts(list, textId).contains(text));
        return list.getChildAt(texts(list, textId).indexOf(text));
    }

    /** Taps an item of the hidden-folder screen's action mode through its adapter's selection, as its menu does. */
    static void actionItem(Activity screen, int id) {
        Object adapter = ReflectionHelpers.getField(screen, "adapter");
        for (Field f : adapter.getClass().getDeclaredFields()) {
            if (f.getType() == SelectionController.class) {
                SelectionController selection = ReflectionHelpers.getField(adapter, f.getName());
                selection.getActionMode().getMenu().performIdentifierAction(id, 0);
            }
        }
    }

    /**
     * Runs the job on this thread: Robolectric's ResultReceiver calls back on the sending thread,
     * where the device posts to the screen's handler.
     */
    static void runService(Intent job) {
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(ExecuteService.class, job).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, job));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the job the screen handed to ExecuteService and returns the results dialog that follows its progress. */
    static MaterialDialog runService() {
        Dialog progress = dialog();
        runService(shadowOf(app()).getNextStartedService());
        assertNotSame(progress, dialog());
        return dialog();
    }
}
