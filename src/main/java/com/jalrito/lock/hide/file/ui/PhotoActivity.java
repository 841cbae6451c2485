/*
 * Lists the photos of one folder in a grid with ad rows mixed in, lets the user select photos and
 * choose or create a hidden destination folder, then runs ExecuteService to hide them. onCreate
 * loads the folder's files through ActiveFileQueries, sorts them by the saved preferences and
 * wraps the photo adapter in an ActionListener that supplies the ad rows. The floating button
 * opens a folder picker whose buttons either start the hide service or lead to folder creation, in
 * some cases behind a rewarded ad. ResultHandler gets the service's progress on the main thread
 * and, when the service finishes, reloads the list and shows a dialog with one row per file.
 * hideFolderTarget is the destination shared by these paths, and the static
 * ExecuteService.cancelled flag is cleared before each run and set again on pause or by the
 * progress dialog's button.
 */
package com.jalrito.lock.hide.file.ui;

import ads.AdModeContainer;
import ads.RewardedAdController;

import adapter.ActionListener;

import app.hidefile.ActiveFileQueries;
import app.hidefile.FileScanner;
import app.hidefile.FileType;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;
import app.hidefile.ResultPresenter;

import media.CommonUtils;
import app.media.StorageAccessHelper;
import app.media.StorageVolumes;

import com.jalrito.lock.hide.file.backend.service.FileResult;
import app.ui.adapters.CheckableFileAdapter;
import app.ui.adapters.FileItem;
import app.ui.adapters.SelectFileAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;

import log.Logger;
import model.FolderItem;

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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.ui.view.RecyclerChoiceViewPhotoAdapter;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;
import com.jalrito.utilscommon.view.RecyclerViewFastScroller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotoActivity extends BaseActivity implements RecyclerChoiceViewPhotoAdapter.SelectionChangeListener {

    /**
     * Source folder path taken from the launching intent; it gives the toolbar title and is read
     * again to reload the list after a run.
     */
    private String folderPath;
    private RecyclerView recyclerView;
    /**
     * Holds the ActiveFile items for folderPath; it is sorted in place and replaced by a fresh
     * query when the service finishes.
     */
    private List files;
    private RecyclerChoiceViewPhotoAdapter adapter;
    /**
     * First holds the progress dialog and is then reassigned to the results dialog, so every check
     * on it goes through null and isShowing tests.
     */
    private MaterialDialog processDialog;
    private FloatingActionButton fabButton;
    private List<FolderItem> hiddenFolders;
    private MaterialDialog volumeDialog;
    private CheckableFileAdapter folderAdapter;
    private ArrayList<FileItem> folderItems;
    private RewardedAdController adManager;
    private ActionListener adAdapter;
    /**
     * Destination of the hide run; it comes from the intent and is then changed by the folder
     * picker or by createFolder.
     */
    private String hideFolderTarget;
    private Menu optionsMenu;
    private StorageAccessHelper storageHelper;
    /**
     * Starts at 2, and onCreate sets it to 5 in landscape or 3 in portrait; any other orientation
     * keeps 2.
     */
    private int columnCount = 2;

    /**
     * True when the list is longer than eight rows; with 3 columns that means more than 24 files.
     */
    private boolean needsFastScroller() {
        return files.size() > this.columnCount * 8;
    }

    /**
     * Builds the progress dialog, whose number format shows megabytes; ResultHandler later
     * replaces its maximum and progress with real sizes for each file.
     */
    private void showProcessDialog() {
        processDialog = new MaterialDialog.Builder(this)
                .title(R.string.process_photo)
                .content(R.string.please_wait)
                .contentGravity(GravityEnum.CENTER)
                .progress(false, 1000000, true)
                .positiveText(R.string.run_in_background)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        // Sets the static flag that ExecuteService reads; onPause writes the same
                        // flag and startHideService clears it before each run.
                        ExecuteService.cancelled = true;
                    }
                })
                .show();

        // The dialog can't be dismissed by a back press or an outside tap, so it stays up until
        // ResultHandler dismisses it or its button is pressed.
        processDialog.setCancelable(false);
        processDialog.setProgressNumberFormat("%1d MB / %2d MB");
    }

    /**
     * Asks for a name of 1 to 50 characters, then offers one entry per storage volume, each with
     * the path of the volume's hidden-folder directory.
     */
    private void showCreateFolderDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.create_folder)
                .inputRangeRes(1, 50, R.color.error_color)
                .input(null, null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        final String name = input.toString();
                        final List<FileItem> items = new ArrayList<>();
                        // Each volume gets the phone icon if it is internal and the SD card icon
                        // if not, so the user can tell the entries apart.
                        for (StorageVolumes.VolumeInfo v : StorageVolumes.getVolumes(getApplicationContext())) {

                            FileItem fileItem = new FileItem();
                            fileItem.setName(v.describe(getApplicationContext()));
                            fileItem.setIconRes(v.internal ? FileScanner.getFileIconRes("I_TYPE_PHONE")
                                    : FileScanner.getFileIconRes("I_TYPE_SDCARD"));
                            fileItem.setPath(v.path + File.separator + HideFileUtils.hiddenFolderPath);
                            items.add(fileItem);
                        }
                        // Two or more volumes open a second dialog to pick one; exactly one volume
                        // creates the folder at once; zero volumes throw an Error out of the input
                        // callback.
                        if (items.size() >= 2) {
                            dialog.dismiss();
                            volumeDialog = new MaterialDialog.Builder(PhotoActivity.this)
                                    .cancelable(false)
                                    .title(getString(R.string.create_folder_in, name))
                                    .adapter(new SelectFileAdapter(items, new SelectFileAdapter.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(int position) {
                                            Logger.info("selection" + items.get(position).getPath());
                                            createFolder(items.get(position).getPath(), name);
                                            dismissVolumeDialog();
                                        }
                                    }), new LinearLayoutManager(PhotoActivity.this))
                                    .show();
                        } else if (items.size() == 1) {
                            createFolder(items.get(0).getPath(), name);
                        } else {
                            throw new Error("Storage not exist");
                        }
                    }
                })
                .show();
    }

    /**
     * Works only when checkFolderAccess returns 1; any other result leaves nothing done here. If
     * createPhotoFolder returns false, a toast shows the folder-exists message. On success the new
     * folder becomes the target and hiding begins at once with the current selection.
     */
    private void createFolder(String path, String name) {
        final int access = storageHelper.checkFolderAccess(new File(path), getApplicationContext());
        if (access == 1) {
            final boolean success = HideFileOps.createPhotoFolder(path, name, getApplicationContext());
            if (!success) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_create_folder_exist), Toast.LENGTH_LONG).show();
            } else {
                hideFolderTarget = HideFileOps.getPhotoFolderPath(path, name);
                startHideService();
            }
        }
    }

    /**
     * The volume dialog exists only when two or more volumes were offered, hence the null check.
     */
    private void dismissVolumeDialog() {
        if (volumeDialog != null)
            volumeDialog.dismiss();
    }

    /**
     * Checks access again, this time on the target folder itself, because the target may come from
     * the picker and not from createFolder.
     */
    private void startHideService() {
        int access = storageHelper.checkFolderAccess(new File(hideFolderTarget), getApplicationContext());
        if (access == 1) {
            showProcessDialog();

            Intent service = new Intent(PhotoActivity.this, ExecuteService.class);
            service.putExtra("HIDE_OR_UNHIDE", "HIDE");
            service.putExtra("TYPE_FILE", FileType.typePhoto);
            // The selected paths and their ids go as two parallel string lists, followed by the
            // target folder and the receiver that reports progress.
            service.putStringArrayListExtra("INTENT_FILES", (ArrayList<String>) adapter.getSelectedPaths());
            service.putStringArrayListExtra("INTENT_FILES_ID", (ArrayList<String>) adapter.getSelectedIds());
            service.putExtra("INTENT_TARGET_HIDE_FOLDER", hideFolderTarget);
            // The Handler is created on the main thread here, so onReceiveResult runs there and
            // may touch the dialogs and the adapter.
            service.putExtra("INTENT_RECEIVER", new ResultHandler(new Handler()));
            // Clearing the flag just before startService keeps an earlier pause or background
            // press from stopping this new run.
            ExecuteService.cancelled = false;
            startService(service);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 3 with RESULT_OK is passed on to storageHelper; other codes and
        // cancelled results are ignored.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                storageHelper.handleTreeResult(intent);
            }
        }
    }

    /**
     * folderPath must not be null; a path with no separator gives lastIndexOf -1, so the whole
     * string is returned.
     */
    private String getFolderName() {
        // mnt/sdcard/aaa/bbb -> bbb
        return folderPath.substring(folderPath.lastIndexOf(File.separator) + 1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_file);

        folderPath = getIntent().getStringExtra("INTENT_KEY_FOLDER_MODEL");


        setupToolbar(getFolderName() + " (" + getString(R.string.in_storage) + ")");

        if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setElevation(20.0F);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Column count is set before the list and ad settings below, because both the fast
        // scroller test and the ad spacing use it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 5;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnCount = 3;
        }

        prefs = new AppPreferences(getApplicationContext());
        hideFolderTarget = getIntent().getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET");
        storageHelper = new StorageAccessHelper(this);
        adManager = new RewardedAdController(this);
        recyclerView = findViewById(R.id.recycler);
        // The files are loaded and sorted before the adapter is built, so the first display
        // already follows the saved order.
        files = ActiveFileQueries.getPhotosInFolder(getApplicationContext(), folderPath);
        sortFiles(files);

        adapter = new RecyclerChoiceViewPhotoAdapter(files, this, hideFolderTarget);
        adapter.setSelectionListener(this);

        // The fast scroller is wired up only for long lists; shorter lists leave it unattached.
        if (needsFastScroller()) {
            RecyclerViewFastScroller fastscroller = findViewById(R.id.fastscroller);
            ImageView bar = findViewById(R.id.scroll_bar);
            fastscroller.setRecyclerView(recyclerView);
            fastscroller.setViewsToUseWithScrollBar(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_handle, bar);
        }

        // ActionListener wraps the photo adapter and is the adapter the RecyclerView actually
        // uses; the photo adapter reports selection changes back to it.
        adAdapter = new ActionListener(this);
        adAdapter.setAdMode(AdModeContainer.AdMode.BANNER);
        adAdapter.setAdapter(adapter);
        adapter.setSelectionHandler(adAdapter);
        // Ad mode depends on the premium state
        adAdapter.setMaxAds(!prefs.isPremium() ? 2 : 0);
        // Spacing is columnCount times the larger of 5 and files / (2 * columnCount). With 3
        // columns and 60 files: 60 / 6 = 10, so an ad every 30 items; with 12 files: 12 / 6 = 2,
        // so max gives 5 and the spacing is 15.
        adAdapter.setAdInterval(columnCount * Math.max(5, files.size() / (columnCount * 2)));
        // The first ad comes after one full row in landscape or two rows otherwise, and only if
        // there are more files than that. With 3 portrait columns the limit is 6: 10 files put the
        // ad at 6, while 4 files put it at 0.
        int standaloneLimit = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                columnCount : columnCount * 2;
        adAdapter.setFirstAdPosition(files.size() > standaloneLimit ? standaloneLimit : 0);

        GridLayoutManager layoutManager = new GridLayoutManager(this, columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Ad rows span the whole width
                return adAdapter.getItemViewType(position) != 1 ? 1 : columnCount;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adAdapter);
        fabButton = findViewById(R.id.fab);
        // Each tap lists the hidden folders again and rebuilds the picker, so folders created
        // since the last tap show up.
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainApplication.logAction("lock photo FloatingActionButton");
                hiddenFolders = HideFileUtils.listPhotoFolders(getApplicationContext());
                buildFolderItems();
                folderAdapter = new CheckableFileAdapter(folderItems, new CheckableFileAdapter.OnItemSelectListener() {
                    @Override
                    public void onItemSelect(int position) {
                        // Choosing a row moves the target at once, and the rebuild moves the
                        // checkmark to that row.
                        hideFolderTarget = folderItems.get(position).getPath();
                        refreshFolderAdapterWithItems();
                    }
                });
                new MaterialDialog.Builder(PhotoActivity.this)
                        .title(R.string.select_folder)
                        .adapter(folderAdapter, new LinearLayoutManager(PhotoActivity.this))
                        .positiveText(R.string.done)
                        .negativeText(R.string.create_folder)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            // The key and amount are ignored; any granted reward just opens the
                            // create dialog.
                            private void onRewardGranted(String key, int amount) {
                                showCreateFolderDialog();
                            }

                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                dialog.dismiss();
                                // With fewer than two hidden folders the create dialog opens
                                // directly. With two or more, a rewarded ad is requested: if
                                // tryShow returns false the method returns and only the reward
                                // callback opens the dialog, and if it returns true the dialog
                                // opens right away as well.
                                if (hiddenFolders.size() >= 2) {
                                    adManager.withListener((key, amount) -> onRewardGranted(key, amount));
                                    if (!adManager.tryShow("watching_ad_create", getString(R.string.watching_ad_create))) {
                                        return;
                                    }
                                }
                                showCreateFolderDialog();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                // Starts the hide run into whatever hideFolderTarget holds at that
                                // moment.
                                startHideService();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Rebuilds folderItems from hiddenFolders each time, marking as selected only the entry whose
     * path equals hideFolderTarget.
     */
    private void buildFolderItems() {
        folderItems = new ArrayList<>();
        for (FolderItem item : hiddenFolders) {
            FileItem fileItem = new FileItem();
            fileItem.setName(item.getName());
            // Paths that adapter.sdCardIndexOf does not find get the phone icon, and found ones
            // get the SD card icon.
            fileItem.setIconRes(adapter.sdCardIndexOf(item.getPath()) < 0 ? FileScanner.getFileIconRes("I_TYPE_PHONE")
                    : FileScanner.getFileIconRes("I_TYPE_SDCARD"));
            fileItem.setPath(item.getPath());
            fileItem.setSelected(item.getPath().equals(hideFolderTarget));
            folderItems.add(fileItem);
        }
    }

    /**
     * Called after each pick so the list shows the new selection; it rebuilds the whole list and
     * doesn't change single rows.
     */
    private void refreshFolderAdapterWithItems() {
        buildFolderItems();
        folderAdapter.updateItems(folderItems);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hide_file_menu, menu);
        // The menu is kept so updateSortMenu can set checkmarks; until this runs, updateSortMenu
        // does nothing.
        this.optionsMenu = menu;
        updateSortMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adAdapter != null)
            adAdapter.release();
        if (adManager != null)
            adManager.onCancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns at once; each sort or order choice is saved to prefs and then breaks out to
        // refresh the checkmarks, sort the list again and push it to the adapter.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.name:
                prefs.setSortBy("SORT_NAME");
                break;
            case R.id.date:
                prefs.setSortBy("SORT_DATE");
                break;
            case R.id.size:
                prefs.setSortBy("SORT_SIZE");
                break;
            case R.id.ascending:
                prefs.setOrderBy("ASC");
                break;
            case R.id.descending:
                prefs.setOrderBy("DES");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        updateSortMenu();
        sortFiles(files);
        adapter.updateItems(files);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen sets the same cancel flag as the background button.
        ExecuteService.cancelled = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets checkmarks from the saved values; order or sort values not listed here leave the items
     * as they are, and sort-by items are only checked, never unchecked, here.
     */
    private void updateSortMenu() {
        if (optionsMenu != null) {
            MenuItem itemAsc = optionsMenu.findItem(R.id.ascending);
            MenuItem itemDesc = optionsMenu.findItem(R.id.descending);
            MenuItem itemName = optionsMenu.findItem(R.id.name);
            MenuItem itemDate = optionsMenu.findItem(R.id.date);
            MenuItem itemSize = optionsMenu.findItem(R.id.size);

            switch (prefs.getOrderBy()) {
                case "ASC":
                    itemAsc.setChecked(true);
                    itemDesc.setChecked(false);
                    break;
                case "DES":
                    itemAsc.setChecked(false);
                    itemDesc.setChecked(true);
                    break;
            }
            switch (prefs.getSortBy()) {
                case "SORT_NAME":
                    itemName.setChecked(true);
                    break;
                case "SORT_DATE":
                    itemDate.setChecked(true);
                    break;
                case "SORT_SIZE":
                    itemSize.setChecked(true);
                    break;
            }
        }
    }

    /**
     * Sorts in place by title without regard to case, by last-modified value or by size, ascending
     * or descending. An order other than ASC or DES, or an unknown sort key, leaves the list
     * untouched. Collections.sort is stable, so items with equal keys keep their earlier relative
     * order.
     */
    public void sortFiles(List<ActiveFile> activeFiles) {
        Comparator<ActiveFile> compareNameASC = new Comparator<ActiveFile>() {
            public int compare(ActiveFile actFile1, ActiveFile actFile2) {
                return String.CASE_INSENSITIVE_ORDER.compare(actFile1.getTitle(), actFile2.getTitle());
            }
        };
        Comparator<ActiveFile> compareDateASC = new Comparator<ActiveFile>() {
            public int compare(ActiveFile actFile1, ActiveFile actFile2) {
                return actFile1.getLastModified().compareTo(actFile2.getLastModified());
            }
        };
        Comparator<ActiveFile> compareSizeASC = new Comparator<ActiveFile>() {
            public int compare(ActiveFile actFile1, ActiveFile actFile2) {
                return actFile1.getSize().compareTo(actFile2.getSize());
            }
        };
        Comparator<ActiveFile> compareNameDESC = new Comparator<ActiveFile>() {
            public int compare(ActiveFile actFile1, ActiveFile actFile2) {
                return String.CASE_INSENSITIVE_ORDER.compare(actFile2.getTitle(), actFile1.getTitle());
            }
        };
        Comparator<ActiveFile> compareDateDESC = new Comparator<ActiveFile>() {
            public int compare(ActiveFile actFile1, ActiveFile actFile2) {
                return actFile2.getLastModified().compareTo(actFile1.getLastModified());
            }
        };
        Comparator<ActiveFile> compareSizeDESC = new Comparator<ActiveFile>() {
            public int compare(ActiveFile actFile1, ActiveFile actFile2) {
                return actFile2.getSize().compareTo(actFile1.getSize());
            }
        };
        if (prefs.getOrderBy().equals("ASC")) {
            if (prefs.getSortBy().equals("SORT_NAME")) {
                Collections.sort(activeFiles, compareNameASC);
            } else if (prefs.getSortBy().equals("SORT_DATE")) {
                Collections.sort(activeFiles, compareDateASC);
            } else if (prefs.getSortBy().equals("SORT_SIZE")) {
                Collections.sort(activeFiles, compareSizeASC);
            }
        } else if (prefs.getOrderBy().equals("DES")) {
            if (prefs.getSortBy().equals("SORT_NAME")) {
                Collections.sort(activeFiles, compareNameDESC);
            } else if (prefs.getSortBy().equals("SORT_DATE")) {
                Collections.sort(activeFiles, compareDateDESC);
            } else if (prefs.getSortBy().equals("SORT_SIZE")) {
                Collections.sort(activeFiles, compareSizeDESC);
            }
        }
    }

    /**
     * Turns the service's result codes into dialog updates; it runs on the Handler passed in
     * startHideService.
     */
    private class ResultHandler extends ResultReceiver {

        public ResultHandler(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // 1230: progress update, 1231: message update, 1232: finished
            if (resultCode == 1230) {
                if (processDialog != null && processDialog.isShowing()) {
                    processDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    processDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                    // Both the file length and the bytes done go through CommonUtils.formatMb, so
                    // the bar and the number format count in megabytes.
                    processDialog.setMaxProgress(CommonUtils.formatMb(resultData.getLong("INTENT_RESULT_LENGTH_FILE")));
                    processDialog.setProgress(CommonUtils.formatMb(resultData.getLong("INTENT_RESULT_CURRENT_FILE")));
                }
            } else if (resultCode == 1231) {
                // Message updates change only the text, and they are still logged when no dialog
                // is showing.
                if (processDialog != null && processDialog.isShowing()) {
                    processDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    processDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                }
                Logger.info("INTENT_RESULT_MESSAGE" + resultData.getString("INTENT_RESULT_MESSAGE"));
            } else if (resultCode == 1232) {
                // Reload and re-sort the file list
                files = ActiveFileQueries.getPhotosInFolder(getApplicationContext(), folderPath);
                sortFiles(files);
                // Action mode is closed before the new list is set, so no selection outlives the
                // reload.
                adapter.closeActionMode();
                adapter.updateItems(files);

                // Dismissal is wrapped so that a failure here is logged and the results dialog is
                // still built.
                try {
                    if (processDialog != null && processDialog.isShowing())
                        processDialog.dismiss();
                } catch (Exception e) {
                    Log.e(toString(), "ERROR_NORMAL: " + e.getMessage());
                }
                // One FileResult per processed file; tapping its row shows that file's error
                // message or the success text.
                final List<FileResult> results = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                final MaterialSimpleListAdapter listAdapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                    @Override
                    public void onMaterialListItemSelected(MaterialDialog dialog, int position, MaterialSimpleListItem item) {
                        FileResult fileResult = results.get(position);
                        if (!fileResult.isSuccess()) {
                            Toast.makeText(PhotoActivity.this, fileResult.getMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(PhotoActivity.this, getString(R.string.success), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                ResultPresenter.fillAdapter(PhotoActivity.this, listAdapter, results);

                // processDialog now points to the results dialog. Done opens HidePhotoActivity on
                // the target folder with CLEAR_TOP; the other button only logs, so the user stays
                // here to hide more.
                try {
                    processDialog = new MaterialDialog.Builder(PhotoActivity.this)
                            .positiveText(R.string.done)
                            .negativeText(R.string.hide_more_photo)
                            .title(resultData.getString("INTENT_RESULT_TITLE"))
                            .adapter(listAdapter, new LinearLayoutManager(PhotoActivity.this))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction action) {
                                    Logger.info("done");
                                    Intent intent = new Intent(PhotoActivity.this, HidePhotoActivity.class);
                                    intent.putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", hideFolderTarget);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    PhotoActivity.this.startActivity(intent);
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction action) {
                                    Logger.info("hide_more_photo");
                                }
                            })
                            .show();

                    // The results dialog can be closed only through its two buttons.
                    processDialog.setCancelable(false);
                } catch (Exception e) {
                    Toast.makeText(PhotoActivity.this, getString(R.string.success), Toast.LENGTH_LONG).show();
                    Logger.error("ERROR " + e.getMessage());
                    MainApplication.logError("PhotoActivity : dialog.show()");
                }
            }
        }
    }
}
