/*
 * Runs the app's main screen: a tabbed pager of media categories, a floating action menu that
 * hides files in the visible tab or creates folders for it, an options menu, and ad or premium
 * prompts. The inner pager adapter builds tab fragments lazily, and each file action goes to
 * whichever tab getCurrentFragment resolves from the pager's current position. The fabMenuOpen
 * flag is read by the menu button, the dim background, back presses and page changes, so all of
 * them open or close the same menu. Folder creation first picks a storage volume, then calls the
 * tab's createFolder.
 */
package com.jalrito.lock.hide.file.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import kotlin.Unit;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.jalrito.advertisement.About;
import com.jalrito.advertisement.Help;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import app.tabs.AudioTabFragment;
import app.tabs.DocumentTabFragment;
import app.tabs.OtherTabFragment;
import app.tabs.PhotoTabFragment;
import app.tabs.VideoTabFragment;

import app.hidefile.FileScanner;
import app.hidefile.HideFileUtils;
import app.main.ExitDialog;
import app.main.RatingDialog;
import app.media.MediaUtils;
import app.media.StorageAccessHelper;
import app.media.StorageVolumes;
import app.ui.adapters.FileItem;
import app.ui.adapters.SelectFileAdapter;

import ads.AdViewBinder;
import ads.BannerAdController;
import ads.InterstitialAdManager;
import ads.RewardedAdController;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dialog.DialogFactory;
import com.jalrito.utilscommon.BaseFragment;
import common.PremiumLauncher;
import log.Logger;
import analytics.Analytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements DialogFactory.SelectionListener so a file picked in a shared dialog reaches the
 * visible tab.
 */
public class MainActivity extends BaseActivity implements DialogFactory.SelectionListener {

    private ViewPager viewPager;
    private MediaPagerAdapter pagerAdapter;

    private RewardedAdController adHelper;

    /**
     * Holds only the volume chooser shown by showCreateFolderDialog; it stays null until two or
     * more volumes have been offered.
     */
    private MaterialDialog dialog;

    private FloatingActionButton fab, menuLabel;

    private LinearLayout hideFabLayout, createFabLayout;

    private TextView hideFileTitle, createFabTitle;

    private View fabBackground;

    /**
     * True from openFabMenu until collapseFabMenu; the animation-end listener also reads it to
     * decide whether to hide the sub-buttons.
     */
    private boolean fabMenuOpen;

    /**
     * Kept from onCreateOptionsMenu so the ad binder's callback can toggle the premium item later.
     */
    private Menu menu;
    
    public StorageAccessHelper storageHelper;

    private FloatingActionButton hideFileButton;

    private FrameLayout adViewLayout;

    /**
     * Forwards the picked file to the current tab and drops it when no tab resolves.
     */
    @Override
    public void onFileSelected(File selected) {
        if (getCurrentFragment() != null) {
            getCurrentFragment().handleSelectedFile(selected);
        }
    }

    /**
     * Asks the adapter for the fragment at the current position; FragmentPagerAdapter returns the
     * one already attached under that position's tag, or calls getItem. The cast requires every
     * tab fragment to extend BaseFragment.
     */
    public BaseFragment getCurrentFragment() {
        return (BaseFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
    }

    /**
     * Page order in titles must match the switch in getOrCreateFragment, because both are indexed
     * by the same position.
     */
    private class MediaPagerAdapter extends FragmentPagerAdapter {

        private final String[] titles;
        private final Context context;
        /**
         * Cache of created fragments keyed by position, filled by getOrCreateFragment and cleared
         * per position in destroyItem.
         */
        private SparseArray<Fragment> fragments;

        public MediaPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
            fragments = new SparseArray<>();
            // From Android 11 (API 30) there are four tabs and no Document tab; below that there
            // are five, so position 2 is Audio on one path and Document on the other.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                titles = new String[]{
                        context.getString(R.string.video),
                        context.getString(R.string.photo),
                        context.getString(R.string.audio),
                        context.getString(R.string.other)};
            } else {
                titles = new String[]{
                        context.getString(R.string.video),
                        context.getString(R.string.photo),
                        context.getString(R.string.document),
                        context.getString(R.string.audio),
                        context.getString(R.string.other)};
            }
        }

        /**
         * Removing the cache entry makes the next request for this position build a new fragment
         * instead of reusing one the pager has detached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (fragments.indexOfKey(position) >= 0) {
                fragments.remove(position);
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        /**
         * Fills the cache before the base class looks the fragment up by tag, so
         * getOrCreateFragment and the pager see a fragment for this position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            getOrCreateFragment(position);
            return super.instantiateItem(container, position);
        }

        /**
         * Runs whenever the pager begins changing pages; closing the open menu stops its labels,
         * which name the previous tab, from staying on screen.
         */
        @Override
        public void startUpdate(ViewGroup viewPager) {
            if (fabMenuOpen) {
                collapseFabMenu();
            }
            super.startUpdate(viewPager);
        }

        @Override
        public Fragment getItem(int i) {
            Logger.i("position" + i);
            return getOrCreateFragment(i);
        }

        /**
         * Returns the cached fragment if there is one; otherwise builds the tab class for the
         * position, caches it and returns it.
         */
        public Fragment getOrCreateFragment(int position) {
            Fragment fragment = fragments.get(position);
            if (fragment != null) {
                return fragment;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                switch (position) {
                    case 0:
                        fragment = new VideoTabFragment();
                        break;
                    case 1:
                    // Any position outside the listed cases gets a PhotoTabFragment, the same as
                    // position 1.
                    default:
                        fragment = new PhotoTabFragment();
                        break;
                    case 2:
                        fragment = new AudioTabFragment();
                        break;
                    case 3:
                        fragment = new OtherTabFragment();
                }
            } else {
                switch (position) {
                    case 0:
                        fragment = new VideoTabFragment();
                        break;
                    case 1:
                    default:
                        fragment = new PhotoTabFragment();
                        break;
                    case 2:
                        fragment = new DocumentTabFragment();
                        break;
                    case 3:
                        fragment = new AudioTabFragment();
                        break;
                    case 4:
                        fragment = new OtherTabFragment();
                }
            }
            // Caching here means repeated calls for one position return the same instance until
            // destroyItem removes it.
            fragments.put(position, fragment);
            return fragment;
        }

        public String getTitle(int position) {
            return titles[position];
        }
    }


    public StorageAccessHelper getStorageHelper() {
        return storageHelper;
    }

    public StorageAccessHelper getStorageAccess() { return storageHelper; }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3 with RESULT_OK hands the returned intent to the storage helper;
        // cancelled or other results are ignored.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            storageHelper.handleTreeResult(data);
        }
    }

    public String getCurrentTitle() {
        // Looks the title up twice and falls back to an empty string if it is null.
        return pagerAdapter.getTitle(viewPager.getCurrentItem()) != null ? pagerAdapter.getTitle(viewPager.getCurrentItem()) : "" ;
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open action menu; otherwise the exit dialog's
        // callback calls finishAffinity, which ends this activity and those below it in the task.
        if (fabMenuOpen) {
            collapseFabMenu();
        } else {
            new ExitDialog(this).setCallback(this::finishAffinity).show();
        }
    }

    /**
     * menu is null until onCreateOptionsMenu runs, and then the update is skipped.
     * onPrepareOptionsMenu later sets the same item from prefs. The Unit return is what the
     * callback passed to AdViewBinder.bind expects.
     */
    private Unit updatePremiumMenuItem(Boolean premium) {
        if(menu != null){
            menu.findItem(R.id.go_premium).setVisible(!premium);
        }
        return Unit.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prefs is inherited from BaseActivity and must be set before the premium check and
        // onPrepareOptionsMenu use it.
        prefs = new AppPreferences(getApplicationContext());

        setContentView(R.layout.activity_main);
        setupToolbar(getResources().getString(R.string.app_name));

        new Analytics().init(this, false);
        storageHelper = new StorageAccessHelper(this);

        // The premium screen and the interstitial ad are exclusive: a non-premium user with the
        // prompt enabled sees the premium screen when the open count leaves remainder 1 by 5
        // (counts 1, 6, 11), and the interstitial otherwise.
        if (!prefs.isPremium() && prefs.getOpenAppCount() % 5 == 1 && prefs.isShowDialogPremium()) {
            PremiumLauncher.launch(this);
        } else {
            InterstitialAdManager.INSTANCE.showAd(this);
        }

        adViewLayout = findViewById(R.id.mainAdViewLayout);
        bannerAdController = new BannerAdController(this, adViewLayout);
        // The banner controller is stored in an inherited field; the binder reports premium status
        // through updatePremiumMenuItem.
        AdViewBinder.bind(this, adViewLayout, bannerAdController, this::updatePremiumMenuItem);

        adHelper = new RewardedAdController(MainActivity.this);

        fabBackground = findViewById(R.id.fabBGLayout);
        // The dim background covers the screen only while the menu is open, so any tap outside the
        // buttons closes it.
        fabBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseFabMenu();
            }
        });

        hideFabLayout = findViewById(R.id.fabLayout1);
        createFabLayout = findViewById(R.id.fabLayout2);

        menuLabel = findViewById(R.id.menu_label);
        // The same button toggles the menu by reading fabMenuOpen.
        menuLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fabMenuOpen) {
                    openFabMenu();
                } else {
                    collapseFabMenu();
                }
            }
        });

        hideFileButton = findViewById(R.id.hide_file);
        hideFileTitle = findViewById(R.id.hide_file_title);
        hideFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("mPager.getCurrentItem()" + viewPager.getCurrentItem());
                // Hides files in whichever tab is visible when the button is tapped.
                if (getCurrentFragment() != null) {
                    Logger.i("getCurrentBaseFragment().hideFile()");
                    getCurrentFragment().hideFile();
                }
            }
        });

        fab = findViewById(R.id.fab);
        createFabTitle = findViewById(R.id.fab_title);
        fab.setOnClickListener(new View.OnClickListener() {

            // Ignores both arguments from the rewarded-ad listener and simply opens the folder
            // dialog.
            private void onSelection(String item, int requestItem) {
                showCreateFolderDialog();
            }

            @Override
            public void onClick(View v) {
                // Creating more folders requires watching a rewarded ad first
                if (getCurrentFragment() != null && getCurrentFragment().getFolderCount() >= 2) {
                    // The listener is registered before tryShow so the ad controller can call it
                    // back.
                    adHelper.withListener((item, requestItem) -> onSelection(item, requestItem));
                    boolean shown = adHelper.tryShow("watching_ad_create", getString(R.string.watching_ad_create));
                    // Only a false result stops the click here; tabs with fewer than two folders
                    // skip the ad check entirely.
                    if (!shown) {
                        return;
                    }
                }
                showCreateFolderDialog();
            }
        });

        pagerAdapter = new MediaPagerAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // With at most five tabs, a limit of 10 keeps every tab's fragment alive while swiping, so
        // cached fragments and their state persist.
        viewPager.setOffscreenPageLimit(10);

        TabLayout tabLayout = findViewById(R.id.tablayout);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Takes a folder name of 1 to 50 characters, then resolves the storage volume and calls the
     * current tab's createFolder with the hidden folder path under that volume.
     */
    private void showCreateFolderDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.create_folder)
                .inputRangeRes(1,50, R.color.error_color)
                .input(null, null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String folderName = input.toString();
                        List<FileItem> fileItems = new ArrayList<>();

                        List<StorageVolumes.VolumeInfo> volumes = StorageVolumes.getVolumes(getApplicationContext());

                        for (StorageVolumes.VolumeInfo v : volumes) {
                            FileItem item = new FileItem();
                            item.setName(v.describe(getApplicationContext()));
                            item.setIconRes(v.internal ? FileScanner.getFileIconRes("I_TYPE_PHONE") : FileScanner.getFileIconRes("I_TYPE_SDCARD"));
                            // Each target path is the volume root joined with
                            // HideFileUtils.hiddenFolderPath, so the tab creates the folder inside
                            // that hidden directory.
                            item.setPath(v.path + File.separator + HideFileUtils.hiddenFolderPath);
                            fileItems.add(item);
                        }

                        // With internal storage plus one SD card the list has two entries, so the
                        // user must pick one; a single volume is used directly.
                        if (fileItems.size() >= 2) {
                            // This dialog is the callback parameter, the name-input dialog, which
                            // shadows the field assigned on the next line.
                            dialog.dismiss();
                            // Not cancelable, so it closes only when a volume is picked and
                            // dismissDialog runs.
                            MainActivity.this.dialog = new MaterialDialog.Builder(MainActivity.this)
                                    .cancelable(false)
                                    .title(getString(R.string.create_folder_in, folderName))
                                    .adapter(new SelectFileAdapter(fileItems, new SelectFileAdapter.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(int position) {
                                            Logger.i("selection" + fileItems.get(position).getPath());

                                            if (getCurrentFragment() != null) {
                                                getCurrentFragment().createFolder(fileItems.get(position).getPath(), folderName);
                                            }

                                            // Closes the chooser through the field, which now
                                            // refers to it.
                                            dismissDialog();
                                        }
                                    }), new LinearLayoutManager(MainActivity.this))
                                    .show();
                        } else if (fileItems.size() == 1) {
                            // With one volume there is no chooser; the folder is created right
                            // away.
                            if (getCurrentFragment() != null) {
                                getCurrentFragment().createFolder(fileItems.get(0).getPath(), folderName);
                            }
                        } else {
                            // An empty volume list throws an Error carrying the app's files and
                            // external cache paths.
                            throw new Error("Storage not exist" + getApplicationContext().getFilesDir().getAbsolutePath() + " " + getApplicationContext().getExternalCacheDir());
                        }
                    }
                }).show();
    }

    /**
     * The null check covers calls before any chooser has been shown.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    /**
     * Labels are set from the current tab's title before showing, so each opening reflects the
     * visible tab.
     */
    private void openFabMenu() {
        hideFileTitle.setText(getString(R.string.hide_file) + " " + getCurrentTitle());
        createFabTitle.setText(getString(R.string.create_folder) + " " + getCurrentTitle());

        fabMenuOpen = true;
        hideFabLayout.setVisibility(View.VISIBLE);
        createFabLayout.setVisibility(View.VISIBLE);
        fabBackground.setVisibility(View.VISIBLE);
        // Rotating by 225 here and by -225 in collapseFabMenu returns the button to its start
        // angle after each open and close pair.
        menuLabel.animate().rotationBy(225);
        hideFabLayout.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
        createFabLayout.animate().translationY(-getResources().getDimension(R.dimen.standard_100));
    }

    private void collapseFabMenu() {
        // The flag is cleared first so the animation-end listener sees the closed state.
        fabMenuOpen = false;
        fabBackground.setVisibility(View.GONE);
        menuLabel.animate().rotationBy(-225);
        hideFabLayout.animate().translationY(0);
        // Visibility is set to GONE only after the slide back ends, so the buttons stay visible
        // while moving. The listener stays on this animator, so it also fires after openFabMenu's
        // slide; the flag check then keeps the layouts visible.
        createFabLayout.animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!fabMenuOpen) {
                    hideFabLayout.setVisibility(View.GONE);
                    createFabLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before inflation; updatePremiumMenuItem calls findItem on it, which needs the
        // inflated go_premium item.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adHelper is null if onCreate did not reach its creation.
        if (adHelper != null)
            adHelper.onCancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the selection; other items go to the base
        // class.
        switch (item.getItemId()) {
            case R.id.help_feedback:
                startActivity(new Intent(getApplicationContext(), Help.class));
                return true;
            case R.id.go_premium:
                PremiumLauncher.launch(this);
                return true;
            case R.id.rate_us:
                new RatingDialog(MainActivity.this).show();
                return true;
            case R.id.action_about:
                startActivity(new Intent(getApplicationContext(), About.class));
                return true;
            case R.id.important_note:
                // The positive button's callback is empty, so the note dialog only shows the
                // layout and an OK button.
                new MaterialDialog.Builder(this)
                        .title(R.string.important_note)
                        .customView(R.layout.important_note_dialog, true)
                        .positiveText(android.R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {

                            }
                        }).show();
                return true;
            case R.id.action_settings:
                openSettings();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Static flag on ExecuteService set whenever this screen leaves the foreground; nothing in
        // this class sets it back.
        ExecuteService.cancelled = true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu != null) {
            MenuItem goPremiumMenu = menu.findItem(R.id.go_premium);
            if (goPremiumMenu != null) {
                // Recomputed each time the menu is prepared, so premium status from prefs
                // overrides any earlier toggle by updatePremiumMenuItem.
                goPremiumMenu.setVisible(!prefs.isPremium());
            }

            MenuItem rateUsMenu = menu.findItem(R.id.rate_us);
            if (rateUsMenu != null) {
                // Rate-us is shown only when MediaUtils.shouldPromptRating approves the stored
                // preferences.
                if (MediaUtils.shouldPromptRating(prefs)) {
                    rateUsMenu.setVisible(true);
                } else {
                    rateUsMenu.setVisible(false);
                }
            }
        }

        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
