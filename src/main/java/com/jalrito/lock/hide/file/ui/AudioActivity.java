/*
 * Lists the audio files recorded for one folder in a grid with ads mixed in, lets the user pick
 * files and a hidden destination folder, and starts ExecuteService to hide them. The chosen
 * destination lives in targetFolder. It is set from the launching intent, the folder picker or a
 * newly created folder, and startHideService sends it along with the adapter's selected paths and
 * ids. Progress and the final outcome come back through HideResultReceiver, which updates the
 * progress dialog, reloads and re-sorts the list, and shows a per-file result dialog. Sort order
 * is kept in prefs and applied by sortFiles on load, on each menu change and after each run.
 */
package com.jalrito.lock.hide.file.ui;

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

import ads.AdModeContainer;
import ads.RewardedAdController;

import log.Logger;

import model.FolderItem;

import com.jalrito.lock.hide.file.backend.service.FileResult;

import adapter.ActionListener;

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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.ui.view.RecyclerChoiceViewAudioAdapter;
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

public class AudioActivity extends BaseActivity implements RecyclerChoiceViewAudioAdapter.SelectionListener {
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    /**
     * Folder whose audio files are shown, read once in onCreate; every reload after a hide run
     * queries this same folder.
     */
    private String folderPath;
    private RecyclerChoiceViewAudioAdapter adapter;
    private CheckableFileAdapter folderAdapter;
    private ActionListener adManager;
    /**
     * Rows for the destination picker, rebuilt from hiddenFolders by buildFolderItems; the
     * picker's selected index maps straight into this list.
     */
    private ArrayList<FileItem> folderItems;
    private List<FolderItem> hiddenFolders;
    private List<ActiveFile> files;
    private MaterialDialog dialog, progressDialog;
    private StorageAccessHelper fileChecker;
    /**
     * Destination for the next hide run; it is null when the launching intent has no
     * INTENT_KEY_HIDE_FOLDER_TARGET, and is replaced by the picker or by createFolder.
     */
    private String targetFolder;
    private Menu menu;
    private RewardedAdController adHelper;
    /**
     * Grid columns; onCreate sets 5 in landscape and 3 in portrait, so 2 remains only for any
     * other reported orientation.
     */
    private int columnCount = 2;

    /**
     * True when there are more files than eight rows fill. For example, 3 columns in portrait give
     * a threshold of 24, so 25 files count as large; onCreate uses this to decide whether to
     * attach the fast scroller.
     */
    private boolean isLargeList() {
        return files.size() > columnCount * 8;
    }

    /**
     * Shows a non-cancelable determinate dialog whose values HideResultReceiver later updates in
     * megabytes; the maximum given here is replaced by the first progress result.
     */
    private void showProgressDialog() {

        progressDialog = new MaterialDialog.Builder(AudioActivity.this)
                .title(R.string.process_audio)
                .content(R.string.please_wait)
                .contentGravity(GravityEnum.CENTER)
                .progress(false, 1000000, true)
                .positiveText(R.string.run_in_background)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog source, DialogAction action) {
                        // The background button only sets the static flag shared with
                        // ExecuteService; startHideService resets it to false before each new run,
                        // and onPause sets it too.
                        ExecuteService.cancelled = true;
                    }
                }).show();
        progressDialog.setCancelable(false);
        // The format takes current and maximum progress, which the receiver supplies as megabytes
        // converted from byte counts.
        progressDialog.setProgressNumberFormat("%1d MB / %2d MB");

    }


    /**
     * Asks for a folder name of 1 to 50 characters, then resolves which storage volume receives
     * it: with several volumes a second picker is shown, with one the folder is created at once.
     */
    private void showCreateFolderDialog() {
        new MaterialDialog.Builder(AudioActivity.this)
                .title(R.string.create_folder)
                .inputRangeRes(1, 50, R.color.error_color)
                .input(null, null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog1, CharSequence input) {
                        String typedName = input.toString();
                        List<FileItem> items = new ArrayList<>();
                        // One row per storage volume, each pointing at that volume's hidden-folder
                        // root, so the chosen row's path is the parent passed to createFolder.
                        for (StorageVolumes.VolumeInfo volume : StorageVolumes.getVolumes(getApplicationContext())) {
                            FileItem item = new FileItem();
                            item.setName(volume.describe(getApplicationContext()));
                            item.setIconRes(volume.internal ? FileScanner.getFileIconRes("I_TYPE_PHONE") : FileScanner.getFileIconRes("I_TYPE_SDCARD"));
                            item.setPath(volume.path + File.separator + HideFileUtils.hiddenFolderPath);
                            items.add(item);
                        }

                        // The input dialog is dismissed only on the multi-volume path, before the
                        // volume picker replaces it; the picker is not cancelable, so leaving it
                        // requires choosing a volume.
                        if (items.size() >= 2) {
                            dialog1.dismiss();
                            dialog = new MaterialDialog.Builder(AudioActivity.this)
                                    .cancelable(false)
                                    .title(getString(R.string.create_folder_in, typedName))
                                    .adapter(new SelectFileAdapter(items, new SelectFileAdapter.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(int position) {
                                            Logger.info("selection" + items.get(position).getPath());
                                            createFolder(items.get(position).getPath(), typedName);
                                            // Closes the volume picker through the dialog field
                                            // assigned when it was shown.
                                            dismissVolumeDialog();
                                        }
                                    }), new LinearLayoutManager(AudioActivity.this))
                                    .show();
                        } else if (items.size() == 1) {
                            createFolder(items.get(0).getPath(), typedName);
                        } else {
                            // Having no volume at all aborts with an Error rather than creating
                            // anything.
                            throw new Error("Storage not exist");
                        }

                    }
                })
                .show();
    }

    /**
     * Creates the named audio folder under parentPath and, when that succeeds, makes it the
     * destination and starts hiding straight away, so the current selection is used without
     * another confirmation.
     */
    private void createFolder(String parentPath, String typedName) {

        int folderAccess = fileChecker.checkFolderAccess(new File(parentPath), getApplicationContext());
        // Only an access result of 1 proceeds; any other value leaves the folder uncreated, with
        // no message from this method.
        if (folderAccess == 1) {
            boolean isSuccess = HideFileOps.createAudioFolder(parentPath, typedName, getApplicationContext());
            // A false result is reported to the user as the folder already existing.
            if (!isSuccess) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_create_folder_exist), Toast.LENGTH_LONG).show();
            } else {
                targetFolder = HideFileOps.getAudioFolderPath(parentPath, typedName);
                startHideService();
            }
        }

    }

    /**
     * The null check covers the single-volume path, where no picker dialog was ever built.
     */
    private void dismissVolumeDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    /**
     * Re-checks access on the destination itself, then shows progress and hands the selection to
     * ExecuteService; with any access result other than 1 nothing is started.
     */
    private void startHideService() {
        int folderAccess = fileChecker.checkFolderAccess(new File(targetFolder), getApplicationContext());
        if (folderAccess == 1) {
            showProgressDialog();
            Intent intent = new Intent(this, ExecuteService.class);
            intent.putExtra("HIDE_OR_UNHIDE", "HIDE");
            intent.putExtra("TYPE_FILE", FileType.typeAudio);
            // putStringArrayListExtra needs an ArrayList, so these casts hold only while the
            // adapter returns ArrayList instances.
            intent.putStringArrayListExtra("INTENT_FILES", (ArrayList<String>) adapter.getSelectedPaths());
            intent.putStringArrayListExtra("INTENT_FILES_ID", (ArrayList<String>) adapter.getSelectedIds());
            intent.putExtra("INTENT_TARGET_HIDE_FOLDER", targetFolder);
            // The Handler is created on the calling thread, the UI thread here, so
            // HideResultReceiver callbacks touch the dialogs on that thread.
            intent.putExtra("INTENT_RECEIVER", new HideResultReceiver(new Handler()));
            // The flag is cleared right before the start so a value left by an earlier run,
            // onPause or the background button does not carry into this one.
            ExecuteService.cancelled = false;
            startService(intent);
        }
    }

    /**
     * Last path segment of folderPath for the title, e.g. /storage/emulated/0/Music gives Music; a
     * path without a separator gives the whole string, since lastIndexOf returns -1 and -1 + 1 is
     * 0.
     */
    private String getHideFolderName() {
        return folderPath.substring(folderPath.lastIndexOf(File.separator) + 1);
    }


    /**
     * Turns hiddenFolders into checkable rows; the row whose path equals targetFolder is marked
     * selected, and none is marked when no path matches.
     */
    private void buildFolderItems() {
        folderItems = new ArrayList<>();
        for (FolderItem f : hiddenFolders) {
            FileItem item = new FileItem();
            item.setName(f.getName());
            // The adapter's sdCardIndexOf decides the icon: a negative index shows the phone icon,
            // anything else the SD card icon.
            item.setIconRes(adapter.sdCardIndexOf(f.getPath()) < 0 ? FileScanner.getFileIconRes("I_TYPE_PHONE") : FileScanner.getFileIconRes("I_TYPE_SDCARD"));
            item.setPath(f.getPath());
            item.setSelected(f.getPath().equals(targetFolder));
            folderItems.add(item);
        }
    }

    /**
     * Called after each pick so the check mark follows the new targetFolder; the whole list is
     * rebuilt rather than toggling single rows.
     */
    private void refreshFolderList() {
        buildFolderItems();
        folderAdapter.updateItems(folderItems);
    }

    /**
     * Mirrors the stored order and sort key onto the menu; it does nothing before
     * onCreateOptionsMenu has stored the menu, and unknown stored values leave the items as they
     * were.
     */
    private void updateSortMenu() {

        if (this.menu != null) {
            MenuItem itemAsc = this.menu.findItem(R.id.ascending);
            MenuItem itemDesc = this.menu.findItem(R.id.descending);
            MenuItem itemName = this.menu.findItem(R.id.name);
            MenuItem itemDate = this.menu.findItem(R.id.date);

            MenuItem itemSize = this.menu.findItem(R.id.size);

            switch (prefs.getOrderBy()) {
                case "ASC":
                    itemAsc.setChecked(true);
                    itemDesc.setChecked(false);
                    break;
                case "DES":
                    itemDesc.setChecked(true);
                    itemAsc.setChecked(false);
                    break;
            }


            // Only the matching sort item is set checked; the others are not unchecked here.
            switch (prefs.getSortBy()) {
                case "SORT_NAME":
                    itemName.setChecked(true);
                    break;
                case "SORT_SIZE":
                    itemSize.setChecked(true);
                    break;
                case "SORT_DATE":
                    itemDate.setChecked(true);
                    break;
            }
        }
    }


    /**
     * Sorts the given list in place by the stored key and direction; an order other than ASC or
     * DES, or a key other than the three known ones, leaves the list in its current order.
     */
    public void sortFiles(List<ActiveFile> files) {
        Comparator<ActiveFile> nameAscendingComparator = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile item1, ActiveFile item2) {
                String name1 = item1.getTitle();
                String name2 = item2.getTitle();

                // The comparison is case-insensitive, so a title such as apple sorts before Banana
                // in ascending order.
                return String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
            }
        };

        Comparator<ActiveFile> dateAscendingComparator = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile item1, ActiveFile item2) {
                Long date1 = item1.getLastModified();
                Long date2 = item2.getLastModified();

                // Ascending puts the oldest last-modified value first; the descending comparators
                // below just swap the operands.
                return date1.compareTo(date2);
            }
        };


        Comparator<ActiveFile> sizeAscendingComparator = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile item1, ActiveFile item2) {
                Long size1 = item1.getSize();
                Long size2 = item2.getSize();

                return size1.compareTo(size2);
            }
        };

        Comparator<ActiveFile> nameDescendingComparator = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile item1, ActiveFile item2) {
                String name1 = item1.getTitle();
                String name2 = item2.getTitle();

                return String.CASE_INSENSITIVE_ORDER.compare(name2, name1);
            }
        };

        Comparator<ActiveFile> dateDescendingComparator = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile item1, ActiveFile item2) {
                Long date1 = item1.getLastModified();
                Long date2 = item2.getLastModified();

                return date2.compareTo(date1);
            }
        };

        Comparator<ActiveFile> sizeDescendingComparator = new Comparator<ActiveFile>() {
            @Override
            public int compare(ActiveFile item1, ActiveFile item2) {
                Long size1 = item1.getSize();
                Long size2 = item2.getSize();

                return size2.compareTo(size1);
            }
        };


        // Collections.sort is stable, so files with equal keys keep their relative order from the
        // query.
        if (prefs.getOrderBy().equals("ASC")) {
            if (prefs.getSortBy().equals("SORT_NAME")) {

                Collections.sort(files, nameAscendingComparator);
            } else if (prefs.getSortBy().equals("SORT_DATE")) {

                Collections.sort(files, dateAscendingComparator);
            } else if (prefs.getSortBy().equals("SORT_SIZE")) {
                Collections.sort(files, sizeAscendingComparator);
            }
        } else if (prefs.getOrderBy().equals("DES")) {
            if (prefs.getSortBy().equals("SORT_NAME")) {
                Collections.sort(files, nameDescendingComparator);
            } else if (prefs.getSortBy().equals("SORT_DATE")) {

                Collections.sort(files, dateDescendingComparator);
            } else if (prefs.getSortBy().equals("SORT_SIZE")) {
                Collections.sort(files, sizeDescendingComparator);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Request code 3 with RESULT_OK is passed to the storage helper; other codes and cancelled
        // results are ignored here.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            fileChecker.handleTreeResult(resultData);

        }
    }


    /**
     * This only defers to the base behaviour; the toolbar's home button routes here too.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Receives the service's results on the handler's thread: 1230 carries byte progress, 1231 a
     * status message, and 1232 the end of the run with per-file results.
     */
    private class HideResultReceiver extends ResultReceiver {

        public HideResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Progress numbers are converted from bytes to megabytes before being set, matching
            // the dialog's MB format; updates that arrive once the dialog is no longer showing are
            // dropped.
            if (resultCode == 1230) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                    progressDialog.setMaxProgress(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_LENGTH_FILE")));
                    progressDialog.setProgress(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_CURRENT_FILE")));
                }
            } else if (resultCode == 1231) {
                // A status message updates the dialog only while it is showing, but it is logged
                // in either case.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                }
                Logger.info("INTENT_RESULT_MESSAGE" + resultData.getString("INTENT_RESULT_MESSAGE"));
            } else if (resultCode == 1232) {
                // At the end of a run the folder is queried again so hidden files drop out of the
                // list. The list is then re-sorted and pushed to the adapter after selection mode
                // ends.
                files = ActiveFileQueries.getAudioFilesInFolder(getApplicationContext(),
                        folderPath);
                sortFiles(files);
                adapter.finishActionMode();
                adapter.setFiles(files);
                // Any exception from dismissing is logged and does not stop the result dialog from
                // being built.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    Log.e(this.toString(), "ERROR_NORMAL: " + ex.getMessage());
                }
                final ArrayList<FileResult> results = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                // Tapping a result row looks up the FileResult at the same index, so the rows must
                // be presented in the order of results; a failure shows its own message, a success
                // a generic one.
                final MaterialSimpleListAdapter adapterResult = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                    @Override
                    public void onMaterialListItemSelected(MaterialDialog source, int index, MaterialSimpleListItem item) {
                        FileResult fileResult = results.get(index);
                        if (!fileResult.isSuccess()) {
                            Toast.makeText(AudioActivity.this, fileResult.getMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(AudioActivity.this, getString(R.string.success), Toast.LENGTH_LONG).show();
                        }

                    }
                });
                // ResultPresenter receives the same list that the tap callback indexes into.
                ResultPresenter.present(AudioActivity.this, adapterResult, results);
                try {
                    // progressDialog is reused for the result dialog, which is made non-cancelable
                    // so a back press does not close it.
                    progressDialog = new MaterialDialog.Builder(AudioActivity.this)
                            .positiveText(R.string.done)
                            .negativeText(R.string.hide_more_audio)
                            .title(resultData.getString("INTENT_RESULT_TITLE"))
                            .adapter(adapterResult, new LinearLayoutManager(AudioActivity.this))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog source, DialogAction action) {
                                    Logger.info("done");
                                    // Done opens HideAudioActivity on the destination folder;
                                    // CLEAR_TOP drops activities above an existing instance of it
                                    // from the back stack.
                                    Intent intent = new Intent(AudioActivity.this, HideAudioActivity.class);
                                    intent.putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", targetFolder);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog source, DialogAction action) {
                                    // Choosing to hide more only logs, leaving the user on this
                                    // list to select further files.
                                    Logger.info("hide_more_audio");
                                }
                            }).show();
                    progressDialog.setCancelable(false);
                } catch (Exception exception) {
                    // If the result dialog cannot be shown, a plain success toast appears instead
                    // and the failure is logged.
                    Toast.makeText(AudioActivity.this, getString(R.string.success), Toast.LENGTH_LONG).show();
                    Logger.error("ERROR " + exception.getMessage());
                    MainApplication.logError("AudioActivity : dialog.show()");
                }
            }
        }
    }

    /**
     * Order matters here: prefs is created before sortFiles reads it, and the file adapter exists
     * before the ad wrapper and the folder picker use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_file);
        // folderPath is the folder whose files are listed. INTENT_KEY_HIDE_FOLDER_TARGET gives the
        // initial destination.
        folderPath = getIntent().getStringExtra("INTENT_KEY_FOLDER_MODEL");
        // The title uses only the last segment of folderPath, so the intent must carry
        // INTENT_KEY_FOLDER_MODEL or getHideFolderName fails on null.
        setupToolbar(getHideFolderName() + " (" + getString(R.string.in_storage) + ")");

        if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setElevation(20);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The column count is fixed here from the current orientation; it drives the grid, the
        // large-list threshold and the ad spacing below.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // In landscape
            columnCount = 5;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            // In portrait
            columnCount = 3;
        }

        prefs = new AppPreferences(getApplicationContext());


        targetFolder = getIntent().getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET");
        fileChecker = new StorageAccessHelper(this);
        adHelper = new RewardedAdController(this);
        recyclerView = findViewById(R.id.recycler);
        // Files come from ActiveFileQueries for folderPath and are sorted before the adapter sees
        // them.
        files = ActiveFileQueries.getAudioFilesInFolder(getApplicationContext(),
                folderPath);
        sortFiles(files);

        // The adapter also receives targetFolder as it stands at creation.
        adapter = new RecyclerChoiceViewAudioAdapter(files, this, targetFolder);
        adapter.setSelectionListener(this);
        // The fast scroller is wired only for long lists, judged once at creation with the column
        // count just set.
        if (isLargeList()) {
            RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscroller);
            ImageView scrollBar = findViewById(R.id.scroll_bar);
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setViewsToUseWithScrollBar(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_handle, scrollBar);
        }

        // The ad wrapper sits between the RecyclerView and the file adapter, so positions seen by
        // the grid include inserted ads.
        adManager = new ActionListener(this);
        adManager.setAdMode(AdModeContainer.AdMode.BANNER);
        adManager.setAdapter(adapter);
        adapter.setCallback(adManager);
        // Premium users get no ads; everyone else gets at most two.
        adManager.setMaxAds(prefs.isPremium() ? 0 : 2);
        // Ads are spaced by whole rows, at least five, with the count growing with list size. With
        // 3 columns and 60 files, 60/6 = 10 rows gives an interval of 30. With 12 files, 12/6 = 2
        // is raised to 5, giving 15.
        adManager.setAdInterval(columnCount * Math.max(5, files.size() / (columnCount * 2)));
        int adOffset = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? columnCount : (columnCount * 2);
        // The first ad goes one row in for landscape and two rows in for portrait, e.g. position 6
        // with 3 columns. It goes at position 0 when the list is no longer than that offset.
        adManager.setFirstAdPosition(files.size() > adOffset ? adOffset : 0);
        GridLayoutManager lm = new GridLayoutManager(this, columnCount);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // A position for which the wrapper reports span 1 takes the full row of
                // columnCount cells; any other reported value takes a single cell.
                return adManager.getSpanSize(pos) != 1 ? 1 : columnCount;
            }
        });
        recyclerView.setLayoutManager(lm);

        // The wrapper, not the file adapter, is installed on the RecyclerView.
        recyclerView.setAdapter(adManager);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainApplication.logAction("lock audio FloatingActionButton");
                // Folders are listed afresh on every tap, so ones created since the last tap
                // appear.
                hiddenFolders = HideFileUtils.listAudioFolders(getApplicationContext());
                buildFolderItems();
                folderAdapter = new CheckableFileAdapter(folderItems, new CheckableFileAdapter.OnItemSelectListener() {
                    @Override
                    public void onItemSelect(int index) {
                        // Selecting a row changes the destination immediately; Done then starts
                        // the run with whatever is selected.
                        targetFolder = folderItems.get(index).getPath();
                        refreshFolderList();
                    }
                });

                new MaterialDialog.Builder(AudioActivity.this)
                        .title(R.string.select_folder)
                        .adapter(folderAdapter, new LinearLayoutManager(AudioActivity.this))
                        .positiveText(R.string.done)
                        .negativeText(R.string.create_folder)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            // Listener target for the rewarded-ad helper; its arguments are
                            // ignored and it simply opens the create-folder dialog.
                            private void onCreateFolderRequest(String message, int action) {
                                showCreateFolderDialog();
                            }

                            @Override
                            public void onClick(MaterialDialog source, DialogAction action) {
                                source.dismiss();
                                // with two or more folders, creating another one goes through the ad first
                                if (hiddenFolders.size() >= 2) {
                                    // The listener is registered before tryShow so it is in place
                                    // when the helper calls back.
                                    adHelper.withListener(this::onCreateFolderRequest);
                                    // When tryShow returns false the method returns without
                                    // opening the dialog here. When it returns true, or with fewer
                                    // than two folders, execution reaches the dialog below.
                                    if (!adHelper.tryShow("watching_ad_create", AudioActivity.this.getString(R.string.watching_ad_create))) {
                                        return;
                                    }
                                }
                                showCreateFolderDialog();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog source, DialogAction action) {
                                // Done starts hiding into targetFolder, which is whatever the
                                // intent, the picker or createFolder last set.
                                startHideService();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hide_file_menu, menu);
        // The menu is kept so updateSortMenu can reflect later sort changes.
        this.menu = menu;
        updateSortMenu();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases the ad wrapper and the rewarded-ad helper; each is null-checked before use.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adManager != null) {
            adManager.destroy();
        }
        if (adHelper != null) {
            adHelper.onCancel();
        }
    }


    /**
     * Each sort item stores its choice, then the menu, the list order and the adapter are
     * refreshed together; home and unknown items return before that step.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ascending:
                prefs.setOrderBy("ASC");
                break;
            case R.id.date:
                prefs.setSortBy("SORT_DATE");
                break;
            case R.id.descending:
                prefs.setOrderBy("DES");
                break;
            case R.id.name:
                prefs.setSortBy("SORT_NAME");
                break;
            case R.id.size:
                prefs.setSortBy("SORT_SIZE");
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        updateSortMenu();
        sortFiles(files);
        adapter.setFiles(files);

        return true;
    }

    /**
     * Leaving the screen sets the shared ExecuteService flag, the same flag the background button
     * sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ExecuteService.cancelled = true;
    }


    /**
     * Nothing is reloaded on resume; the list refreshes only when a run finishes or the sort
     * changes.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }


}
