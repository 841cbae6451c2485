/*
 * Shows the videos of one folder in a selectable grid and hands the chosen ones to ExecuteService,
 * which hides them in a target folder. onCreate loads the folder's videos through
 * ActiveFileQueries and sorts them by the saved preferences. It then wraps the selection adapter
 * in an ActionListener that mixes ad rows into the grid. The floating button opens a folder
 * picker: done starts hiding, while create folder asks for a name and a storage volume, creates
 * the folder, then hides into it. The service reports back through HideResultReceiver, and the
 * static ExecuteService.cancelled flag is shared: it is cleared before each start and raised by
 * the background button and by onPause.
 */
package com.jalrito.lock.hide.file.ui;

import app.ui.adapters.CheckableFileAdapter;
import app.ui.adapters.FileItem;
import app.ui.adapters.SelectFileAdapter;

import ads.AdModeContainer;
import ads.RewardedAdController;

import adapter.ActionListener;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.ui.view.RecyclerChoiceViewVideoAdapter;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;
import com.jalrito.utilscommon.view.RecyclerViewFastScroller;

import app.hidefile.ActiveFileQueries;
import app.hidefile.FileScanner;
import app.hidefile.FileType;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;
import app.hidefile.ResultPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import log.Logger;

import app.media.MediaUtils;
import app.media.StorageAccessHelper;
import app.media.StorageVolumes;

import model.FolderItem;

import com.jalrito.lock.hide.file.backend.service.FileResult;

/**
 * Keeps the shown folder, the current hide target and the dialogs and helpers that the hide flow
 * passes between its callbacks.
 */
public class VideoActivity extends BaseActivity implements RecyclerChoiceViewVideoAdapter.SelectionChangeListener {


    private FloatingActionButton fab;
    /**
     * Raw list of ActiveFile rows for folderPath; sortFiles reorders it in place, and the
     * finished-hide branch of the receiver replaces it with a fresh query.
     */
    private List files;
    private RecyclerView recyclerView;
    private RecyclerChoiceViewVideoAdapter videoAdapter;
    /**
     * Read from the launching intent in onCreate; its last path segment becomes the toolbar title,
     * so it must not be null.
     */
    private String folderPath;
    private Menu menu;
    /**
     * The adapter actually set on the RecyclerView; it wraps videoAdapter and inserts ad rows, and
     * the span lookup asks it for view types.
     */
    private ActionListener wrappedAdapter;
    /**
     * Refilled on every fab tap; its size decides whether creating another folder goes through a
     * rewarded ad first.
     */
    private List<FolderItem> dbFolders;
    /**
     * FileItem rows built from dbFolders for the folder picker; rebuilt whole on every selection
     * so the checked row moves.
     */
    private ArrayList folderItems;
    private CheckableFileAdapter folderAdapter;
    /**
     * Destination of the hide; starts from an intent extra and changes when the picker or
     * createFolder sets it, then goes to the service and on to HideVideoActivity.
     */
    private String hideFolderTarget;
    /**
     * Only built when two or more storage volumes exist, hence the null check in
     * dismissVolumeDialog.
     */
    private MaterialDialog volumeDialog;
    /**
     * Holds the progress dialog while the service runs, then is replaced by the result dialog once
     * the service reports it has finished.
     */
    private MaterialDialog progressDialog;
    private StorageAccessHelper storageHelper;
    private RewardedAdController adManager;

    /**
     * Uses the fast scroller only past eight rows' worth of items, e.g. portrait (2 columns) needs
     * more than 16 files and landscape (4) more than 32; spanCount must already be set.
     */
    private boolean shouldUseFastScroller() {
        return files.size() > spanCount * 8;
    }
    /**
     * Opens a determinate bar with a maximum of 1000000 that the receiver later replaces with the
     * current file's length in MB.
     */
    private void showProcessDialog() {
        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.process_video)
                .content(R.string.please_wait)
                .contentGravity(GravityEnum.CENTER)
                .progress(false, (1000000), true)
                .positiveText(R.string.run_in_background)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Only raises the static flag on ExecuteService; hideSelectedFiles clears
                        // it again before the next start.
                        ExecuteService.cancelled= true;
                    }
                })
                .show();
        // Back cannot close it, so it stays until the button is pressed or the finished result
        // arrives.
        progressDialog.setCancelable(false);
        // Both placeholders show whole megabytes, matching the MediaUtils.bytesToMb values the
        // receiver sets.
        progressDialog.setProgressNumberFormat("%1d MB / %2d MB");
    }

    /**
     * Passed to the service in the start intent; built with a Handler created in hideSelectedFiles
     * on the UI thread, so results are handled on that thread and may touch views.
     */
    private class HideResultReceiver extends ResultReceiver {
        public HideResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Progress report: title, message, and the file length and position converted from
            // bytes to MB; dropped silently if the dialog is no longer showing.
            if (resultCode == 1230) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                    progressDialog.setMaxProgress(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_LENGTH_FILE")));
                    progressDialog.setProgress(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_CURRENT_FILE")));
                }
            } else if (resultCode == 1231) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                }
                Logger.info("INTENT_RESULT_MESSAGE"+ resultData.getString("INTENT_RESULT_MESSAGE"));
            } else if (resultCode == 1232) {


                // Finished report: the folder is queried again and re-sorted so the grid shows
                // what the service changed.
                files = ActiveFileQueries.getVideosInFolder(getApplicationContext(), folderPath);
                sortFiles(files);
                // Ends selection mode before the new items are pushed, so the old selection is not
                // carried over.
                videoAdapter.closeActionMode();
                videoAdapter.updateItems(files);


                // A failure while dismissing is only logged, so the result dialog below still gets
                // built.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.e(toString(), "ERROR_NORMAL: " + e.getMessage());
                }
                // One FileResult per processed file; tapping a row reads results at the same
                // position, so the rows ResultPresenter.fillAdapter adds must keep the list's
                // order.
                final List<FileResult> results = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");

                MaterialSimpleListAdapter.Callback callback = new MaterialSimpleListAdapter.Callback() {
                    @Override
                    public void onMaterialListItemSelected(MaterialDialog dialog, int position, MaterialSimpleListItem item) {

                        final FileResult fileResult = results.get(position);
                        // A successful file shows the generic success text; a failed one shows its
                        // own message.
                        if (fileResult.isSuccess()) {
                            Toast.makeText(VideoActivity.this, VideoActivity.this.getString(R.string.success), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(VideoActivity.this, fileResult.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                };

                MaterialSimpleListAdapter resultListAdapter = new MaterialSimpleListAdapter(callback);

                ResultPresenter.fillAdapter(VideoActivity.this, resultListAdapter,results);

                try {
                    // The result dialog reuses the progressDialog field; if building or showing it
                    // throws, a success toast is shown instead and the error is logged and
                    // reported.
                    progressDialog = new MaterialDialog.Builder(VideoActivity.this)
                            .positiveText(R.string.done)
                            .negativeText(R.string.hide_more_video)
                            .title(resultData.getString("INTENT_RESULT_TITLE"))
                            .adapter(resultListAdapter, new LinearLayoutManager(VideoActivity.this))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Logger.info("done");
                                    // Done opens HideVideoActivity on the folder the videos went
                                    // to; CLEAR_TOP removes activities above an existing instance
                                    // of it.
                                    Intent intent = new Intent(VideoActivity.this, HideVideoActivity.class);
                                    intent.putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", hideFolderTarget);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Only logs, leaving the user on this list to pick more
                                    // videos.
                                    Logger.info("hide_more_video");
                                }

                            })
                            .show();
                    progressDialog.setCancelable(false);

                } catch (Exception e) {
                    Toast.makeText(VideoActivity.this, VideoActivity.this.getString(R.string.success), Toast.LENGTH_LONG).show();
                    Logger.error("ERROR " + e.getMessage());
                    MainApplication.logError("VideoActiviy : dialog.show()");
                }

            }


        }
    }


    /**
     * Create folder for hide videos in target folder
     */
    private void showCreateFolderDialog() {
        // Names must be 1 to 50 characters; outside that range the input is marked with the error
        // color.
        new MaterialDialog.Builder(this)
               .title(R.string.create_folder)
               .inputRangeRes(1, 50,R.color.error_color)
               .input(null, null, new MaterialDialog.InputCallback() {
                   @Override
                   public void onInput(final MaterialDialog dialog, CharSequence input) {
                       final String videoFolder = input.toString();
                       final List<FileItem> storages = new ArrayList<>();
                       // One FileItem per storage volume, whose path is the volume root joined
                       // with HideFileUtils.hiddenFolderPath and whose icon depends on the
                       // volume's internal flag.
                       for(StorageVolumes.VolumeInfo volumeInfo : StorageVolumes.getVolumes(getApplicationContext())){
                           FileItem storage = new FileItem();
                           storage.setName(volumeInfo.describe(getApplicationContext()));

                           if(volumeInfo.internal){
                               storage.setIconRes(FileScanner.getFileIconRes("I_TYPE_PHONE"));
                           }else{
                               storage.setIconRes(FileScanner.getFileIconRes("I_TYPE_SDCARD"));
                           }
                           storage.setPath(volumeInfo.path + File.separator+HideFileUtils.hiddenFolderPath);
                           storages.add(storage);
                       }
                       // Two or more volumes open a chooser, exactly one creates the folder there
                       // at once, and none throws an Error.
                       if(storages.size() >= 2){
                           dialog.dismiss();
                           volumeDialog = new MaterialDialog.Builder(VideoActivity.this)
                                   .cancelable(false)
                                   .title(getString(R.string.create_folder_in,videoFolder))
                                   .adapter(new SelectFileAdapter(storages, new SelectFileAdapter.OnItemClickListener() {
                                       @Override
                                       public void onItemClick(int position) {
                                           Logger.info("selection"+storages.get(position).getPath());
                                           // The folder is created, and hiding started, before the
                                           // chooser is closed.
                                           createFolder(storages.get(position).getPath(),videoFolder);
                                           dismissVolumeDialog();
                                       }
                                   }), new LinearLayoutManager(VideoActivity.this))
                                   .show();

                       }else if(storages.size() == 1){
                           createFolder(storages.get(0).getPath(),videoFolder);
                       } else{
                           // An Error rather than an Exception, so ordinary catch (Exception)
                           // handlers do not stop it.
                           throw new Error("Storage not exist");
                       }
                   }
               }).show();
    }

    /**
     * Does nothing unless checkFolderAccess returns 1; when createVideoFolder returns false, the
     * folder-exists message is shown and hiding does not start.
     */
    private void createFolder(String path,String videoFolder ){
        if (storageHelper.checkFolderAccess(new File(path), getApplicationContext()) == 1) {
            boolean isSuccess = HideFileOps.createVideoFolder(path,videoFolder,getApplicationContext());
            if (!isSuccess) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_create_folder_exist), Toast.LENGTH_LONG).show();
                return;
            }
            // On success the new folder becomes the hide target and hiding starts right away, with
            // the current selection.
            hideFolderTarget = HideFileOps.getVideoFolderPath(path ,videoFolder);
            hideSelectedFiles();
        }
    }

    /**
     * Guards against the single-volume path, where no chooser was ever built.
     */
    private void dismissVolumeDialog(){
        if(volumeDialog != null){
            volumeDialog.dismiss();
        }
    }
    private void hideSelectedFiles(){
        // Hiding also needs checkFolderAccess to return 1 for the target; the progress dialog is
        // shown before the service starts so the first reports have somewhere to go.
        if(storageHelper.checkFolderAccess(new File(hideFolderTarget), getApplicationContext()) == 1){
            showProcessDialog();
            Intent intent = new Intent(this, ExecuteService.class);
            intent.putExtra("HIDE_OR_UNHIDE", "HIDE");
            intent.putExtra("TYPE_FILE", FileType.typeVideo);
            // putStringArrayListExtra needs an ArrayList, so the selected paths and ids are cast;
            // the two lists are sent side by side.
            intent.putStringArrayListExtra("INTENT_FILES", (ArrayList) videoAdapter.getSelectedPaths());
            intent.putStringArrayListExtra("INTENT_FILES_ID", (ArrayList) videoAdapter.getSelectedIds());
            intent.putExtra("INTENT_TARGET_HIDE_FOLDER", hideFolderTarget);
            intent.putExtra("INTENT_RECEIVER", new HideResultReceiver(new Handler()));
            // Cleared just before the start, so a flag left over from an earlier background press
            // or onPause does not affect the new run.
            ExecuteService.cancelled = false;
            startService(intent);
        }
    }
    /**
     * Takes the text after the last separator, e.g. "/storage/emulated/0/Movies" gives "Movies"; a
     * path with no separator gives the whole string (index -1 + 1 = 0), and a trailing separator
     * gives an empty string.
     */
    private String getFolderName() {
        return folderPath.substring(folderPath.lastIndexOf(File.separator) + 1);
    }
    /**
     * One picker row per listed folder; the SD card icon is used when videoAdapter.sdCardIndexOf
     * finds the path (index 0 or more), otherwise the phone icon.
     */
    private void loadFolderItems(){
        folderItems = new ArrayList<>();
        for(FolderItem folder : dbFolders){
            FileItem item = new FileItem();
            item.setName(folder.getName());
            int index = videoAdapter.sdCardIndexOf(folder.getPath());
            if(index < 0){
                item.setIconRes(FileScanner.getFileIconRes("I_TYPE_PHONE"));
            }else{
                item.setIconRes(FileScanner.getFileIconRes("I_TYPE_SDCARD"));
            }

            item.setPath(folder.getPath());
            // Rows whose path equals the current target are shown checked.
            item.setSelected(folder.getPath().equals(hideFolderTarget));
            folderItems.add(item);
        }
    }
    /**
     * Rebuilds the rows from dbFolders, so a target change shows without listing the folders
     * again.
     */
    private void refreshFolderList(){
        loadFolderItems();
        folderAdapter.updateItems(folderItems);
    }

    /**
     * Grid columns: 2 by default and in portrait, 4 in landscape; the same value sets the
     * fast-scroll threshold, the ad spacing and the width of full-row items.
     */
    private int spanCount = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_file);
        Intent me = getIntent();
        // Source folder of the videos; getFolderName on the next line needs it to be non-null.
        folderPath = me.getStringExtra("INTENT_KEY_FOLDER_MODEL");
        String title = getFolderName() + " (" + getString(R.string.in_storage) + ")";
        setupToolbar(title);


        if (toolbar != null && (getSupportActionBar() != null)) {
            getSupportActionBar().setElevation(20.0f);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Any orientation other than landscape or portrait keeps the default of 2 columns.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 4;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 2;
        }

        // Must exist before sortFiles runs a few lines below, since the sort reads it.
        prefs = new AppPreferences(getApplicationContext());
        hideFolderTarget = me.getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET");
        storageHelper = new StorageAccessHelper(this);

        adManager = new RewardedAdController(this);

        recyclerView = findViewById(R.id.recycler);

        files = ActiveFileQueries.getVideosInFolder(getApplicationContext(), folderPath);
        sortFiles(files);
        // The adapter gets the already sorted list and the initial hide target.
        videoAdapter = new RecyclerChoiceViewVideoAdapter(files,this,hideFolderTarget);



        // Without this branch the scroller views are never connected to the list.
        if (shouldUseFastScroller()) {
            RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscroller);
            ImageView scrollHandle = findViewById(R.id.scroll_bar);
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setViewsToUseWithScrollBar(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_handle, scrollHandle);
        }
        videoAdapter.setSelectionListener(this);



        // The selection adapter reports through the wrapper, so selection changes pass through the
        // same object that manages the ad rows.
        wrappedAdapter = new ActionListener(this);
        wrappedAdapter.setAdMode(AdModeContainer.AdMode.BANNER);
        wrappedAdapter.setAdapter(videoAdapter);
        videoAdapter.setSelectionHandler(wrappedAdapter);
        // Non-premium users get up to 2 ad rows, premium users none.
        wrappedAdapter.setMaxAds(prefs.isPremium() ? 0 : 2);
        // The ad interval is spanCount times the larger of 5 and files / (2 * spanCount). Portrait
        // with 100 files gives 2 * max(5, 25) = 50; with 10 files it gives 2 * max(5, 2) = 10.
        wrappedAdapter.setAdInterval(spanCount * Math.max(5, files.size() / (2 * spanCount)));

        int firstAdPosition;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            firstAdPosition = spanCount;
        } else {
            firstAdPosition = 2 * spanCount;
        }
        // The first ad position is only applied when the list holds more items than the position.
        // Portrait (span 2) and landscape (span 4) both give an offset of 4, so 4 files or fewer
        // get 0.
        wrappedAdapter.setFirstAdPosition(files.size() > firstAdPosition ? firstAdPosition : 0);

        // Ordinary items take one column; rows the wrapper reports as view type 1 take all
        // spanCount columns, e.g. 4 in landscape.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 1 spans the whole row
                if (wrappedAdapter.getItemViewType(position) != 1) {
                    return 1;
                }
                return spanCount;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainApplication.logAction("lock video FloatingActionButton");
                // Folders are listed fresh on each tap, so folders made since the last tap appear.
                dbFolders = HideFileUtils.listVideoFolders(getApplicationContext());
                loadFolderItems();
                folderAdapter = new CheckableFileAdapter(folderItems, new CheckableFileAdapter.OnItemSelectListener() {
                    @Override
                    public void onItemSelect(final int position) {
                        // Picking a row moves the target and redraws the list so only matching
                        // rows stay checked.
                        hideFolderTarget = ((FileItem) folderItems.get(position)).getPath();
                        refreshFolderList();
                    }
                });
                new MaterialDialog.Builder(VideoActivity.this)
                        .title(R.string.select_folder)
                        .adapter(folderAdapter, new LinearLayoutManager(VideoActivity.this))
                        .positiveText(R.string.done)
                        .negativeText(R.string.create_folder).onNegative(new MaterialDialog.SingleButtonCallback() {
                            // Ignores the key and result it is given and always opens the
                            // create-folder dialog.
                            private void onAdFinished(String key, int result) {
                                VideoActivity.this.showCreateFolderDialog();
                            }

                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                                // With two or more existing folders the ad listener is set and
                                // tryShow is tried; if it returns false nothing more happens here.
                                // Otherwise, and whenever there are fewer than two folders, the
                                // dialog opens at once.
                                if (dbFolders.size() >= 2) {
                                    adManager.withListener((key, result) -> onAdFinished(key, result));
                                    if (!adManager.tryShow("watching_ad_create",VideoActivity.this.getString(R.string.watching_ad_create))) {
                                        return;
                                    }
                                }
                                VideoActivity.this.showCreateFolderDialog();
                            }
                        }).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Hides into whatever target is current, the one from the intent if
                        // nothing was picked.
                        hideSelectedFiles();
                    }
                }).show();
            }
        });
    }

    /**
     * Sorts the list in place from the saved order ("ASC" or "DES") and key (name without case,
     * last modified, or size); unknown values leave the order as it was.
     */
    public void sortFiles(List files){
        Comparator<ActiveFile > sortNameASC = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile file1, ActiveFile file2) {
                String name1 = file1.getTitle();
                String name2 = file2.getTitle();
                return String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
            }
        };
        Comparator<ActiveFile > sortDateASC = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile file1, ActiveFile file2) {
                Long date1 = file1.getLastModified();
                Long date2 = file2.getLastModified();
                return date1.compareTo(date2);
            }
        };
        Comparator<ActiveFile > sortSizeASC = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile file1, ActiveFile file2) {
                Long size1 = file1.getSize();
                Long size2 = file2.getSize();
                return size1.compareTo(size2);
            }
        };
        Comparator<ActiveFile > sortNameDESC = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile file1, ActiveFile file2) {

                String name1 = file1.getTitle();
                String name2 = file2.getTitle();
                // Descending orders swap the comparison arguments rather than negate the result.
                return String.CASE_INSENSITIVE_ORDER.compare(name2, name1);
            }
        };
        Comparator<ActiveFile > sortDateDESC = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile file1, ActiveFile file2) {
                Long date1 = file1.getLastModified();
                Long date2 = file2.getLastModified();
                return date2.compareTo(date1);
            }
        };
        Comparator<ActiveFile > sortSizeDESC = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile file1, ActiveFile file2) {
                Long size1 = file1.getSize();
                Long size2 = file2.getSize();
                return size2.compareTo(size1);
            }
        };
        // Collections.sort is stable, so items with equal keys keep their previous relative order.
        if(prefs.getOrderBy().equals("ASC")){
            if(prefs.getSortBy().equals("SORT_NAME"))
                Collections.sort(files, sortNameASC);
            else if(prefs.getSortBy().equals("SORT_DATE"))
                Collections.sort(files, sortDateASC);
            else if(prefs.getSortBy().equals("SORT_SIZE"))
                Collections.sort(files, sortSizeASC);
        }else if(prefs.getOrderBy().equals("DES")){
            if(prefs.getSortBy().equals("SORT_NAME"))
                Collections.sort(files, sortNameDESC);
            else if(prefs.getSortBy().equals("SORT_DATE"))
                Collections.sort(files, sortDateDESC);
            else if(prefs.getSortBy().equals("SORT_SIZE"))
                Collections.sort(files, sortSizeDESC);

        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.hide_file_menu, menu);
        // Kept so updateSortMenu can update the check marks after later changes.
        this.menu = menu;

        updateSortMenu();

        return super.onCreateOptionsMenu(menu);
    }

    private void updateSortMenu() {
        // Before the menu is inflated this does nothing; values outside the known strings leave
        // the check marks as they are.
        if (menu != null) {
            switch (prefs.getOrderBy()) {
                case "ASC":
                    menu.findItem(R.id.ascending).setChecked(true);
                    menu.findItem(R.id.descending).setChecked(false);
                    break;
                case "DES":
                    menu.findItem(R.id.descending).setChecked(true);
                    menu.findItem(R.id.ascending).setChecked(false);
                    break;
            }

            switch (prefs.getSortBy()) {
                case "SORT_NAME":
                    menu.findItem(R.id.name).setChecked(true);
                    break;
                case "SORT_DATE":
                    menu.findItem(R.id.date).setChecked(true);
                    break;
                case "SORT_SIZE":
                    menu.findItem(R.id.size).setChecked(true);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort item saves its choice, updates the check marks, re-sorts the same list and
        // pushes it to the adapter; home goes back, and unknown items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.name:
                prefs.setSortBy("SORT_NAME");
                updateSortMenu();
                sortFiles(files);
                videoAdapter.updateItems(files);
                break;
            case R.id.date:
                prefs.setSortBy("SORT_DATE");
                updateSortMenu();
                sortFiles(files);
                videoAdapter.updateItems(files);
                break;
            case R.id.size:
                prefs.setSortBy("SORT_SIZE");
                updateSortMenu();
                sortFiles(files);
                videoAdapter.updateItems(files);
                break;
            case R.id.ascending:
                prefs.setOrderBy("ASC");
                updateSortMenu();
                sortFiles(files);
                videoAdapter.updateItems(files);
                break;
            case R.id.descending:
                prefs.setOrderBy("DES");
                updateSortMenu();
                sortFiles(files);
                videoAdapter.updateItems(files);
                break;

            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving or backgrounding the screen raises the shared flag, the same one the background
        // button sets.
        ExecuteService.cancelled = true;
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad wrapper and stops the ad controller, each only if onCreate got far
        // enough to create it.
        if (wrappedAdapter != null) {
            wrappedAdapter.release();
        }

        if (adManager != null) {
            adManager.onCancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 3 with RESULT_OK is handed to storageHelper; other results stop at the
        // superclass.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            storageHelper.handleTreeResult(intent);
        }
    }
}
