package com.jalrito.lock.hide.file.ui;

import static app.hidefile.TestStorage.*;
import static com.jalrito.lock.hide.file.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.jalrito.lockhide.file.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.hidefile.HideFileUtils;
import mailservice.MailServer;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static String message(Activity lock) {
        return ((TextView) lock.findViewById(R.id.message_enter_password)).getText().toString();
    }

    @Test
    public void firstStartSetsPinThenEmailThenShowsMain() throws Exception {
        LockScreenActivity lock = launch(LockScreenActivity.class);
        assertEquals("INIT_PASSWORD", lock.getIntent().getStringExtra("INTENT_LOCK_MODE"));
        assertEquals(app().getString(R.string.message_create_password), message(lock));
        enterPin(lock, "1234");
        assertEquals(app().getString(R.string.message_confirm_password), message(lock));
        enterPin(lock, "1234");

        RecoveryEmail email = next(RecoveryEmail.class);
        ((EditText) email.findViewById(R.id.email)).setText("me@example.com");
        email.findViewById(R.id.fab).performClick();
        MainActivity main = next(MainActivity.class);

        assertEquals("1234", prefs().getPassword());
        assertEquals("me@example.com", prefs().getEmailRecoveryPassword());
        assertFalse(prefs().isFirstStart());
        TabLayout tabs = main.findViewById(R.id.tablayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(app().getString(R.string.other), tabs.getTabAt(3).getText().toString());
    }

    @Test
    public void wrongPinAsksAgainRightPinUnlocks() throws Exception {
        prefs().setFirstStart(false);
        prefs().setPassword("1234");
        LockScreenActivity lock = launch(LockScreenActivity.class);
        enterPin(lock, "1235");
        assertEquals(app().getString(R.string.message_retry_password), message(lock));
        assertNull(nextIntent());
        type(lock, "1234");
        next(MainActivity.class);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void forgottenPinIsResetWithTheMailedCode() throws Exception {
        File outbox = temp.newFolder();
        MailServer server = new MailServer(outbox);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("mail_service_url", server.getBaseUrl()).apply();
        prefs().setFirstStart(false);
        prefs().setPassword("1234");
        prefs().setEmailRecoveryPassword("me@example.com");
        // Retrofit posts its callbacks to the main thread when it finds the Android VM, as on a phone.
        String vm = System.setProperty("java.vm.name", "Dalvik");
        try {
            LockScreenActivity lock = launch(LockScreenActivity.class);
            lock.findViewById(R.id.help_recovery_password).performClick();
            MaterialDialog forgot = dialog();
            ((EditText) forgot.findViewById(R.id.email_registered)).setText("me@example.com");
            forgot.findViewById(R.id.send_code).performClick();
            waitFor(() -> app().getString(R.string.recovery_code_sent).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(app().getString(R.string.recovery_code_sent), ShadowToast.getTextOfLatestToast());

            String mail = read(new File(outbox, "mail-1.txt"));
            assertTrue(mail.startsWith("To: me@example.com\n"));
            Matcher code = Pattern.compile("Your Code is: (\\d+)").matcher(mail);
            assertTrue(code.find());
            ((EditText) forgot.findViewById(R.id.code)).setText(code.group(1));
            forgot.getActionButton(DialogAction.POSITIVE).performClick();
            enterPin(lock, "5678");
            enterPin(lock, "5678");
            assertEquals("5678", prefs().getPassword());
            next(RecoveryEmail.class);
        } finally {
            System.setProperty("java.vm.name", vm);
            server.stop();
        }
    }

    @Test
    public void pinChangedFromSettingsAndProtectionSwitchedOff() throws Exception {
        MainActivity main = unlockedMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingActivity settings = next(SettingActivity.class);
        ShadowLooper.idleMainLooper();
        ListView list = settings.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);

        LockScreenActivity lock = next(LockScreenActivity.class);
        enterPin(lock, "1111");
        assertEquals(app().getString(R.string.message_enter_old_password), message(lock));
        enterPin(lock, "1234");
        enterPin(lock, "5678");
        enterPin(lock, "5678");
        assertEquals(123, shadowOf(lock).getResultCode());
        assertTrue(lock.isFinishing());
        assertEquals("5678", prefs().getPassword());

        list.performItemClick(null, 3, 3);
        assertFalse(prefs().isPasswordProtection());
        launch(MainActivity.class);
    }

    @Test
    public void oldHiddenFolderMovesIntoDocuments() throws Exception {
        prefs().setFirstStart(false);
        File root = mount();
        File old = write(new File(root, HideFileUtils.hiddenFolderName + "/2/Trips/a.hf"), new byte[3 << 20]);

        launch(LockScreenActivity.class);
        File moved = new File(root, HideFileUtils.hiddenFolderPath + "/2/Trips/a.hf");
        waitFor(() -> moved.exists() && !dialog().isShowing());
        assertEquals(3 << 20, moved.length());
        assertFalse(old.exists());
        assertEquals(3, dialog().getMaxProgress());
        assertEquals(3, dialog().getCurrentProgress());
    }
}
