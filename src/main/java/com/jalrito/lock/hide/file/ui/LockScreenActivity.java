/*
 * Shows a numeric keypad lock screen that works in three modes chosen by the "INTENT_LOCK_MODE"
 * extra: unlocking with the stored password, changing it after checking the old one, or creating
 * it for the first time, with setupStep tracking progress through the two setup flows. Every key
 * press goes through onClick into appendDigit or setEnteredPassword, which own the typed text and
 * its display. On Android 11 or above, onCreate first asks for folder access where needed or
 * starts a background restore of a backup folder, whose progress dialog is shared with RestoreTask
 * and MoveProgressListener. A help dialog mails a recovery code to the stored address and, when
 * that code is typed back, switches into password creation.
 */
package com.jalrito.lock.hide.file.ui;

import app.hidefile.HideFileUtils;
import app.hidefile.MailApi;
import app.hidefile.ResultPresenter;
import app.media.MediaUtils;
import app.media.StorageAccessHelper;
import app.media.StorageVolumes;
import app.media.UriUtils;
import com.bumptech.glide.Glide;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;
import androidx.core.content.ContextCompat;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import log.Logger;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import task.TaskExecutor;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;

public class LockScreenActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * Digits typed so far; setEnteredPassword keeps this at 15 characters or fewer and mirrors it
	 * into passwordView.
	 */
	private String enteredPassword = "";

	private TextView passwordView;

	private ImageView helpIcon;

	private TextView messageView;

	private StorageAccessHelper fileHelper;

	private LinearLayout spaceLayout;

	private LinearLayout numberLayout;

	/**
	 * The first entry of a new password, held while setupStep is 2 so the confirmation can be
	 * compared against it.
	 */
	private String firstPassword = "";

	/**
	 * "SETTING_SET_PASSWORD" and "INIT_PASSWORD" select the two setup flows; null, empty or any
	 * other value means plain unlocking.
	 */
	private String lockMode;

	/**
	 * 0 means checking the current password, 1 entering a new one, and 2 confirming it;
	 * updateLockModeUi and the verify branch of onClick move it between these.
	 */
	private int setupStep = 0;

	/**
	 * Written by the portrait background callback; its first delivery only sets it, and only a
	 * later delivery reveals the keypad layouts.
	 */
	private volatile boolean backgroundLoaded = false;

	/**
	 * Created by startRestoreTask and read through getProgressDialog by RestoreTask and
	 * MoveProgressListener; it is null until a restore starts.
	 */
	private MaterialDialog progressDialog;

	/**
	 * Views of the most recently opened recovery dialog, reassigned each time the help icon opens
	 * a new one.
	 */
	private Button sendButton;
	private EditText emailInput;
	private EditText codeInput;
	private MaterialDialog sendingDialog;

	MaterialDialog getProgressDialog() {
		return progressDialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Restore is attempted only when no access prompt was raised; when one is, the result branch
	 * of onActivityResult calls this method again after the user has picked a folder.
	 */
	private void restoreBackupIfPresent() {
		boolean accessRequested = requestAccessToHiddenFolders();
		if (!accessRequested) {
			restoreBackup();
		}
	}

	/**
	 * ofObject is given the error color first, so the text starts red and fades back to white over
	 * the animator's default duration.
	 */
	private void flashErrorColor() {
		final Integer colorFrom = ContextCompat.getColor(getApplicationContext(), R.color.white_text);
		final Integer colorTo = ContextCompat.getColor(getApplicationContext(), R.color.error_color);
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				passwordView.setTextColor((int) animator.getAnimatedValue());
			}

		});
		colorAnimation.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockscreen);
		setupToolbar("");
		final Intent intent = getIntent();
		// May be null when the extra is absent, which updateLockModeUi treats as unlock mode.
		lockMode = intent.getStringExtra("INTENT_LOCK_MODE");

		prefs = new AppPreferences(getApplicationContext());
		fileHelper = new StorageAccessHelper(this);

		restoreBackupIfPresent();
		numberLayout = findViewById(R.id.layout_number);

		// In portrait the keypad waits for the background image before it is shown; in landscape
		// it is made visible at once and the image only sets its background.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			spaceLayout = findViewById(R.id.layout_space);
			Glide.with(this).asBitmap().load(R.drawable.highlight_background).into(new SimpleTarget<Bitmap>() {

				public void onResourceReady(final Bitmap loadedImage, final Transition<? super Bitmap> anim) {
					showBackground(loadedImage, anim);
				}

				protected void showBackground(final Bitmap loadedImage, final Transition<? super Bitmap> anim) {
					Drawable highlightBackground = new BitmapDrawable(getResources(), loadedImage);
					numberLayout.setBackground(highlightBackground);
					// The first delivery only records that the image arrived; the space and number
					// layouts become visible only when a later delivery finds the flag already
					// set.
					if (!backgroundLoaded) {
						backgroundLoaded = true;
					} else {
						if (spaceLayout != null) {
							spaceLayout.setVisibility(View.VISIBLE);
						}
						if (numberLayout != null) {
							numberLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		} else {
			numberLayout.setVisibility(View.VISIBLE);
			Glide.with(this).asBitmap().load(R.drawable.highlight_background).into(new SimpleTarget<Bitmap>() {
				public void onResourceReady(final Bitmap loadedImage, final Transition<? super Bitmap> anim) {
					showBackground(loadedImage, anim);
				}

				protected void showBackground(final Bitmap loadedImage, final Transition<? super Bitmap> anim) {
					Drawable highlightBackground = new BitmapDrawable(getResources(), loadedImage);
					numberLayout.setBackground(highlightBackground);
				}
			});
		}

		findViewById(R.id.number_1).setOnClickListener(this);
		findViewById(R.id.number_2).setOnClickListener(this);
		findViewById(R.id.number_3).setOnClickListener(this);
		findViewById(R.id.number_4).setOnClickListener(this);
		findViewById(R.id.number_5).setOnClickListener(this);
		findViewById(R.id.number_6).setOnClickListener(this);
		findViewById(R.id.number_7).setOnClickListener(this);
		findViewById(R.id.number_8).setOnClickListener(this);
		findViewById(R.id.number_9).setOnClickListener(this);

		findViewById(R.id.clear).setOnClickListener(this);
		// A long press clears the whole entry in one step, while a tap, handled in onClick,
		// removes only the last digit.
		findViewById(R.id.clear).setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				setEnteredPassword("");
				return true;
			}
		});

		findViewById(R.id.number_0).setOnClickListener(this);
		findViewById(R.id.verify).setOnClickListener(this);

		messageView = findViewById(R.id.message_enter_password);
		helpIcon = findViewById(R.id.help_recovery_password);
		helpIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The help flow needs a stored recovery address; without one the user only gets a
				// toast.
				String recoveryEmail = prefs.getEmailRecoveryPassword();
				if (recoveryEmail == null || recoveryEmail.isEmpty()) {
					Toast.makeText(LockScreenActivity.this, R.string.no_recovery_password, Toast.LENGTH_LONG).show();
				} else {
					MaterialDialog dialog = new MaterialDialog.Builder(LockScreenActivity.this)
							.theme(MediaUtils.isDarkMode(getApplicationContext()) ? Theme.DARK : Theme.LIGHT)
							.title(R.string.forgot_password)
							.customView(R.layout.help_recovery_email_dialog, true)
							.positiveText(R.string.reset_password)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									Logger.info("recovery code entered");
									// Read before the replacement below so the comparison uses the
									// code that was mailed.
									String recoveryCode = prefs.getIdentifierGenerator();
									// A code serves one try, right or wrong: one that was never mailed takes its place.
									prefs.setIdentifierGenerator(new RecoveryCodeGenerator().generateCode());
									// The typed code is trimmed and must match exactly; on success
									// the screen moves into password creation at step 1, so the
									// old password is never asked for.
									if (recoveryCode.equals(codeInput.getText().toString().trim())) {
										Toast.makeText(LockScreenActivity.this, R.string.initiated_password_reset, Toast.LENGTH_LONG).show();
										lockMode = "INIT_PASSWORD";
										messageView.setText(getResources().getString(R.string.message_create_password));
										helpIcon.setVisibility(View.GONE);
										setupStep = 1;

									} else {
										Toast.makeText(LockScreenActivity.this, R.string.incorrect_recovery_code, Toast.LENGTH_LONG).show();
									}
								}
							})
							.show();
					// These lookups run right after show(), before either button can be pressed,
					// so the send and positive callbacks find the fields assigned.
					sendButton = dialog.getCustomView().findViewById(R.id.send_code);
					emailInput = dialog.getCustomView().findViewById(R.id.email_registered);
					codeInput = dialog.getCustomView().findViewById(R.id.code);

					sendButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The typed address is trimmed and compared case-sensitively with the
							// stored one; a mismatch sends nothing.
							if (prefs.getEmailRecoveryPassword().equals(emailInput.getText().toString().trim())) {
								sendingDialog = new MaterialDialog.Builder(LockScreenActivity.this)
										.theme(MediaUtils.isDarkMode(getApplicationContext()) ? Theme.DARK : Theme.LIGHT)
										.title(R.string.sending_email)
										.content(R.string.please_wait).progress(true, 0)
										.progressIndeterminateStyle(true).show();

								// A new Retrofit client is built for each send, with the base URL
								// read from preferences every time.
								Retrofit retrofit = new Retrofit.Builder()
										.baseUrl(prefs.getMailServiceUrl())
										.addConverterFactory(GsonConverterFactory.create())
										.build();
								MailApi mailApi = retrofit.create(MailApi.class);
								RecoveryCodeGenerator generator = new RecoveryCodeGenerator();
								String recoveryCode = generator.generateCode();

								// Stored before the mail is queued, so the positive button checks
								// against this code even while the request is in flight; a later
								// send replaces it.
								prefs.setIdentifierGenerator(recoveryCode);
								Call call = mailApi.sendMail(prefs.getEmailRecoveryPassword(), "Password Recovery - " + getString(R.string.app_name), "Hello Dear,\n\n" +
												"Your Code is: " + recoveryCode + " \n\n" +
												"Thanks for being our valuable customer of " + getString(R.string.app_name) + ".\n\n\n" +
												"Sincerely,\n" +
												"Support Team,\n" +
												"Acme - APP");
								// Retrofit delivers these callbacks on the Android main thread by
								// default, which lets them dismiss the dialog and show toasts
								// directly.
								call.enqueue(new Callback() {
									@Override
									public void onResponse(Call call, Response response) {
										sendingDialog.dismiss();
										// A completed call with a non-2xx status is still reported
										// as a failure to send.
										Toast.makeText(getApplicationContext(), response.isSuccessful() ? R.string.recovery_code_sent : R.string.failure_sending_mail, Toast.LENGTH_LONG).show();

									}

									@Override
									public void onFailure(Call call, Throwable t) {
										Log.e(toString(), "Error" + t.getMessage());
										sendingDialog.dismiss();
										Toast.makeText(getApplicationContext(), R.string.failure_sending_mail, Toast.LENGTH_LONG).show();
									}
								});
							} else {
								Toast.makeText(LockScreenActivity.this, R.string.incorrect_recovery_email, Toast.LENGTH_LONG).show();

							}
						}
					});
				}

			}
		});
		passwordView = findViewById(R.id.password_enter);
		updateLockModeUi();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Any other request code or a cancelled result is ignored; otherwise the picked tree is
		// handed to fileHelper and the restore is tried again now that access may exist.
		if (requestCode == 3 && resultCode == RESULT_OK) {
			fileHelper.handleTreeResult(resultData);
			restoreBackupIfPresent();
			ResultPresenter.recordResult(getApplicationContext(), prefs);
			Logger.info("onActivityResult");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Unless the stored password equals the literal "123", the mode is cleared so the
			// screen falls back to plain unlocking.
			if (!prefs.getPassword().equals("123")) {
				lockMode = "";
				updateLockModeUi();
			}
		}

	}

	/**
	 * A null stored password never matches, since String.equals(null) returns false.
	 */
	public boolean isPasswordCorrect() {
		// secure against null pointers
		if (enteredPassword == null) {
			return false;
		} else {
			return enteredPassword.equals(prefs.getPassword());
		}
	}


	/**
	 * Outside the setup flows each digit triggers a check, so the screen unlocks as soon as the
	 * entry equals the stored password, without pressing verify; for example, with "4321" stored,
	 * typing 4, 3, 2, 1 opens MainActivity on the last digit.
	 */
	private void appendDigit(String value) {
		setEnteredPassword(enteredPassword + value);
		if (!"SETTING_SET_PASSWORD".equals(lockMode) && !"INIT_PASSWORD".equals(lockMode)) {
			if (isPasswordCorrect()) {
				goToMain();
			}
		}
	}

	/**
	 * finish() takes the lock screen off the back stack, so back from MainActivity does not return
	 * here.
	 */
	private void goToMain() {
		Intent i = new Intent(LockScreenActivity.this, MainActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * In SETTING_SET_PASSWORD mode setupStep is left unchanged, so the flow starts from the
	 * field's initial 0 and asks for the old password first.
	 */
	private void updateLockModeUi() {
		Logger.info("updateLockMode: " + lockMode);
		if ("SETTING_SET_PASSWORD".equals(lockMode)) {
			messageView.setText(getResources().getString(R.string.message_enter_old_password));
			helpIcon.setVisibility(View.GONE);
		} else if ("INIT_PASSWORD".equals(lockMode)) {
			messageView.setText(getResources().getString(R.string.message_create_password));
			helpIcon.setVisibility(View.GONE);
			setupStep = 1;
		} else {
			helpIcon.setVisibility(View.VISIBLE);
			messageView.setText(getResources().getString(R.string.message_enter_password));
			setupStep = 0;
		}
	}

	@Override
	public void onBackPressed() {
		// Only in the password-change flow does back return to the calling activity without
		// unlocking.
		if ("SETTING_SET_PASSWORD".equals(lockMode)) {
			super.onBackPressed();
		} else {
			// Go to the home screen instead of leaving the lock screen
			Intent startMain = new Intent();
			startMain.setAction(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_HOME)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startMain);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.number_1:
				appendDigit("1");
				break;
			case R.id.number_2:
				appendDigit("2");
				break;
			case R.id.number_3:
				appendDigit("3");
				break;
			case R.id.number_4:
				appendDigit("4");
				break;
			case R.id.number_5:
				appendDigit("5");
				break;
			case R.id.number_6:
				appendDigit("6");
				break;
			case R.id.number_7:
				appendDigit("7");
				break;
			case R.id.number_8:
				appendDigit("8");
				break;
			case R.id.number_9:
				appendDigit("9");
				break;
			case R.id.number_0:
				appendDigit("0");
				break;
			case R.id.verify:
				// Step 0 checks the current password; a wrong one just clears the entry with no
				// message, and the step stays at 0.
				if ("SETTING_SET_PASSWORD".equals(lockMode)) {
					if (setupStep == 0) {
						if (isPasswordCorrect()) {
							setupStep = 1;
							messageView.setText(getResources().getString(R.string.message_create_password));
						}
						setEnteredPassword("");
					} else if (setupStep == 1) {
						// New passwords need at least 4 digits; a shorter one flashes the error
						// color and keeps the entry, so more digits can be added.
						if (enteredPassword.length() < 4) {
							flashErrorColor();
						} else {
							firstPassword = enteredPassword;
							messageView.setText(getResources().getString(R.string.message_confirm_password));
							setEnteredPassword("");
							setupStep = 2;
						}
					} else if (setupStep == 2) {
						// A matching confirmation saves the password and hands result code 123 to
						// the caller; a mismatch returns to step 1 and asks for the new password
						// again.
						if (firstPassword.equals(enteredPassword)) {
							prefs.setPassword(enteredPassword);
							setupStep = 0;
							Intent returnIntent = new Intent();
							setResult(123, returnIntent);
							finish();
						} else {
							setupStep = 1;
							messageView.setText(getResources().getString(R.string.message_create_password));
							setEnteredPassword("");
							Toast.makeText(getApplicationContext(), R.string.message_confirm_incorrect_password, Toast.LENGTH_LONG).show();
						}
					}
				} else if ("INIT_PASSWORD".equals(lockMode)) {
					// Same creation and confirmation steps as the change flow, but this mode
					// starts at step 1 and, once the password is saved, continues to RecoveryEmail
					// instead of returning a result.
					if (setupStep == 1) {
						if (enteredPassword.length() < 4) {
							flashErrorColor();
						} else {
							firstPassword = enteredPassword;
							messageView.setText(getResources().getString(R.string.message_confirm_password));
							setEnteredPassword("");
							setupStep = 2;
						}
					} else if (setupStep == 2) {
						if (firstPassword.equals(enteredPassword)) {
							prefs.setPassword(enteredPassword);
							setupStep = 0;
							Intent i = new Intent(LockScreenActivity.this, RecoveryEmail.class);
							i.putExtra("INTENT_LOCK_MODE", "INIT_PASSWORD");
							startActivity(i);
							finish();
						} else {
							setupStep = 1;
							messageView.setText(getResources().getString(R.string.message_create_password));
							setEnteredPassword("");
							Toast.makeText(getApplicationContext(), R.string.message_confirm_incorrect_password, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					if (isPasswordCorrect()) {
						goToMain();
					} else {
						// A wrong entry is cleared and the prompt switches to the retry message;
						// the shown code sets no limit on attempts.
						setEnteredPassword("");
						messageView.setText(getResources().getString(R.string.message_retry_password));
					}
				}
				break;
			case R.id.clear:
				// On an empty entry this only reapplies the empty state; otherwise it drops the
				// last digit, so "1234" becomes "123", and no password check runs afterwards.
				if (enteredPassword.length() == 0) {
					setEnteredPassword("");
				} else {
					setEnteredPassword(enteredPassword.substring(0, enteredPassword.length() - 1));
				}
				break;
		}
	}

	/**
	 * Checks whether all second level subfolders of the folder are empty and,
	 * if so and the folder is not accessible yet, asks the user for access.
	 *
	 * @param folder The folder to check.
	 * @return Returns true if access to the folder was requested. False otherwise.
	 */
	public boolean requestAccessIfEmpty(final File folder) {
		if (!folder.exists()) {
			// Folder doesn't exist, so just bail
			return false;
		}

		final File[] foldersToCheck = folder.listFiles();

		if (foldersToCheck == null || foldersToCheck.length <= 0) {
			// no folders to check found.
			return false;
		}

		// Any second-level directory with at least one entry ends the check with false, while
		// plain files at either level are skipped; for example, folder/a/b holding one file
		// returns false.
		for (final File firstLevel : foldersToCheck) {
			if (firstLevel.isDirectory()) {
				for (final File secondLevel : firstLevel.listFiles() != null ? firstLevel.listFiles() : new File[0]) {
					if (secondLevel != null && secondLevel.isDirectory()) {
						final File[] indoor = secondLevel.listFiles();
						if (indoor != null && indoor.length > 0) {
							return false;
						}
					}
				}
			}
		}

		// Returning true tells the caller that a prompt is pending, so it skips the restore for
		// now.
		if (!UriUtils.hasWriteAccess(folder, getApplicationContext())) {
			fileHelper.setListener(new StorageAccessHelper.SelectionListener() {
				@Override
				public void onPathSelected(String uriIn) {
					//no need continue from here, flow restarted when got result onActivityResult callback
				}
			});
			fileHelper.promptAccess(folder.getAbsolutePath());
			return true;
		}
		return false;
	}

	public boolean requestAccessToHiddenFolders() {
		// This only be used for Android 11 or above
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final List<StorageVolumes.VolumeInfo> volumesInfo = StorageVolumes.getVolumes(getApplicationContext());
			// The loop stops at the first volume that raised a prompt, so each call opens at most
			// one access request.
			for (StorageVolumes.VolumeInfo volume : volumesInfo) {
				File targetFolder = new File(volume.path + File.separator + HideFileUtils.hiddenFolderPath);
				if (requestAccessIfEmpty(targetFolder)) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized boolean restoreBackup() {
		// This only be used for Android 11 or above
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final List<StorageVolumes.VolumeInfo> volumesInfo = StorageVolumes.getVolumes(getApplicationContext());

			// Only the first volume that has a backup folder is examined; whether or not access is
			// granted, the method returns there.
			for (StorageVolumes.VolumeInfo volume : volumesInfo) {
				// check if is backup dir is present
				File backupFolder = new File(volume.path + File.separator + HideFileUtils.hiddenFolderName);
				if (backupFolder.exists()) {
					int accessResponse = fileHelper.checkFolderAccess(backupFolder, getApplicationContext());
					// Only a response of 1 starts the restore; any other value returns false
					// without prompting.
					if (accessResponse == 1) {
						// got access so do the whole backups
						File targetFolder = new File(volume.path + File.separator + HideFileUtils.hiddenFolderPath);

						startRestoreTask(backupFolder, targetFolder);
						return true;
					}
					return false;
				}
			}
		}
		return false;
	}

	private void startRestoreTask(final File source, final File targetFolder) {
		// The maximum of 1000000 holds only until MoveProgressListener sets the real total in MB,
		// and the dialog cannot be cancelled, so it stays until RestoreTask dismisses it.
		progressDialog = new MaterialDialog.Builder(this)
				.theme(MediaUtils.isDarkMode(getApplicationContext()) ? Theme.DARK : Theme.LIGHT)
				.title(R.string.restore_video)
				.content(R.string.please_wait)
				.contentGravity(GravityEnum.CENTER)
				.progress(false, 1000000, true).show();
		progressDialog.setCancelable(false);
		progressDialog.setProgressNumberFormat("%1d MB / %2d MB");

		// The move runs off the main thread on the executor returned by getExecutor(1).
		TaskExecutor.getInstance()
				.getExecutor(1)
				.execute(new RestoreTask(this, source, targetFolder));
	}

	public void setEnteredPassword(String password) {
		// Entries over 15 characters are refused: the old value stays and the text flashes, so a
		// 16th digit after "123456789012345" is dropped.
		if (password.length() > 15) {
			flashErrorColor();
			return;
		}
		enteredPassword = password;
		// An empty entry hides passwordView instead of showing blank text.
		if (enteredPassword.isEmpty()) {
			passwordView.setText("");
			passwordView.setVisibility(View.GONE);
		} else {
			passwordView.setVisibility(View.VISIBLE);
			passwordView.setText(enteredPassword);
		}
	}

	/**
	 * Produces recovery codes; each instance holds its own SecureRandom.
	 */
	public final class RecoveryCodeGenerator {
		private SecureRandom random = new SecureRandom();

		public String generateCode() {
			// BigInteger(20, random) is uniform over 0 to 1048575, so codes have one to seven
			// digits with no leading zeros, such as 48213; because the check compares strings,
			// typing "048213" would not match.
			return new BigInteger(20, random).toString();
		}
	}
}
