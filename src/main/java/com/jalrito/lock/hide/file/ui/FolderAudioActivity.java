/*
 * Shows the audio folders found on device storage in a grid and keeps a local database of audio
 * files in step with what a storage scan finds. On create it first shows the folders already in
 * the database, then scans all storage volumes if audio permission is in place, or waits for
 * onPermissionsGranted. loadAudios replaces the stored local-file table with the scan result,
 * passes its audio subset to syncAudioDatabase, and then reloads, sorts and redisplays the folder
 * list on the main thread. The refreshing flag and the toolbar refresh item's spinning animation
 * are shared between loadAudios, onCreateOptionsMenu and onOptionsItemSelected, so only one
 * refresh runs at a time.
 */
package com.jalrito.lock.hide.file.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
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
import app.media.MediaUtils;
import app.media.StoragePermissions;
import app.media.StorageVolumes;
import ads.AdModeContainer;
import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.db.LocalFile;
import com.jalrito.lock.hide.file.ui.view.RecyclerViewFolderAudioAdapter;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;
import com.jalrito.utilscommon.view.RecyclerViewFastScroller;
import log.Logger;
import model.FolderModel;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.AppSettingsDialog;
import task.BackgroundTask;
import task.TaskExecutor;
import adapter.ActionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class  FolderAudioActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    /**
     * Read from the launching intent in onCreate and handed unchanged to the folder adapter.
     */
    private String hideFolderTarget;
    private RecyclerView recyclerView;
    private RecyclerViewFolderAudioAdapter adapter;
    /**
     * Holds the folders from ActiveFileQueries.getAudioFolders; it is replaced, not edited, on
     * each completed scan, and sortAudios casts its elements to FolderModel.
     */
    private ArrayList audioList;
    private LinearLayout emptyLayout;
    /**
     * Stays null until onCreateOptionsMenu runs, so code that touches the refresh item checks it
     * first.
     */
    private Menu menu;
    private ActionListener wrapperAdapter;
    /**
     * Grid column count: 4 in landscape and 2 otherwise, fixed in onCreate before the layout
     * manager and the ad spacing use it.
     */
    private int spanCount = 2;
    private RelativeLayout recyclerContainer;
    /**
     * Set when loadAudios starts and cleared in its main-thread callback; it blocks a second
     * refresh and tells a late-built menu to start spinning.
     */
    private boolean refreshing = false;

    /**
     * The threshold is eight rows of cells, so portrait (2 columns) needs more than 16 folders and
     * landscape (4 columns) more than 32.
     */
    private boolean needsFastScroller(){
        return audioList.size() > (spanCount * 8);
    }

    /**
     * Each call submits its own task to the executor, so several files can be processed at once;
     * the record is saved only after its audio info has been filled in.
     */
    private void updateActiveFileRecord(final ActiveFile activeFile)
    {
        TaskExecutor.getInstance().getExecutor(1).execute(new BackgroundTask() {

            @Override
            protected ActiveFile doInBackground() {
                FileScanner.setAudioInfo(activeFile);
                return activeFile;
            }

            @Override
            protected void onPostExecute(Object result) {
                saveFileRecord((ActiveFile) result);
            }

            protected void saveFileRecord(ActiveFile activeFile) {
                ActiveFileQueries.updateFile(FolderAudioActivity.this.getApplicationContext(), activeFile);
                Log.v(this.toString(), "idUpdated"+activeFile.getId() + ": " + activeFile.getFilePath());
            }
        });
    }
    /**
     * Brings the stored audio records in line with a storage scan in three passes: it deletes
     * stale rows, batch-inserts new files and schedules background updates for changed ones. It is
     * called from the scan callback, not from the main thread's view code.
     */
    public void syncAudioDatabase(List<LocalFile> audiosListFromStorage){

        long t0 = System.currentTimeMillis();
        List<ActiveFile> currentAudioListDB = ActiveFileQueries.getAudioFiles(getApplicationContext());
        List<ActiveFile> localAudioListForDelete = new ArrayList<>();
        Map<String, LocalFile> audiosMapFromStorage = new HashMap<>();

        for (LocalFile f:audiosListFromStorage){
            audiosMapFromStorage.put(f.getName(), f);
        }

        long t1 = System.currentTimeMillis();
        Logger.info("time1:"+(t1-t0));

        // Drop database entries that no longer match a file on storage
        for (ActiveFile f : currentAudioListDB){
            if(audiosMapFromStorage.get(f.getFilePath()) == null){
                localAudioListForDelete.add(f);
            }
        }
        ActiveFileQueries.deleteAll(getApplicationContext(),localAudioListForDelete);

        long t2 = System.currentTimeMillis();
        Logger.info("tim2: "+ (t2-t0));

        // The database is read again here so that the path map below reflects the deletions just
        // made.
        List<ActiveFile> localAudioListFromStorage = MediaUtils.toActiveFiles(audiosListFromStorage);
        ArrayList<ActiveFile> filesFromStorageNeedInsertDB = new ArrayList();
        List<ActiveFile> currentAudioListDB2 = ActiveFileQueries.getAudioFiles(getApplicationContext());

        long t3 = System.currentTimeMillis();
        Logger.info("tim3:" + (t3-t0));
        Map<String, ActiveFile> audiosldbMap = new HashMap<>();
        for (ActiveFile f : currentAudioListDB2){
            audiosldbMap.put(f.getFilePath(), f);
        }

        long t4 = System.currentTimeMillis();
        Logger.info("tim4:"+(t4-t0));

        // New or modified files are inserted or updated
        for (int i = 0; i<localAudioListFromStorage.size(); i++){
            ActiveFile file = audiosldbMap.get(localAudioListFromStorage.get(i).getFilePath());
            if(file == null || !(file.getLastModified().equals(localAudioListFromStorage.get(i).getLastModified())) ){
                // Converted records without an id are batched for one insert; those that already
                // have one are updated one at a time in the background.
                if(localAudioListFromStorage.get(i).getId() == null){
                    filesFromStorageNeedInsertDB.add(localAudioListFromStorage.get(i));
                } else {
                    updateActiveFileRecord(localAudioListFromStorage.get(i));
                }

            }
        }

        ActiveFileQueries.insertOrReplaceAll(getApplicationContext(), filesFromStorageNeedInsertDB);

        // Newly inserted records still lack audio info, so each is queued for the same background
        // fill-in and save as changed files.
        for (ActiveFile f:filesFromStorageNeedInsertDB){
            updateActiveFileRecord(f);
        }

        long t5 = System.currentTimeMillis();
        Logger.info("syncAudios" + (t5-t0));

    }
    /**
     * Sorts in place by folder name, ignoring case, so "b" and "B" compare equal and both come
     * after "a".
     */
    private void sortAudios(ArrayList list) {
        Comparator<FolderModel> comparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareNames((FolderModel) o1, (FolderModel) o2);
            }
            public int compareNames(FolderModel first, FolderModel second) {
                String lhs = first.getName();
                String rhs = second.getName();
                return  String.CASE_INSENSITIVE_ORDER.compare(lhs, rhs);
            }
        };
        Collections.sort(list, comparator);
    }
    /**
     * Spins the refresh item's action view and turns off its clicks until
     * stopRefreshAnimationOnItem runs; an item without an action view is ignored.
     */
    private void startRefreshAnimation(MenuItem item) {
        if (item != null && item.getActionView() != null) {
            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.refresh_icon_rotate);
            rotation.setRepeatCount(Animation.INFINITE);
            item.getActionView().startAnimation(rotation);
            item.getActionView().setClickable(false);
        }
    }

    private void stopRefreshAnimationOnItem(MenuItem item) {

        if (item.getActionView() != null) {
            item.getActionView().clearAnimation();
            item.getActionView().setClickable(true);
        }
    }

    private void refreshEmptyState() {
        updateEmptyView(false);
    }

    /**
     * With an empty list the grid is hidden and the empty layout is shown. showLoading picks a
     * please-wait message while a scan is pending, or the no-audio help text once a scan has
     * finished; a non-empty list always shows the grid.
     */
    private void updateEmptyView(boolean showLoading) {
        if (audioList.size() == 0) {
            recyclerContainer.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);

            if (showLoading) {
                TextView text_help_no = findViewById(R.id.help_no);
                text_help_no.setText(getText(R.string.please_wait));
                findViewById(R.id.sub_help_no).setVisibility(View.GONE);
            } else {
                ((TextView)findViewById(R.id.help_no)).setText(getText(R.string.help_no_audio));
                ((TextView)findViewById(R.id.sub_help_no)).setText(getText(R.string.sub_help_no_audio));
                findViewById(R.id.sub_help_no).setVisibility(View.VISIBLE);
            }
        } else {
            recyclerContainer.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the root path of every storage volume and starts a scan over them. All follow-up
     * work happens in the scan listener, so this method returns before any results exist.
     */
    public void loadAudios() {

        refreshing = true;
        List<String> storageAudioList = new ArrayList<>();
        List<StorageVolumes.VolumeInfo> volumes = StorageVolumes.getVolumes(getApplicationContext());
        for (StorageVolumes.VolumeInfo volInfo : volumes) {
            storageAudioList.add(volInfo.path);
        }

        FileScanner fileScannerForFolders = new FileScanner(5, getApplicationContext());
        fileScannerForFolders.setListener(new FileScanner.ScanListener() {
            @Override
            public void onScanFinished(List<LocalFile> result) {
                Logger.info("size Audios"+result.size());
                long t1 = System.currentTimeMillis();

                // The local-file table is cleared and refilled wholesale, so it holds only what
                // this scan found before audio files are queried from it.
                LocalFileDbUtils.deleteAllLocalFiles(getApplicationContext());
                LocalFileDbUtils.insertLocalFiles(getApplicationContext(), result);

                long t2 = System.currentTimeMillis();
                Logger.info("INSERT LOCAL FILES"+(t2-t1));

                long tq1 = System.currentTimeMillis();
                List<LocalFile> resultAudios = LocalFileDbUtils.queryAudioFiles(getApplicationContext());
                long tq2 = System.currentTimeMillis();
                Logger.info("get LOCAL Audio FILES"+(tq2-tq1));


                syncAudioDatabase(resultAudios);
                // View changes are posted to the main thread; the database work above runs on
                // whichever thread delivers the scan callback.
                FolderAudioActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The grid's scroll position is saved before the items are swapped and
                        // restored afterwards, so a refresh does not jump back to the top.
                        Parcelable recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();

                        audioList = ActiveFileQueries.getAudioFolders(getApplicationContext());
                        sortAudios(audioList);
                        adapter.updateItems(audioList);
                        refreshEmptyState();
                        recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                        refreshing = false;

                        // The menu may not exist yet if the scan finished first; the animation
                        // would then never have started, because onCreateOptionsMenu checks
                        // refreshing.
                        if(menu != null){
                            MenuItem refreshMenu = menu.findItem(com.jalrito.lockhide.file.R.id.refresh);
                            stopRefreshAnimationOnItem(refreshMenu);
                        }

                    }
                });
            }
        });

        fileScannerForFolders.scan(storageAudioList);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Logger.info("onPermissionsGranted");
        loadAudios();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.jalrito.lockhide.file.R.layout.folders_file);

        setupToolbar(getResources().getString(R.string.audio_in_storage)+" (" +getString(R.string.in_storage)+ ")" );
        prefs = new AppPreferences(this);

        // The toolbar tweaks are applied only when setupToolbar produced a toolbar with a support
        // action bar.
        if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setElevation(20);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 4;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 2;
        }

        hideFolderTarget = getIntent().getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET");
        // Folders already stored are shown at once, so the screen has content before the scan
        // finishes.
        audioList = ActiveFileQueries.getAudioFolders(getApplicationContext());
        emptyLayout = findViewById(com.jalrito.lockhide.file.R.id.empty_layout);
        sortAudios(audioList);

        recyclerView = findViewById(R.id.recycler);
        recyclerContainer = findViewById(R.id.recyclerview);
        // The fast scroller is wired only when the initial list passes the size threshold; a list
        // that grows after a refresh does not add it.
        if(needsFastScroller()){
            RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscroller);
            ImageView view = findViewById(R.id.scroll_bar);
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setViewsToUseWithScrollBar(R.layout.recycler_view_fast_scroller__fast_scroller,
                    com.jalrito.lockhide.file.R.id.fastscroller_handle, view);
        }

        adapter = new RecyclerViewFolderAudioAdapter(audioList, this, hideFolderTarget);

        wrapperAdapter = new ActionListener(this);
        wrapperAdapter.setAdMode(AdModeContainer.AdMode.BANNER);
        wrapperAdapter.setWrappedAdapter(adapter);
        // Premium users get no ads; everyone else gets at most 2.
        wrapperAdapter.setMaxAds(prefs.isPremium() ? 0 : 2);
        // The interval is a whole number of rows. In portrait with 30 folders, 30 / 4 = 7, which
        // beats the floor of 5, giving 2 × 7 = 14; with 10 folders the floor applies and the
        // interval is 10.
        wrapperAdapter.setAdInterval(spanCount * Math.max(5, audioList.size() / ( spanCount * 2)));
        int firstAdPosition =
                ( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )?
                        spanCount : spanCount * 2;
        // A first ad position beyond the end of the list is replaced with 0.
        if (audioList.size() > firstAdPosition) {
            wrapperAdapter.setAdFirstPosition(firstAdPosition);
        } else {
            wrapperAdapter.setAdFirstPosition(0);
        }


        GridLayoutManager layoutManager = new GridLayoutManager(FolderAudioActivity.this, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items that the wrapper reports as view type 1 fill a whole row; every other item
                // takes one cell.
                switch (wrapperAdapter.getItemViewType(position)) {
                    case 1:
                        return spanCount;
                    default:
                        return 1;
                }
            }
        });


        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrapperAdapter);
        // The grid starts in loading mode, so an empty cached list shows the please-wait text
        // rather than the no-audio help.
        updateEmptyView(true);

        // Scanning starts here only when no storage audio permission is needed; otherwise it
        // starts from onPermissionsGranted.
        if (!StoragePermissions.instance.needPermissionStorageAudio(this)) {
            loadAudios();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.jalrito.lockhide.file.R.menu.folder_file_menu, menu);
        this.menu = menu;

        if(this.menu != null){
            final MenuItem refreshItem = menu.findItem(R.id.refresh);
            // The custom action view takes the tap itself, so the click is forwarded through
            // performIdentifierAction to reach onOptionsItemSelected.
            refreshItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FolderAudioActivity.this.menu.performIdentifierAction(refreshItem.getItemId(), 0);
                }
            });

            // A refresh started in onCreate sets refreshing before the menu exists, so the spin is
            // started here instead.
            if(refreshing){
                startRefreshAnimation(refreshItem);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The wrapper may be null if onCreate did not reach its creation.
        if(wrapperAdapter!=null) wrapperAdapter.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.refresh:
                // Taps during a running refresh are ignored; the spin is stopped and refreshing
                // cleared by the loadAudios callback.
                if(!refreshing){
                    startRefreshAnimation(menu.findItem(R.id.refresh));
                    loadAudios();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are passed to EasyPermissions so that it can call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
