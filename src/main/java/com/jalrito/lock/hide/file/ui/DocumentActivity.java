/*
 * Shows the document files of one folder, named by an intent extra, in a grid and lets the user
 * pick some and hide them into a chosen hidden folder. onCreate loads and sorts the list, then
 * wraps the selection adapter in an ActionListener that mixes ads into the grid. The floating
 * button opens a folder picker: Done calls hideFiles, and "create folder" can first require a
 * rewarded ad, then goes through showCreateFolderDialog and createFolder into hideFiles. hideFiles
 * starts ExecuteService with a ProgressReceiver that updates the progress dialog and, when the
 * work ends, reloads the list and shows a results dialog. hideFolderTarget and the static
 * ExecuteService.cancelled flag are shared along this path.
 */
package com.jalrito.lock.hide.file.ui;

import ads.AdModeContainer;
import ads.RewardedAdController;
import app.hidefile.ActiveFileQueries;
import app.hidefile.FileScanner;
import app.hidefile.FileType;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;
import app.hidefile.ResultPresenter;
import app.media.MediaUtils;
import app.media.StorageAccessHelper;
import app.media.StorageVolumes;
import app.ui.adapters.CheckableFileAdapter;
import app.ui.adapters.FileItem;
import app.ui.adapters.SelectFileAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.lock.hide.file.backend.service.FileResult;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.ui.view.RecyclerChoiceViewDocumentAdapter;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;
import com.jalrito.utilscommon.view.RecyclerViewFastScroller;

import log.Logger;

import model.FolderItem;

import adapter.ActionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DocumentActivity extends BaseActivity implements RecyclerChoiceViewDocumentAdapter.SelectionListener {
    private StorageAccessHelper storageHelper;
    /**
     * volumeDialog is only built when two or more storage volumes exist. progressDialog first
     * holds the progress dialog and is later replaced by the results dialog.
     */
    private MaterialDialog volumeDialog, progressDialog;
    private RecyclerView recyclerView;
    /**
     * fileList holds ActiveFile rows from ActiveFileQueries and is sorted in place. documentList
     * holds FolderItem entries from listDocumentFolders and is reloaded on each tap of the
     * floating button.
     */
    private List fileList, documentList;
    private RecyclerChoiceViewDocumentAdapter adapter;
    private CheckableFileAdapter folderAdapter;
    /**
     * Rebuilt from documentList, so index i here is row i of folderAdapter and the picker callback
     * relies on that.
     */
    private ArrayList<FileItem> itemList;
    /**
     * folderPath is the source folder from the intent. hideFolderTarget starts from an intent
     * extra and is replaced by the picker or by a newly created folder.
     */
    private String folderPath, hideFolderTarget;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateSortMenu checks it first.
     */
    private Menu optionsMenu;
    private ActionListener adAdapter;
    private RewardedAdController adManager;
    private FloatingActionButton fab;
    // Grid column count; set from the screen orientation in onCreate
    private int spanCount = 2;

    /**
     * Returns true when the list is large enough that a fast-scroller would be useful.
     * Threshold is 8 rows of the grid.
     */
    private boolean isLargeList() {
        // Example: in portrait spanCount is 4, so the fast scroller is set up only for more than
        // 32 files.
        return fileList.size() > spanCount * 8;
    }

    /**
     * Handed to ExecuteService inside the intent. hideFiles builds it with a Handler on the
     * calling UI thread, so these callbacks can touch the dialogs and the adapter.
     */
    private class ProgressReceiver extends ResultReceiver {
        public ProgressReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(final int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Code 1230 is a byte-progress update. Both lengths pass through MediaUtils.bytesToMb
            // so they fit the "MB / MB" number format set in showProgressDialog.
            if (resultCode == 1230) {
                // The dialog may never have been shown or may already be dismissed, so every
                // update is guarded.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setContent( resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle( (resultData.getString("INTENT_RESULT_TITLE")));
                    progressDialog.setMaxProgress( MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_LENGTH_FILE")) );
                    progressDialog.setProgress( MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_CURRENT_FILE")) );
                }

            } else if (resultCode == 1231) {
                // Code 1231 carries only a title and a message, with no progress values.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle( resultData.getString("INTENT_RESULT_TITLE") );

                }
                // The message is logged even when no dialog is showing.
                Logger.info("INTENT_RESULT_MESSAGE" + resultData.getString("INTENT_RESULT_MESSAGE"));
            } else if (resultCode == 1232) {
                //create list
                fileList = ActiveFileQueries.getDocumentsInFolder(getApplicationContext(), folderPath);
                // The list is queried again after the work ends, then sorted so it follows the
                // saved sort preferences. finishActionMode clears the selection before the new
                // rows are pushed.
                sortFiles(fileList);
                adapter.finishActionMode();
                adapter.setFiles(fileList);
                // A failure while dismissing is only logged, so the results dialog is still built
                // below.
                try {
                    if ( progressDialog !=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (final Exception ex){
                    Log.e(toString(), "ERROR_NORMAL: "+ex.getMessage());
                }
                // The click handler treats row i of the result list as results.get(i), so the rows
                // must be added in the same order as this list.
                final List results = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                // This local named adapter hides the field of the same name. Inside this block,
                // adapter means the result list adapter, not the document adapter used above.
                final MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter( new MaterialSimpleListAdapter.Callback() {
                    @Override
                    public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                        FileResult fileResult = (FileResult) results.get(index);
                        if (!fileResult.isSuccess()) {
                            Toast.makeText(DocumentActivity.this, fileResult.getMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(DocumentActivity.this, getString(R.string.success), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Fills the list adapter from the results before the dialog that displays it is
                // built.
                ResultPresenter.present( DocumentActivity.this, adapter, results );
                try {
                    // progressDialog now refers to the results dialog, so any later receiver call
                    // updates this dialog instead.
                    progressDialog = new MaterialDialog.Builder(DocumentActivity.this)
                            .positiveText( R.string.done)
                            .negativeText( R.string.hide_more_document)
                            .title( (resultData.getString("INTENT_RESULT_TITLE")))
                            .adapter( adapter, new LinearLayoutManager(DocumentActivity.this))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Logger.info("done");
                                    // CLEAR_TOP brings back an existing HideDocumentActivity on
                                    // the back stack and drops the activities above it. The target
                                    // folder is passed so that screen opens on it.
                                    Intent intent = new Intent(DocumentActivity.this, HideDocumentActivity.class);
                                    intent.putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", hideFolderTarget);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);

                                }
                            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Only logs, which leaves the user on this screen to select
                                    // more documents.
                                    Logger.info("hide_more_document");
                                }
                            }).show();
                    // Not cancelable, so the user must pick one of the two buttons.
                    progressDialog.setCancelable(false);
                }catch ( Exception ex){
                    Toast.makeText(DocumentActivity.this, getString(R.string.success), Toast.LENGTH_LONG).show();
                    Logger.error("ERROR "+ex.getMessage());
                    MainApplication.logError("DocumentActivity : dialog.show()");
                }

            }


        }
    }


    /**
     * Display the progress dialog shown while files are being hidden
     */
    private void showProgressDialog() {
        // The dialog starts determinate with a maximum of 1000000 and min/max numbers shown. The
        // first 1230 update replaces both values with MB figures.
        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.process_document)
                .content( R.string.please_wait)
                .contentGravity( GravityEnum.CENTER)
                .progress(false, 1000000, true)
                .positiveText( R.string.run_in_background)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // "Run in background" sets the shared static flag. onPause sets the same
                        // flag, and hideFiles clears it before each run.
                        ExecuteService.cancelled = true;
                    }
                }).show();
        progressDialog.setCancelable(false);
        // The two placeholders receive the current and the maximum progress, which are both in MB
        // here.
        progressDialog.setProgressNumberFormat("%1d MB / %2d MB");
    }

    /**
     * Display create folder and get user input
     */
    private void showCreateFolderDialog() {
        //creat new folder
        new MaterialDialog.Builder(this).title( R.string.create_folder)
                .inputRangeRes(1, 50, R.color.error_color)
                .input(null, null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, final CharSequence input) {
                        // inputRangeRes keeps the name between 1 and 50 characters, with the error
                        // colour shown outside that range.
                        final String name = (input.toString());
                        final List<FileItem> items=new ArrayList<>();

                        // One FileItem per storage volume. Its path is the volume root plus
                        // HideFileUtils.hiddenFolderPath, and internal volumes get the phone icon
                        // while others get the SD card icon.
                        List<StorageVolumes.VolumeInfo> volumes = StorageVolumes.getVolumes(getApplicationContext());
                        for (StorageVolumes.VolumeInfo volume : volumes) {
                            FileItem fileItem=new FileItem();
                            fileItem.setName(volume.describe(getApplicationContext()));
                            fileItem.setIconRes( (volume.internal)?FileScanner.getFileIconRes("I_TYPE_PHONE"):FileScanner.getFileIconRes("I_TYPE_SDCARD") );
                            fileItem.setPath(volume.path + File.separator + HideFileUtils.hiddenFolderPath);
                            items.add(fileItem);
                        }

                        // Two or more volumes open a chooser, one volume is used directly, and
                        // none throws an Error from inside the input callback.
                        if (items.size()>=2){
                            dialog.dismiss();
                            volumeDialog = new MaterialDialog.Builder(DocumentActivity.this)
                                    .cancelable(false)
                                    .title(getString(R.string.create_folder_in, name))
                                    .adapter( new SelectFileAdapter(items, new SelectFileAdapter.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(int position) {
                                            Logger.info("selection"+items.get(position).getPath());

                                            // The folder is created first and the chooser closes
                                            // afterwards, whether or not creation succeeded.
                                            createFolder(items.get(position).getPath(), name);

                                            dismissVolumeDialog();
                                        }
                                    }) , new LinearLayoutManager(DocumentActivity.this))
                                    .show();
                        } else if(items.size()==1){
                            createFolder(items.get(0).getPath(), name);
                        }else{
                           throw  new Error("Storage not exist");
                        }
                    }
                }).show();
    }

    private void createFolder(final String docFolderPath, String name ){
        // Nothing happens unless checkFolderAccess returns 1. Storage tree grants that arrive
        // through onActivityResult with request code 3 go to storageHelper.
        if ( storageHelper.checkFolderAccess(new File(docFolderPath),getApplicationContext()) == 1 ) {
            if ( HideFileOps.createDocumentFolder(docFolderPath,name,getApplicationContext())) {
                // On success the new folder becomes the target and hiding starts at once, with no
                // further confirmation. A false result shows the "folder exists" message instead.
                hideFolderTarget = HideFileOps.getDocumentFolderPath(docFolderPath,name);
                hideFiles();
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_create_folder_exist), Toast.LENGTH_LONG).show();
            }
        }

    }

    private void dismissVolumeDialog(){
        // Null check because volumeDialog only exists after a multi-volume choice.
        if ( volumeDialog!=null ) {
            volumeDialog.dismiss();
        }
    }

    private void hideFiles() {

        // Requires hideFolderTarget to be non-null, since new File(null) throws
        // NullPointerException. The access check must return 1, the same rule as createFolder.
        if ( storageHelper.checkFolderAccess(new File(hideFolderTarget),getApplicationContext()) == 1) {
            showProgressDialog();
            //call to service to hide files
            Intent intent = new Intent(DocumentActivity.this, ExecuteService.class);
            intent.putExtra("HIDE_OR_UNHIDE", "HIDE");
            intent.putExtra("TYPE_FILE", FileType.typeDocument);
            // The casts require the adapter to return ArrayList instances, otherwise they throw
            // ClassCastException.
            intent.putStringArrayListExtra("INTENT_FILES", (ArrayList<String>) adapter.getSelectedPaths());
            intent.putStringArrayListExtra("INTENT_FILES_ID", (ArrayList<String>) adapter.getSelectedIds());
            intent.putExtra("INTENT_TARGET_HIDE_FOLDER", hideFolderTarget);
            // The Handler binds to the looper of the calling thread, which is the UI thread for
            // every caller in this class.
            intent.putExtra("INTENT_RECEIVER", new ProgressReceiver(new Handler()));

            //hide document files
            ExecuteService.cancelled = false;
            // The flag is cleared just before startService, so a pause or a "run in background"
            // tap from an earlier run does not stay set for this one.
            startService(intent);
        }
    }

    private String getFolderName(){
        // Example: "/storage/emulated/0/Docs" gives "Docs". Without a separator, lastIndexOf
        // returns -1 and the whole string is kept.
        return folderPath.substring(folderPath.lastIndexOf(File.separator)+1);
    }

    private void buildItemList(){
        itemList=new ArrayList<>();
        for (FolderItem f:(List<FolderItem>) documentList){
            FileItem fileItem=new FileItem();
            fileItem.setName( f.getName() );
            // The icon depends only on whether sdCardIndexOf finds the path (index 0 or above)
            // or not (negative).
            fileItem.setIconRes( (adapter.sdCardIndexOf( f.getPath() )<0)?FileScanner.getFileIconRes("I_TYPE_PHONE"):FileScanner.getFileIconRes("I_TYPE_SDCARD") );
            fileItem.setPath( f.getPath() );
            // Exact string match, so a path that differs from the target only by a trailing
            // separator is not marked as selected.
            fileItem.setSelected( f.getPath().equals(hideFolderTarget));
            itemList.add(fileItem);
        }
    }

    /**
     * Called after a picker selection so the check mark moves to the new target.
     */
    private void refreshAdapter(){
        buildItemList();
        folderAdapter.updateItems(itemList);
    }

    private void updateSortMenu(){
        // Only the saved order and the saved sort key are checked. Sort items are never unchecked
        // here, and unknown preference values change nothing.
        if ( optionsMenu!=null ) {
            MenuItem asc = optionsMenu.findItem(R.id.ascending);
            MenuItem desc = optionsMenu.findItem(R.id.descending);
            MenuItem name = optionsMenu.findItem(R.id.name);
            MenuItem date = optionsMenu.findItem(R.id.date);
            MenuItem size = optionsMenu.findItem(R.id.size);

            switch (prefs.getOrderBy()) {
                case "ASC":
                    asc.setChecked(true);
                    desc.setChecked(false);
                    break;
                case "DES":
                    desc.setChecked(true);
                    asc.setChecked(false);
                    break;
            }

            switch (prefs.getSortBy()) {
                case "SORT_NAME":
                    name.setChecked(true);
                    break;
                case "SORT_DATE":
                    date.setChecked(true);
                    break;
                case "SORT_SIZE":
                    size.setChecked(true);
                    break;
            }
        }
    }

    /**
     * Sorts the given list in place and returns nothing. Descending comparators swap their
     * arguments. Example titles "b", "A", "c" give A, b, c ascending and c, b, A descending. Dates
     * and sizes must be non-null for compareTo. Any unknown order or key leaves the list
     * untouched.
     */
    public void sortFiles(List files) {
        Comparator<ActiveFile> asc_name = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile lhs, ActiveFile rhs) {
                final String lName = lhs.getTitle();
                final String rName = rhs.getTitle();
                return String.CASE_INSENSITIVE_ORDER.compare(lName, rName);
            }
        };
        Comparator<ActiveFile> asc_date = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile lhs, ActiveFile rhs) {
                return lhs.getLastModified().compareTo(rhs.getLastModified());
            }
        };
        Comparator<ActiveFile> asc_size = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile lhs, ActiveFile rhs) {
                return lhs.getSize().compareTo(rhs.getSize());
            }
        };

        Comparator<ActiveFile> desc_name = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile lhs, ActiveFile rhs) {
                final String lName = rhs.getTitle();
                final String rName = lhs.getTitle();
                return String.CASE_INSENSITIVE_ORDER.compare(lName, rName);
            }
        };
        Comparator<ActiveFile> desc_date = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile lhs, ActiveFile rhs) {
                return rhs.getLastModified().compareTo(lhs.getLastModified());
            }
        };
        Comparator<ActiveFile> desc_size = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile lhs, ActiveFile rhs) {
                return rhs.getSize().compareTo(lhs.getSize());
            }
        };

        // Collections.sort is stable, so entries with equal keys keep their previous relative
        // order.
        if (prefs.getOrderBy().equals("ASC")) {
            if (prefs.getSortBy().equals("SORT_NAME")) {
                Collections.sort(files, asc_name);
            } else if (prefs.getSortBy().equals("SORT_DATE")) {
                Collections.sort(files, asc_date);
            } else if (prefs.getSortBy().equals("SORT_SIZE")) {
                Collections.sort(files, asc_size);
            }
        } else if (prefs.getOrderBy().equals("DES")) {
            if (prefs.getSortBy().equals("SORT_NAME")) {
                Collections.sort(files, desc_name);
            } else if (prefs.getSortBy().equals("SORT_DATE")) {
                Collections.sort(files, desc_date);
            } else if (prefs.getSortBy().equals("SORT_SIZE")) {
                Collections.sort(files, desc_size);
            }
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 3 is the storage tree result. Only RESULT_OK is forwarded to storageHelper,
        // and cancellation is ignored.
        if ( requestCode == 3 ) {
            if ( resultCode == Activity.RESULT_OK ) {
                storageHelper.handleTreeResult(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_file);

        // Source folder for the toolbar title and for every document query.
        folderPath = getIntent().getStringExtra("INTENT_KEY_FOLDER_MODEL");
        setupToolbar(getFolderName()+" ("+getString(R.string.in_storage)+")");

        if (toolbar!=null && getSupportActionBar()!=null) { //update toolbar
            getSupportActionBar().setElevation(20f);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //responsive column count
        final int orientation = getResources().getConfiguration().orientation;
        // Orientations other than landscape or portrait keep the default of 2 columns.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 6;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 4;
        }

        // Must be assigned before sortFiles below, which reads the sort order and key from prefs.
        prefs = new AppPreferences(getApplicationContext());
        hideFolderTarget = getIntent().getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET");
        storageHelper = new StorageAccessHelper(this);
        adManager =  new RewardedAdController(this);
        recyclerView = findViewById( R.id.recycler);

        fileList = ActiveFileQueries.getDocumentsInFolder(getApplicationContext(), folderPath);
        sortFiles(fileList);
        adapter = new RecyclerChoiceViewDocumentAdapter(fileList, DocumentActivity.this, hideFolderTarget );
        adapter.setSelectionListener(DocumentActivity.this);

        //Fast scroller — only wired up when the list is large
        if (isLargeList()) {
            // These views are only wired up for large lists, per isLargeList.
            RecyclerViewFastScroller fastScroller =
                    findViewById(R.id.fastscroller);
            final ImageView scrollBar =
                    findViewById(R.id.scroll_bar);
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setViewsToUseWithScrollBar(
                    R.layout.recycler_view_fast_scroller__fast_scroller,
                    R.id.fastscroller_handle,
                    scrollBar
            );
        }

        // The ActionListener wraps the document adapter and is what the RecyclerView shows. The
        // document adapter reports back to it through setCallback.
        adAdapter =new ActionListener(this);
        adAdapter.setAdMode(AdModeContainer.AdMode.BANNER);
        adAdapter.setWrappedAdapter(adapter);

        adapter.setCallback(adAdapter);

        // Premium users get no ads, everyone else at most 2.
        adAdapter.setMaxAds(prefs.isPremium()?0 : 2);
        // Example in portrait with 100 files: 100 / 8 = 12, max(5, 12) = 12, so the interval is
        // 48. With 20 files it is 5 * 4 = 20. The interval is always a multiple of spanCount, so
        // ads fall on row boundaries.
        adAdapter.setAdInterval(spanCount * Math.max(5, fileList.size() / (spanCount * 2)));

        // Position of the first ad: one row in landscape, two rows otherwise
        int bannerFirst;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bannerFirst = spanCount;
        } else {
            bannerFirst = spanCount * 2;
        }
        // Example in portrait: bannerFirst is 8, so 10 files put the first ad at 8 and 6 files put
        // it at 0.
        adAdapter.setFirstAdPosition(fileList.size() > bannerFirst ? bannerFirst : 0);

        // Use grid layout with responsive span count
        final GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 1 span the full width; all others span 1 column
                int itemType = adAdapter.getItemViewType(position);
                // Example with spanCount 4: an ad row (type 1) spans 4 columns and each document
                // spans 1.
                return (itemType != 1) ? 1 : spanCount;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adAdapter);

        fab = findViewById( R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.logAction("lock document FloatingActionButton");

                //get list documents storage
                documentList = HideFileUtils.listDocumentFolders(getApplicationContext());
                // Rebuilt right after the folders are reloaded, so the picker marks the current
                // target.
                buildItemList();
                folderAdapter = new CheckableFileAdapter(itemList, new CheckableFileAdapter.OnItemSelectListener() {
                    @Override
                    public void onItemSelect(int position) {
                        // The tapped folder becomes the target, and the list is rebuilt so only
                        // that row shows as selected.
                        hideFolderTarget = itemList.get(position).getPath();
                        refreshAdapter();
                    }
                });
                new MaterialDialog.Builder(DocumentActivity.this).title( R.string.select_folder)
                        .adapter(folderAdapter, new LinearLayoutManager(DocumentActivity.this))
                        .positiveText( R.string.done)
                        .negativeText( R.string.create_folder)
                        .onNegative( new MaterialDialog.SingleButtonCallback() {
                            /**
                             * Called by the ad controller once the reward is granted; proceeds to create the folder.
                             */
                            private void onRewardGranted(String adtype, int rewardamount) {
                                // Runs when the rewarded-ad listener reports a reward and opens
                                // the same name dialog as the direct path.
                                showCreateFolderDialog();
                            }

                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                // With two or more existing folders an ad is required. If tryShow
                                // returns false, the method stops here and the dialog is left to
                                // the reward listener. If it returns true, the method carries on
                                // to the dialog directly.
                                if (documentList.size() >= 2) {
                                    adManager.withListener((adtype, rewardamount) -> onRewardGranted(adtype, rewardamount));
                                    if (!adManager.tryShow("watching_ad_create", getString(R.string.watching_ad_create))) {
                                        return;
                                    }
                                }
                                showCreateFolderDialog();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Hides the selected documents into whichever folder was last
                                // picked or passed in.
                                hideFiles();
                            }
                        })
                        .show();
            }
        });

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hide_file_menu, menu);
        // Kept so later sort changes can update the checked menu items.
        optionsMenu = menu;

        updateSortMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad wrapper and cancels any pending rewarded ad when the activity goes away.
        if (adAdapter != null) {
            adAdapter.destroy();
        }
        if (adManager != null) adManager.onCancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.date:
                // Each sort option saves the preference, updates the menu checks, re-sorts
                // fileList in place and pushes it to the adapter.
                prefs.setSortBy("SORT_DATE");
                updateSortMenu();
                sortFiles(fileList);
                adapter.setFiles(fileList);
                return true;
            case R.id.ascending:
                prefs.setOrderBy("ASC");
                updateSortMenu();
                sortFiles(fileList);
                adapter.setFiles(fileList);
                return true;
            case R.id.descending:
                prefs.setOrderBy("DES");
                updateSortMenu();
                sortFiles(fileList);
                adapter.setFiles(fileList);
                return true;
            case R.id.name:
                prefs.setSortBy("SORT_NAME");
                updateSortMenu();
                sortFiles(fileList);
                adapter.setFiles(fileList);
                return true;
            case R.id.size:
                prefs.setSortBy("SORT_SIZE");
                updateSortMenu();
                sortFiles(fileList);
                adapter.setFiles(fileList);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, including rotation or leaving the app, sets the shared cancel flag.
        ExecuteService.cancelled = true;
    }

    @Override
    protected void onResume() {
        // Nothing is reset here. Only hideFiles clears the cancel flag.
        super.onResume();
    }
}
