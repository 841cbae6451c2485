/*
 * Hosts the settings fragment under a toolbar with a banner ad. It handles choices from the color
 * chooser dialog by storing a theme and relaunching itself in a fresh task. Theme changes pass
 * through a rewarded-ad controller, and both its listener and a true tryShow result lead to
 * applyThemeAndRestart. The relaunch sets the clear-activity extra, which makes Back or Up open
 * MainActivity instead of returning to a previous screen.
 */
package com.jalrito.lock.hide.file.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import ads.BannerAdController;
import ads.RewardedAdController;

import app.tabs.SettingsFragment;

import com.afollestad.materialdialogs.color.ColorChooserDialog;

import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;

import log.Logger;

public class SettingActivity extends BaseActivity
		implements
				ColorChooserDialog.ColorCallback
		{
	private FrameLayout adContainer;
	private RewardedAdController rewardedAd;
	/**
	 * True only for instances started by applyThemeAndRestart; it is read from the intent in
	 * onCreate.
	 */
	public boolean clearActivity;

	@Override
	protected void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.setting_layout);
		setupToolbar(getResources().getString(R.string.setting));
		clearActivity=getIntent().getBooleanExtra("INTENT_CLEAR_ACTIVITY",false);

		if(toolbar!=null && getSupportActionBar()!=null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setElevation(20f);
		}

		 adContainer = findViewById(R.id.mainAdViewLayout);

	     // The banner controller is kept in the inherited lifecycle listener field and initialized
	     // through a cast.
	     lifecycleListener = new BannerAdController(this,adContainer);
		((BannerAdController)lifecycleListener).initBanner();
		rewardedAd = new RewardedAdController(SettingActivity.this);

		// Uses the framework fragment manager and replaces whatever the content frame held.
		getFragmentManager().beginTransaction()
				.replace(R.id.content_frame,
						new SettingsFragment())
				.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers a destroy that happens before onCreate assigned the controller.
		if(rewardedAd!=null){
			rewardedAd.onCancel();
		}

	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Adapts the ad listener's two arguments; only the color captured in onColorSelection is used.
	 */
	private void onColorSelected(int selectedColor, String dialogId, int from) {
		applyThemeAndRestart(selectedColor);
	}

	// A rewarded ad may be shown first; the theme is applied once it completes
	@Override
	public void onColorSelection(ColorChooserDialog dialog, int selectedColor) {
		rewardedAd.withListener((s, type) -> onColorSelected(selectedColor, s,type));

		// On a false result the method stops and leaves the theme to the listener registered
		// above; a true result applies the theme immediately.
		if (!rewardedAd.tryShow("watching_ad_theme",
				getString(R.string.watching_ad_theme))) {
			return;
		}else {
			applyThemeAndRestart(selectedColor);
		}
	}

	private void applyThemeAndRestart(int selectedColor) {
		Logger.i("onColorSelection"  + selectedColor);
		// Maps the chosen color to a theme id and persists it through the theme helper before
		// restarting.
		int currentTheme = themeHelper.getThemeForColor(selectedColor);
		Logger.i("currentTheme"  + currentTheme);
		themeHelper.setCurrentTheme(currentTheme);
		finish();
		Intent intent = new Intent(SettingActivity.this, SettingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CLEAR_TASK together with NEW_TASK discards the existing task, so no screen drawn with
		// the old theme stays on the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("INTENT_CLEAR_ACTIVITY", true);
		startActivity(intent);
	}

	@Override
	public void onColorChooserDismissed(ColorChooserDialog dialog) {
	}
	@Override
	protected void onActivityResult(int requestCode , int resultCode , Intent resultIntent){
		Logger.i("onActivityResult in Activity");
		super.onActivityResult(requestCode,resultCode,resultIntent);
	}
	@Override
	public void onBackPressed(){
		// After a theme restart the task holds only this activity, so Back starts MainActivity
		// explicitly instead of leaving the app.
		if(clearActivity){
			finish();
			startActivity(new Intent(SettingActivity.this,MainActivity.class));
		}else{
			super.onBackPressed();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// Up is routed through onBackPressed so it follows the same restart-aware logic.
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
