/*
 * Shows the device's photo folders in a grid and refreshes them by scanning storage. onCreate
 * fills the grid at once from the stored folder query, wraps the folder adapter in an
 * ActionListener that inserts ad rows, shows a please-wait state, and starts loadPhotos when no
 * storage permission is needed; otherwise a permission grant starts it. loadPhotos scans every
 * storage volume, rebuilds the local-file table, reconciles the active photo records in
 * syncPhotos, then re-queries, sorts and redisplays the folders on the UI thread. The loading flag
 * is shared by the scan, the menu setup and the refresh button, so a refresh tap is ignored while
 * a scan runs and the spinner starts even if the menu appears mid-scan.
 */
package com.jalrito.lock.hide.file.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.db.LocalFile;
import com.jalrito.lock.hide.file.ui.view.RecyclerViewFolderPhotoAdapter;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;
import com.jalrito.utilscommon.view.RecyclerViewFastScroller;

import app.hidefile.ActiveFileQueries;
import app.hidefile.FileScanner;
import app.hidefile.LocalFileDbUtils;
import app.media.MediaUtils;
import app.media.StoragePermissions;
import app.media.StorageVolumes;
import model.FolderModel;
import ads.AdModeContainer;
import log.Logger;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.AppSettingsDialog;
import adapter.ActionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderPhotoActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    private RecyclerViewFolderPhotoAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    /**
     * Raw list holding FolderModel items; the title comparator casts to that type. It is replaced
     * wholesale with a fresh query after every scan.
     */
    private ArrayList photoList;
    private RelativeLayout recyclerContainer;
    /**
     * True from the start of loadPhotos until its UI-thread callback finishes.
     */
    private boolean loading = false;
    private Menu menu;
    private String hideFolderTarget;
    /**
     * Two in portrait, four in landscape (set in onCreate); it drives the grid span, the
     * fast-scroller threshold and the ad spacing.
     */
    private int columnCount = 2;
    private ActionListener wrapperAdapter;

    private boolean needsFastScroller() {
        // Threshold is columnCount * 8, so 16 folders in portrait and 32 in landscape. It is only
        // checked in onCreate, so a list that grows after a scan does not gain a scroller.
        return photoList.size() > (columnCount * 4 * 2);
    }

    /**
     * Sort {@link #photoList} by title, alphabetically.
     */
    private void sortByTitle(ArrayList photoList) {

        Collections.sort(photoList, new Comparator<FolderModel>() {
            public int compare(final FolderModel object1, final FolderModel object2) {
                String title1 = object1.getTitle();
                String title2 = object2.getTitle();
                // Case is ignored, so "apple" sorts before "Banana".
                return String.CASE_INSENSITIVE_ORDER.compare(title1, title2);
            }
        });


    }

    /**
     * @param item menu button
     */
    private void startRefreshAnimation(final MenuItem item) {
        // Items without an action view are skipped instead of failing. The view is made
        // unclickable so it cannot be tapped again while the spinner turns.
        if (item == null || item.getActionView() == null) {
            return;
        }
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.refresh_icon_rotate);
        animation.setRepeatCount(Animation.INFINITE);
        item.getActionView().startAnimation(animation);
        item.getActionView().setClickable(false);
    }

    private void stopRefreshAnimation(MenuItem item) {
        // Unlike startRefreshAnimation, the item itself must not be null here; callers pass the
        // result of findItem.
        if (item.getActionView() != null) {
            item.getActionView().clearAnimation();
            item.getActionView().setClickable(true);
        }
    }

    private void updateEmptyView() {
        updateEmptyViewState(false);
    }

    /**
     * With wait true the empty area shows a please-wait message and hides the subtitle; this is
     * used before the first scan completes. After a scan, updateEmptyView passes false so an empty
     * list shows the no-photo help text instead.
     */
    private void updateEmptyViewState(boolean wait) {
        if (photoList.size() == 0) {

            recyclerContainer.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);

            if (wait) {
                ((TextView) findViewById(R.id.help_no)).setText(getText(R.string.please_wait));
                findViewById(R.id.sub_help_no).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.help_no)).setText(getText(R.string.help_no_photo));
                ((TextView) findViewById(R.id.sub_help_no)).setText(getText(R.string.sub_help_no_photo));
                findViewById(R.id.sub_help_no).setVisibility(View.VISIBLE);

            }
        } else {
            recyclerContainer.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Any granted request code starts the scan.
        loadPhotos();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial opens the app settings dialog; an ordinary denial does nothing,
        // leaving the please-wait state on screen.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    public void loadPhotos() {

        loading = true;

        List<String> storagePaths = new ArrayList<>();

        for (StorageVolumes.VolumeInfo volumeInfo : StorageVolumes.getVolumes(getApplicationContext())) {
            storagePaths.add(volumeInfo.path);
        }

        // The listener is registered before scan is called so the finish callback is in place when
        // results arrive.
        FileScanner fileScanner = new FileScanner(5, getApplicationContext());
        fileScanner.setListener(new FileScanner.ScanListener() {
            @Override
            public void onScanFinished(List<LocalFile> localFiles) {
                Logger.i("size Photos" + localFiles.size());
                long time5 = System.currentTimeMillis();
                // The table is cleared and refilled so it mirrors exactly this scan; photo files
                // are then queried back from it and passed to syncPhotos.
                LocalFileDbUtils.deleteAllLocalFiles(getApplicationContext());
                LocalFileDbUtils.insertLocalFiles(getApplicationContext(), localFiles);
                Logger.i("INSERT LOCAL FILES" + (System.currentTimeMillis() - time5));
                long time6 = System.currentTimeMillis();
                List<LocalFile> localPhotoFiles = LocalFileDbUtils.queryPhotoFiles(getApplicationContext());
                Logger.i("get LOCAL Photo FILES" + (System.currentTimeMillis() - time6));
                syncPhotos(localPhotoFiles);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The grid's scroll state is saved before the data is swapped and restored
                        // afterwards, so the user stays at the same place in the list.
                        Parcelable recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();

                        photoList = ActiveFileQueries.getPhotoFolders(getApplicationContext());
                        sortByTitle(photoList);
                        adapter.refreshFolders(photoList);
                        updateEmptyView();

                        recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);

                        // The menu may not exist yet, so stopping the spinner is guarded.
                        loading = false;
                        if (menu != null) {
                            stopRefreshAnimation(menu.findItem(R.id.refresh));
                        }
                    }
                });
            }
        });

        fileScanner.scan(storagePaths);

    }


    /**
     * Reconciles the stored active photo records with the scanned files in two passes. First,
     * records whose file path is not among the scanned files' getName() keys are deleted. Then the
     * records are read again and scanned files that are new, or whose lastModified differs from
     * the stored one, are queued for insert-or-replace.
     */
    public void syncPhotos(List<LocalFile> localFiles) {
        long time1 = System.currentTimeMillis();
        List<ActiveFile> activeFiles = ActiveFileQueries.getPhotos(getApplicationContext());
        List<ActiveFile> deletedFiles = new ArrayList<>();
        Map<String, LocalFile> localFileMap = new HashMap<>();

        for (LocalFile localFile : localFiles) {
            localFileMap.put(localFile.getName(), localFile);
        }

        Logger.i("time1:" + (System.currentTimeMillis() - time1));

        for (ActiveFile activeFile : activeFiles) {
            if (localFileMap.get(activeFile.getFilePath()) == null) {
                deletedFiles.add(activeFile);
            }
        }

        // Deleting before the second query makes activeFiles1 reflect the removals.
        ActiveFileQueries.deleteAll(getApplicationContext(), deletedFiles);

        Logger.i("tim2: " + (System.currentTimeMillis() - time1));

        List<ActiveFile> localActiveFiles = MediaUtils.toActiveFiles(localFiles);
        List<ActiveFile> insertedOrUpdatedFiles = new ArrayList<>();

        List<ActiveFile> activeFiles1 = ActiveFileQueries.getPhotos(getApplicationContext());
        Logger.i("tim3:" + (System.currentTimeMillis() - time1));

        Map<String, ActiveFile> activeMap1 = new HashMap<>();

        for (ActiveFile activeFile : activeFiles1) {
            activeMap1.put(activeFile.getFilePath(), activeFile);
        }


        Logger.i("tim4:" + (System.currentTimeMillis() - time1));


        // Example: a file already stored with the same lastModified is skipped; one with a changed
        // timestamp, or not stored at all, is queued, but only if its converted ActiveFile has a
        // null id.
        for (int i = 0; i < localActiveFiles.size(); i++) {
            ActiveFile dbFile = activeMap1.get(localActiveFiles.get(i).getFilePath());
            if (dbFile == null ||
                    !dbFile.getLastModified().equals(localActiveFiles.get(i).getLastModified())
            ) {

                if (localActiveFiles.get(i).getId() == null) {
                    insertedOrUpdatedFiles.add(localActiveFiles.get(i));
                }
            }
        }

        ActiveFileQueries.insertOrReplaceAll(getApplicationContext(), insertedOrUpdatedFiles);

        Logger.i("syncPhotos" + (System.currentTimeMillis() - time1));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folders_file);

        // The title joins two string resources, the second in parentheses.
        setupToolbar(getResources().getString(R.string.photo_in_storage) + " (" + getString(R.string.in_storage) + ")");
        prefs = new AppPreferences(this);
        if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setElevation(20);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        // Any other orientation value keeps the default of two columns.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 4;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnCount = 2;
        }


        hideFolderTarget = getIntent().getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET");

        // The stored folder list gives the grid content before the scan finishes.
        photoList = ActiveFileQueries.getPhotoFolders(getApplicationContext());
        emptyLayout = findViewById(R.id.empty_layout);
        sortByTitle(photoList);
        recyclerView = findViewById(R.id.recycler);
        recyclerContainer = findViewById(R.id.recyclerview);

        if (needsFastScroller()) {
            RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscroller);
            ImageView bar = findViewById(R.id.scroll_bar);
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setViewsToUseWithScrollBar(
                    R.layout.recycler_view_fast_scroller__fast_scroller,
                    R.id.fastscroller_handle,
                    bar
            );
        }

        adapter = new RecyclerViewFolderPhotoAdapter(photoList, this, hideFolderTarget);
        wrapperAdapter = new ActionListener(this);
        wrapperAdapter.setAdMode(AdModeContainer.AdMode.BANNER);
        wrapperAdapter.setAdapter(adapter);
        // No ad rows for premium users.
        wrapperAdapter.setMaxAds(prefs.isPremium() ? 0 : 2);
        // Ads are spaced columnCount * max(5, size / (columnCount * 2)) items apart. Example:
        // portrait with 100 folders gives 100 / 4 = 25, so 50 items; with 12 folders 12 / 4 = 3 is
        // raised to 5, giving 10.
        wrapperAdapter.setAdInterval(columnCount * Math.max(5, photoList.size() / (columnCount * 2)));
        // Both branches give four in practice: one row of four in landscape, two rows of two in
        // portrait. If the list is not longer than that, the first ad position is 0.
        int firstAdPos = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                columnCount : 2 * columnCount;
        wrapperAdapter.setFirstAdPosition(photoList.size() > firstAdPos ? firstAdPos : 0);

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, columnCount);

        ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of type 1 take the whole row
                int spanSize = wrapperAdapter.getSpanSize(position) != 1 ? 1 : columnCount;
                return spanSize;
            }
        });


        recyclerView.setLayoutManager(layoutManager);


        recyclerView.setAdapter(wrapperAdapter);

        // Starts in the please-wait state so an empty stored list doesn't show the no-photo text
        // before the scan.
        updateEmptyViewState(true);

        // When permission is still needed, no scan starts here; it waits for onPermissionsGranted.
        if (!StoragePermissions.instance.needPermissionStorageImage(this)) {
            loadPhotos();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.folder_file_menu, menu);
        this.menu = menu;
        if (menu != null) {
            final MenuItem refreshItem = menu.findItem(R.id.refresh);
            // Clicks on a custom action view do not reach onOptionsItemSelected by themselves, so
            // the listener forwards them through performIdentifierAction.
            refreshItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FolderPhotoActivity.this.menu.performIdentifierAction(refreshItem.getItemId(), 0);
                }
            });
            // onCreate may have started a scan before the menu was created, so the spinner is
            // started here to match.
            if (loading) {
                startRefreshAnimation(refreshItem);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                // A tap during a scan is ignored, so two scans never overlap.
                if (!loading) {
                    startRefreshAnimation(menu.findItem(R.id.refresh));
                    loadPhotos();
                }
                break;
            case android.R.id.home:
                // Home acts as back and consumes the event.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wrapperAdapter != null) {
            // The ad wrapper is released with the activity; the null check covers a destroy before
            // onCreate assigned it.
            wrapperAdapter.destroy();
        }
    }
}
