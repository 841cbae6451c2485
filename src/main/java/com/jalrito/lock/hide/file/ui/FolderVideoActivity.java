/*
 * Shows the device's video folders in a grid with banner ads mixed in, and rescans storage to keep
 * the stored video records current. onCreate reads the folders from the database, sorts them by
 * path and wraps the folder adapter in ActionListener, which is the adapter the RecyclerView
 * actually gets. A scan is started by onResume, the refresh menu item or a permission grant, and
 * each scan runs loadFiles. loadFiles scans every storage volume, replaces the LocalFile table,
 * reconciles ActiveFile records in syncLocalFiles, then reloads the folders on the UI thread. The
 * shared loading flag prevents overlapping scans and drives the refresh icon animation.
 */
package com.jalrito.lock.hide.file.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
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

import app.hidefile.ActiveFileQueries;
import app.hidefile.FileScanner;
import app.hidefile.LocalFileDbUtils;

import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.db.LocalFile;
import com.jalrito.lock.hide.file.ui.view.RecyclerViewFolderVideoAdapter;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;
import com.jalrito.utilscommon.view.RecyclerViewFastScroller;

import model.FolderModel;

import app.media.MediaUtils;
import app.media.StoragePermissions;
import app.media.StorageVolumes;

import pub.devrel.easypermissions.AppSettingsDialog;

import pub.devrel.easypermissions.EasyPermissions;

import task.BackgroundTask;
import task.TaskExecutor;

import ads.AdModeContainer;

import log.Logger;

import adapter.ActionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderVideoActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    private RecyclerView recyclerView;
    private RecyclerViewFolderVideoAdapter adapter;
    private LinearLayout emptyLayout;
    private RelativeLayout recyclerContainer;
    /**
     * Holds FolderModel items sorted by path. It is replaced with a freshly queried list when each
     * scan finishes.
     */
    private ArrayList files;
    /**
     * Comes from the intent extra and is only passed on to the adapter; it is null when the extra
     * is absent.
     */
    private String hideFolderTarget;

    /**
     * Wraps the folder adapter, so adapter positions seen by the grid include ad rows.
     */
    private ActionListener adHelper;

    /**
     * Set at the start of loadFiles and cleared only in the scan's UI callback. The refresh item,
     * onResume and onCreateOptionsMenu all read it.
     */
    private boolean loading = false;
    private int spanCount = 2;
    /**
     * The fast scroller is used only past eight rows of items, e.g. more than 16 folders in
     * portrait (2 columns). It is checked once in onCreate, so a list that grows after a refresh
     * gets no fast scroller.
     */
    private boolean useFastScroller() {
        return files.size() > spanCount * 8;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folders_file);

        setupToolbar(getResources().getString(R.string.video_in_storage) + " (" + getString(R.string.in_storage) + ")");
        // Must be set before setMaxAds below reads isPremium.
        prefs = new AppPreferences(getApplicationContext());

        if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setElevation(20.0F);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Any orientation other than landscape or portrait keeps the default of 2 columns.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 4;
        } else if (getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 2;
        }

        hideFolderTarget = getIntent().getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET");

        // Reads what the database already holds, which may be stale until the first scan finishes.
        files = ActiveFileQueries.getVideoFolders(getApplicationContext());
        emptyLayout = findViewById(R.id.empty_layout);

        sortByPath(files);

        recyclerView = findViewById(R.id.recycler);
        recyclerContainer = findViewById(R.id.recyclerview);

        if (useFastScroller()) {
            RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscroller);
            ImageView fastScrollerTrack = findViewById(R.id.scroll_bar);
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setViewsToUseWithScrollBar(
                    R.layout.recycler_view_fast_scroller__fast_scroller,
                    R.id.fastscroller_handle,
                    fastScrollerTrack);
        }

        adapter = new RecyclerViewFolderVideoAdapter(files, this, hideFolderTarget);


        adHelper = new ActionListener(this);
        adHelper.setAdMode(AdModeContainer.AdMode.BANNER);
        adHelper.setWrappedAdapter(adapter);
        // Premium users get no ads, and others get at most two.
        adHelper.setMaxAds((prefs.isPremium()) ? 0 : 2);
        // Always a whole number of rows, and at least five rows. Portrait with 40 folders gives
        // 40/4=10, so 2*10=20 items; with 12 folders, 12/4=3 is raised to 5, giving 10.
        adHelper.setAdInterval(spanCount * Math.max(5, files.size() / (2 * spanCount)));
        int firstAdPosition = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? spanCount : 2 * spanCount;
        // The first ad goes after one row in landscape or two rows in portrait. If there are no
        // more folders than that, position 0 is used; for example, 3 folders in portrait is not
        // more than 4, so the position is 0.
        adHelper.setFirstAdPosition((files.size() > firstAdPosition) ? firstAdPosition : 0);

        final GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions count ads too, so the wrapper is asked: view type 1 fills the whole
                // row and every other item takes one cell.
                return adHelper.getItemViewType(position) == 1 ? spanCount : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adHelper);

        // Trigger empty state ui
        showEmptyState(true);
    }

    /**
     * Runs FileScanner.setVideoInfo on executor 1, then writes the record with updateFile in
     * onPostExecute. The same object is passed through, so whatever setVideoInfo sets on it is
     * what gets stored.
     */
    private void saveFileRecord(final ActiveFile activeFile) {
        TaskExecutor.getInstance().getExecutor(1).execute(new BackgroundTask<ActiveFile>() {

            @Override
            protected void onPostExecute(ActiveFile result) {
                onSaved(result);
            }

            @Override
            protected ActiveFile doInBackground() {
                FileScanner.setVideoInfo(activeFile);
                return activeFile;
            }

            protected void onSaved(ActiveFile result) {
                ActiveFileQueries.updateFile(getApplicationContext(), result);
                Logger.i("idUpdated" + activeFile.getId() + ": " + activeFile.getFilePath());
            }

        });
    }
    /**
     * Sorts in place and case-insensitively by path, e.g. "/b" before "/C". Every element must be
     * a FolderModel because of the cast in compare.
     */
    private void sortByPath(ArrayList folders) {
        Collections.sort(folders, new Comparator<FolderModel>() {
            @Override
            public int compare(FolderModel o1, FolderModel o2) {
                String path1 = o1.getPath();
                String path2 = o2.getPath();


                return String.CASE_INSENSITIVE_ORDER.compare(path1, path2);

            }
        });



    }

    /**
     * Spins the action view indefinitely and makes it unclickable, so a second refresh cannot be
     * tapped during a scan. The null checks cover a menu or action view that does not exist yet.
     */
    private void startRefreshAnimation(MenuItem item) {
        if (item != null && item.getActionView() != null) {
            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.refresh_icon_rotate);
            rotation.setRepeatCount(Animation.INFINITE);
            item.getActionView().startAnimation(rotation);
            item.getActionView().setClickable(false);
        }
    }

    /**
     * Undoes startRefreshAnimation, making the action view clickable again.
     */
    private void stopRefreshAnimation(MenuItem item) {
        if (item.getActionView() != null) {
            item.getActionView().clearAnimation();
            item.getActionView().setClickable(true);
        }
    }
    private void refreshEmptyView() {
        showEmptyState(false);
    }

    /**
     * isLoading is true only from onCreate, before any scan, and shows a please-wait text. After a
     * scan an empty list shows the no-video help, and a non-empty list shows the grid.
     */
    private void showEmptyState(boolean isLoading) {
        if (files.size() == 0) {
            recyclerContainer.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);

            if (isLoading) {
                ((TextView)findViewById(R.id.help_no)).setText(getText(R.string.please_wait));
                findViewById(R.id.sub_help_no).setVisibility(View.GONE);

            } else {
                ((TextView)findViewById(R.id.help_no)).setText(getText(R.string.help_no_video));
                ((TextView)findViewById(R.id.sub_help_no)).setText(getText(R.string.sub_help_no_video));
                findViewById(R.id.sub_help_no).setVisibility(View.VISIBLE);

            }

        } else {
            recyclerContainer.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private Menu menu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.folder_file_menu, menu);
        // Kept so the scan callback can stop the refresh animation later.
        this.menu = menu;

        if (this.menu != null) {

            final MenuItem refreshItem = menu.findItem(R.id.refresh);
            // The custom action view receives the tap itself, so the tap is forwarded through
            // performIdentifierAction to reach onOptionsItemSelected.
            refreshItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FolderVideoActivity.this.menu.performIdentifierAction(refreshItem.getItemId(), 0);
                }
            });

            // The menu can be built after onResume has already started a scan, so the spin is
            // restarted here.
            if (loading) {
                startRefreshAnimation(refreshItem);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adHelper!= null)
            adHelper.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.refresh: {
                // Taps during a running scan are ignored.
                if (!loading) {
                    // On Android 14 the settings screen opens only while no video access at all
                    // (full or selected) is granted; otherwise the folders are rescanned.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                            && this.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) != PackageManager.PERMISSION_GRANTED
                            && this.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                        // The dialog only opens settings. On return, onResume starts a scan if
                        // needPermissionStorage then returns false.
                        new AppSettingsDialog.Builder(FolderVideoActivity.this).build().show();
                    }
                    else {
                        startRefreshAnimation(menu.findItem(R.id.refresh));
                        loadFiles();
                    }
                }
                break;
            }
        }

        // After the switch, the refresh case also falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Collects every volume path and scans them all. If the scan never reports back, loading stays
     * true and blocks every later refresh.
     */
    public void loadFiles() {
        loading = true;

        List<String> storages = new ArrayList<>();
        for (StorageVolumes.VolumeInfo info : StorageVolumes.getVolumes(getApplicationContext())) {
            storages.add(info.path);
        }

        FileScanner fileScanner = new FileScanner(5, getApplicationContext());
        fileScanner.setListener(new FileScanner.ScanListener() {
            @Override
            public void onScanFinished(List<LocalFile> localFiles) {
                Logger.i("size videos" + localFiles.size());
                long start = System.currentTimeMillis();
                // Deleting before inserting makes the LocalFile table mirror exactly the latest
                // scan.
                LocalFileDbUtils.deleteAllLocalFiles(getApplicationContext());
                LocalFileDbUtils.insertLocalFiles(getApplicationContext(), localFiles);
                Logger.i("INSERT LOCAL FILES" + (System.currentTimeMillis() - start));

                long start1= System.currentTimeMillis();
                // Only video rows are read back, so syncLocalFiles reconciles videos alone.
                localFiles = LocalFileDbUtils.queryVideoFiles(getApplicationContext());
                Logger.i("get LOCAL Video FILES" + (System.currentTimeMillis() - start1));

                syncLocalFiles(localFiles);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The grid's scroll state is saved before the data is swapped and restored
                        // afterwards, so the visible position survives the refresh.
                        Parcelable parcelable = recyclerView.getLayoutManager().onSaveInstanceState();
                        files = ActiveFileQueries.getVideoFolders(getApplicationContext());

                        sortByPath(files);
                        adapter.refreshFolders(files);
                        refreshEmptyView();
                        recyclerView.getLayoutManager().onRestoreInstanceState(parcelable);
                        loading = false;
                        if (menu != null)
                            stopRefreshAnimation(menu.findItem(R.id.refresh));
                    }
                });
            }
        });
        fileScanner.scan(storages);

    }

    /**
     * Removes stored videos the scan no longer found, then records new or changed ones. A stored
     * video is kept only when some scanned file's getName equals its getFilePath, because the map
     * is keyed by name but looked up by path.
     */
    public void syncLocalFiles(List<LocalFile> localFiles) {
        long start = System.currentTimeMillis();
        List<ActiveFile> videosFiles = ActiveFileQueries.getVideos(getApplicationContext());
        List<ActiveFile> removeFiles = new ArrayList<>();
        Map<String, LocalFile> pathToLocalFileMap = new HashMap<>();
        for (LocalFile localFile : localFiles) {
            pathToLocalFileMap.put(localFile.getName(), localFile);
        }
        Logger.i("time1:" + (System.currentTimeMillis() - start) );

        // delete these files
        for (ActiveFile file : videosFiles) {
            LocalFile localFile = pathToLocalFileMap.get(file.getFilePath());
            if (localFile == null) {
                Logger.i("remove id" + file.getId() + ": "+ file.getFilePath());
                removeFiles.add(file);
            }
        }
        // The deletion runs before the re-read below, so saveFiles no longer contains removed
        // records.
        ActiveFileQueries.deleteAll(getApplicationContext(), removeFiles);
        Logger.i("tim2: " + (System.currentTimeMillis() - start));


        // then, update these files
        List<ActiveFile> addedFiles = MediaUtils.toActiveFiles(localFiles);

        List<ActiveFile> lastFiles = new ArrayList<>();
        List<ActiveFile> saveFiles = ActiveFileQueries.getVideos(getApplicationContext());
        Logger.i("tim3:" + (System.currentTimeMillis() - start));

        Map<String, ActiveFile> fileHashMap = new HashMap<>();
        for (ActiveFile savedFile: saveFiles) {
            fileHashMap.put(savedFile.getFilePath(), savedFile);
        }
        Logger.i("tim4:" + (System.currentTimeMillis() - start));

        for (int i = 0; i < addedFiles.size(); i++) {
            ActiveFile file = fileHashMap.get(addedFiles.get(i).getFilePath());
            // A file is processed when it is unknown or its lastModified differs, e.g. stored 100
            // against scanned 200. Files whose lastModified matches are skipped.
            if (file == null || ! file.getLastModified().equals(addedFiles.get(i).getLastModified())) {
                // Files without an id are collected for one bulk insert. Files that already have
                // an id get their record refreshed directly.
                if (addedFiles.get(i).getId() == null) {
                    lastFiles.add(addedFiles.get(i));
                    continue;
                }
                saveFileRecord(addedFiles.get(i));
            }
        }
        // Inserting before the saveFileRecord calls means their later updateFile calls act on rows
        // that already exist.
        ActiveFileQueries.insertOrReplaceAll(getApplicationContext(), lastFiles);

        for (ActiveFile file : lastFiles) {
            saveFileRecord(file);
        }
        Logger.i("syncVideos" + (System.currentTimeMillis() -start));

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A fresh grant starts a scan right away.
        loadFiles();
    }

    @Override
    public void onRationaleDenied(int requestCode) {
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial leads to the settings dialog, and other denials do nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(FolderVideoActivity.this).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passing results on is what makes EasyPermissions call the callbacks above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, FolderVideoActivity.this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A full rescan runs on every resume whenever needPermissionStorage returns false, unless
        // a scan is still running.
        if (!loading && !StoragePermissions.instance.needPermissionStorage(this)) {
            // onCreate only reads the database, so this call is what runs the first scan after the
            // screen opens.
            loadFiles();
        }
    }
}
