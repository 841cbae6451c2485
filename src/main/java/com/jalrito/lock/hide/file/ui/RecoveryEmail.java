/*
 * Collects and validates a recovery email address, stores it in the app preferences, and then
 * either returns to the caller or finishes first-time setup. The lock mode string extra read in
 * onCreate picks the path taken by completeSetup, the options menu and the save toast.
 * "SETTING_RECOVERY_EMAIL" means an existing address is being edited, and any other value,
 * including a missing extra, is treated as initial setup. The floating button runs checkEmail
 * before saving, so only a trimmed address matching the platform email pattern is stored. The skip
 * menu item reaches completeSetup without saving anything.
 */
package com.jalrito.lock.hide.file.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.hidefile.HideFileUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

public class RecoveryEmail extends BaseActivity {

    /**
     * Null when the launching intent has no mode extra; every comparison puts the literal first,
     * so null simply selects the setup path.
     */
    private String lockMode;
    private CoordinatorLayout coordinatorLayout;
    private TextInputLayout emailLayout;
    private EditText emailInput;
    private FloatingActionButton floatingButton;


    private EditText findEmailInput() {
        return findViewById(R.id.email);
    }

    private static boolean isValidEmail(@NonNull String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    /**
     * Forces the keyboard visible only when focus was actually granted, so a view that refuses
     * focus leaves the window's input mode unchanged.
     */
    private void requestFocusWithSoftInput(@NonNull View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private boolean checkEmail() {
        String input = emailInput.getText().toString().trim();

        if (input.isEmpty() || !isValidEmail(input)) {
            emailLayout.setError(getString(R.string.err_msg_email));
            requestFocusWithSoftInput(emailInput);
            return false;
        } else {
            // Disabling the error area on success removes any message left by an earlier failed
            // attempt.
            emailLayout.setErrorEnabled(false);
        }
        return true;
    }

    public void completeSetup() {
        if ("SETTING_RECOVERY_EMAIL".equals(lockMode)) {
            // Result code 124 tells the calling screen the address was changed; the intent carries
            // no data.
            setResult(124, new Intent());
            finish();
        } else {
            // First-time setup: prepare the hidden folders, then open the main screen
            prefs.setFirstStart(false);
            HideFileUtils.createNoMediaFiles(getApplicationContext());
            HideFileUtils.createVideoFolders(getApplicationContext());
            HideFileUtils.createPhotoFolders(getApplicationContext());
            HideFileUtils.createDocumentFolders(getApplicationContext());
            HideFileUtils.createAudioFolders(getApplicationContext());
            HideFileUtils.createOtherFolders(getApplicationContext());

            Intent intent = new Intent(RecoveryEmail.this, MainActivity.class);
            // CLEAR_TOP drops any screens above an existing MainActivity in the task, and finish
            // removes this screen, so setup is not left on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.recovery_email_layout);
        setupToolbar(getResources().getString(R.string.recovery_email));

       if(toolbar!=null && getSupportActionBar()!=null) {
           getSupportActionBar().setElevation(20f);
           getSupportActionBar().setDisplayHomeAsUpEnabled(true);
       }
        lockMode = getIntent().getStringExtra("INTENT_LOCK_MODE");
        prefs = new AppPreferences(getApplicationContext());

        coordinatorLayout = findViewById(R.id.coordinator);
        emailInput = findEmailInput();
        // Pre-fills the field with the stored address so editing mode shows the current value.
        emailInput.setText(prefs.getEmailRecoveryPassword());
        emailLayout = findViewById(R.id.input_layout_email);
        floatingButton = findViewById(R.id.fab);
        floatingButton.setBackgroundTintList(ColorStateList.valueOf(themeHelper.getPrimaryColor()));
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkEmail()) {
                    // The value is trimmed exactly as checkEmail trimmed it, so the stored string
                    // is the one that passed validation.
                    prefs.setEmailRecoveryPassword(emailInput.getText().toString().trim());
                    if ("SETTING_RECOVERY_EMAIL".equals(lockMode)) {
                        Toast.makeText(RecoveryEmail.this, R.string.email_updated, Toast.LENGTH_LONG).show();
                    }
                    completeSetup();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The skip item is offered only during setup; in editing mode no menu items are added
        // here.
        if (!"SETTING_RECOVERY_EMAIL".equals(lockMode))
            getMenuInflater().inflate(R.menu.recovery_email_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_skip:
                completeSetup();
                return true;
            case android.R.id.home:
                // Up behaves like Back, leaving without setting a result.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
