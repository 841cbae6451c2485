/*
 * Drives the lock screen end to end under Robolectric: each test sets preferences or storage,
 * starts the launcher through the Screens helpers, then taps keys, dialogs and menu items and
 * checks the next started screen, the saved preferences and the files on mounted storage. The
 * flows covered are first-run PIN and recovery-email setup, unlocking, resetting a forgotten PIN
 * with a code mailed to a local MailServer, changing the PIN and switching protection off from
 * settings, picking a theme colour, and the two storage checks made at start. The helpers idle the
 * main looper between steps, so background work and started intents become visible before
 * assertions.
 */
package com.jalrito.lock.hide.file.ui;

import static app.hidefile.TestStorage.*;
import static com.jalrito.lock.hide.file.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.jalrito.lockhide.file.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.hidefile.HideFileUtils;
import mailservice.MailServer;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards; the recovery test uses
     * it as the mail server's outbox.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The prompt above the keypad is the only visible sign of which step a PIN flow is in, so
     * tests compare it with string resources.
     */
    private static String message(Activity lock) {
        return ((TextView) lock.findViewById(R.id.message_enter_password)).getText().toString();
    }

    @Test
    public void firstStartSetsPinThenEmailThenShowsMain() throws Exception {
        // Nothing sets the first-start flag off here, so the splash is expected to hand over to
        // the lock screen in its PIN-creation mode.
        LockScreenActivity lock = launch(LockScreenActivity.class);
        assertEquals("INIT_PASSWORD", lock.getIntent().getStringExtra("INTENT_LOCK_MODE"));
        assertEquals(app().getString(R.string.message_create_password), message(lock));
        // The first entry only switches the prompt to confirmation; the matching second entry
        // finishes the PIN and starts the recovery email screen.
        enterPin(lock, "1234");
        assertEquals(app().getString(R.string.message_confirm_password), message(lock));
        enterPin(lock, "1234");

        RecoveryEmail email = next(RecoveryEmail.class);
        ((EditText) email.findViewById(R.id.email)).setText("me@example.com");
        // The preferences are checked only after the fab, which stores the email and moves on to
        // the main screen.
        email.findViewById(R.id.fab).performClick();
        MainActivity main = next(MainActivity.class);

        assertEquals("1234", prefs().getPassword());
        assertEquals("me@example.com", prefs().getEmailRecoveryPassword());
        assertFalse(prefs().isFirstStart());
        // Setup also creates the hidden folder with a .nomedia file, the Android marker that keeps
        // media scanners out of that folder.
        assertTrue(new File(mount(), HideFileUtils.hiddenFolderPath + "/.nomedia").isFile());
        TabLayout tabs = main.findViewById(R.id.tablayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(app().getString(R.string.other), tabs.getTabAt(3).getText().toString());
    }

    @Test
    public void wrongPinAsksAgainRightPinUnlocks() throws Exception {
        // With first start off and a PIN stored, the launcher opens the lock screen in unlock mode
        // instead of setup.
        prefs().setFirstStart(false);
        prefs().setPassword("1234");
        LockScreenActivity lock = launch(LockScreenActivity.class);
        // A wrong PIN keeps the screen on the retry prompt and starts no other screen, which the
        // null from nextIntent confirms.
        enterPin(lock, "1235");
        assertEquals(app().getString(R.string.message_retry_password), message(lock));
        assertNull(nextIntent());
        // Only the digits are typed, with no verify tap: the right PIN unlocks as soon as it is
        // complete, and the lock screen finishes.
        type(lock, "1234");
        next(MainActivity.class);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void forgottenPinIsResetWithTheMailedCode() throws Exception {
        File outbox = temp.newFolder();
        MailServer server = new MailServer(outbox);
        // The recovery request goes to the URL in this preference, so pointing it at the local
        // server makes the sent mail land as a file in the outbox.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("mail_service_url", server.getBaseUrl()).apply();
        prefs().setFirstStart(false);
        prefs().setPassword("1234");
        prefs().setEmailRecoveryPassword("me@example.com");
        // Retrofit posts its callbacks to the main thread when it finds the Android VM, as on a phone.
        String vm = System.setProperty("java.vm.name", "Dalvik");
        try {
            LockScreenActivity lock = launch(LockScreenActivity.class);
            // The forgot-PIN dialog needs the registered email typed in before its send button
            // posts the request.
            lock.findViewById(R.id.help_recovery_password).performClick();
            MaterialDialog forgot = dialog();
            ((EditText) forgot.findViewById(R.id.email_registered)).setText("me@example.com");
            forgot.findViewById(R.id.send_code).performClick();
            // The HTTP call finishes off the main thread, so the looper is idled repeatedly until
            // the success toast shows.
            waitFor(() -> app().getString(R.string.recovery_code_sent).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(app().getString(R.string.recovery_code_sent), ShadowToast.getTextOfLatestToast());

            // The server's first mail is expected in mail-1.txt, addressed to the recovery email,
            // with the numeric code after "Your Code is: ".
            String mail = read(new File(outbox, "mail-1.txt"));
            assertTrue(mail.startsWith("To: me@example.com\n"));
            Matcher code = Pattern.compile("Your Code is: (\\d+)").matcher(mail);
            assertTrue(code.find());
            ((EditText) forgot.findViewById(R.id.code)).setText(code.group(1));
            // Confirming the right code switches the lock screen to creating a new PIN, entered
            // twice below.
            forgot.getActionButton(DialogAction.POSITIVE).performClick();
            // the code served its one try
            assertNotEquals(code.group(1), prefs().getIdentifierGenerator());
            enterPin(lock, "5678");
            enterPin(lock, "5678");
            assertEquals("5678", prefs().getPassword());
            // After the new PIN the flow continues to the recovery email screen, as on first
            // start.
            next(RecoveryEmail.class);
        } finally {
            System.setProperty("java.vm.name", vm);
            // Stopping the server in finally frees it even when an assertion fails.
            server.stop();
        }
    }

    /** The settings list, opened from the unlocked main screen's menu. */
    private static ListView settingsList() throws Exception {
        // Unlocks with PIN 1234 first; idling the looper after opening settings gives the
        // preference fragment its view, which holds the list.
        shadowOf(unlockedMain()).clickMenuItem(R.id.action_settings);
        SettingActivity settings = next(SettingActivity.class);
        ShadowLooper.idleMainLooper();
        return settings.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(android.R.id.list);
    }

    @Test
    public void pinChangedFromSettingsAndProtectionSwitchedOff() throws Exception {
        ListView list = settingsList();
        // Row 0 starts the lock screen in change mode, which asks for the old PIN; a wrong old PIN
        // (1111) leaves it on that prompt.
        list.performItemClick(null, 0, 0);

        LockScreenActivity lock = next(LockScreenActivity.class);
        enterPin(lock, "1111");
        assertEquals(app().getString(R.string.message_enter_old_password), message(lock));
        enterPin(lock, "1234");
        enterPin(lock, "5678");
        enterPin(lock, "5678");
        // After the right old PIN and a confirmed new one, the screen finishes with result code
        // 123, the value this test requires.
        assertEquals(123, shadowOf(lock).getResultCode());
        assertTrue(lock.isFinishing());
        assertEquals("5678", prefs().getPassword());

        // Row 3 switches protection off; launch then expects the splash to go straight to the main
        // screen with no lock screen between.
        list.performItemClick(null, 3, 3);
        assertFalse(prefs().isPasswordProtection());
        launch(MainActivity.class);
    }

    @Test
    public void themeColourPickedInSettingsRestartsTheScreenInItBehindTheRewardedGate() throws Exception {
        // Row 2 opens the colour chooser.
        settingsList().performItemClick(null, 2, 2);
        MaterialDialog chooser = dialog();
        GridView colours = chooser.getCustomView().findViewById(R.id.md_grid);
        // The grid is laid out 480 by 4000 pixels so every cell exists as a child view before one
        // is looked up by tag.
        colours.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        colours.layout(0, 0, 480, 4000);
        // Cells are tagged with a prefix and their colour value; this one carries the green
        // checked below.
        colours.findViewWithTag("9:" + 0xFF4CAF50).performClick();
        // Green is taken as it is: the chooser offers no shades (each of them had no theme)
        assertEquals(19, colours.getAdapter().getCount());
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the colour raises a rewarded gate; the looper is idled so it is showing
        // before its positive button is tapped, after which settings restarts.
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TypedValue primary = new TypedValue();
        // The restarted settings screen's colorPrimary must resolve to the picked colour.
        next(SettingActivity.class).getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(0xFF4CAF50, primary.data);
    }

    @Test
    public void emptyHiddenFoldersAskForAccessAndCancelClosesTheAsk() throws Exception {
        prefs().setFirstStart(false);
        // The hidden folder tree exists but holds no files, which is the case in which the lock
        // screen asks for storage access.
        new File(mount(), HideFileUtils.hiddenFolderPath + "/2/Trips").mkdirs();
        launch(LockScreenActivity.class);
        MaterialDialog ask = dialog();
        assertEquals(app().getString(R.string.needsaccess), ask.getTitleView().getText().toString());
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button only dismisses the ask.
        assertFalse(ask.isShowing());
    }

    @Test
    public void oldHiddenFolderMovesIntoDocuments() throws Exception {
        prefs().setFirstStart(false);
        File root = mount();
        // Writes a file of 3 << 20 = 3,145,728 bytes (3 MiB) under the old hidden folder name at
        // the storage root.
        File old = write(new File(root, HideFileUtils.hiddenFolderName + "/2/Trips/a.hf"), new byte[3 << 20]);

        launch(LockScreenActivity.class);
        File moved = new File(root, HideFileUtils.hiddenFolderPath + "/2/Trips/a.hf");
        // The move runs in the background, so the test waits until the file is at its new path and
        // the progress dialog has closed.
        waitFor(() -> moved.exists() && !dialog().isShowing());
        assertEquals(3 << 20, moved.length());
        assertFalse(old.exists());
        // The move's progress dialog ends with its current progress equal to its maximum, both 3.
        assertEquals(3, dialog().getMaxProgress());
        assertEquals(3, dialog().getCurrentProgress());
    }
}
