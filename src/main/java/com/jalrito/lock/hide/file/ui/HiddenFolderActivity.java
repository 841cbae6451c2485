/*
 * Lists the hidden files of one type in one folder, read from the database and sorted by the saved
 * preferences, in a grid whose adapter ActionListener wraps with banner rows. Subclasses supply
 * the adapter, the column count and the selection. Unhiding starts ExecuteService with the
 * selected paths and ids and a ProgressResultReceiver, which updates a progress dialog and, at the
 * end, reloads the list and shows one row per result. onCreate must read folderPath and load files
 * before it creates the adapter. onDestroy releases the wrapper's banners and the screen-off
 * receiver that onCreate registered.
 */
package com.jalrito.lock.hide.file.ui;

import ads.AdModeContainer;
import ads.BannerAdController;

import adapter.ActionListener;
import adapter.BaseAdapter;

import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;
import app.hidefile.ResultPresenter;
import app.media.MediaUtils;
import app.media.StorageAccessHelper;
import app.media.UriUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lock.hide.file.backend.service.FileResult;
import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.view.RecyclerViewFastScroller;

import dialog.DialogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The files of one type in one hidden folder (extra INTENT_KEY_HIDE_FOLDER_MODEL = its path), shared
 * by the photo, video, audio and other screens: sorted as saved, open one, unhide the selection to a
 * chosen folder, add more. A file opened in another app is hidden again on return (request 125) or
 * when the screen goes off. Each screen gives its adapter, span counts and what else differs.
 */
public abstract class HiddenFolderActivity extends BaseActivity implements DialogFactory.SelectionListener {

    /**
     * Path of the file opened last in another app; null or empty means none, and rehidePlayed
     * clears it.
     */
    public String playingFilePath;
    /**
     * Created in onCreate; onActivityResult passes it the request 3 result.
     */
    public StorageAccessHelper unhideCallback;

    /**
     * Replaced by each loadFiles and sorted in place there; also the list that setAdapterFiles
     * receives.
     */
    protected List<HideFile> files;
    private String folderPath;
    private final String fileType;
    private final int processTitle;
    private final int helpAdd;
    private final int subHelpHide;
    private final Class<? extends Activity> addScreen;
    /**
     * Set from spanCount(orientation) in onCreate; also the span an ad row takes.
     */
    private int spanCount = 2;
    private ActionListener adAdapter;
    private Menu optionsMenu;
    /**
     * First holds the unhide progress dialog, then the results dialog that replaces it on code
     * 1232.
     */
    private MaterialDialog progressDialog;

    /**
     * Registered in onCreate and unregistered in onDestroy; screen off runs the same re-hide as
     * returning with request 125.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            rehideFiles();
        }
    };

    /**
     * fileType is a FileType value; the strings title the unhide progress and the empty screen;
     * addScreen is the device-folder screen the add button opens.
     */
    HiddenFolderActivity(String fileType, int processTitle, int helpAdd, int subHelpHide,
                         Class<? extends Activity> addScreen) {
        this.fileType = fileType;
        this.processTitle = processTitle;
        this.helpAdd = helpAdd;
        this.subHelpHide = subHelpHide;
        this.addScreen = addScreen;
    }

    /** The grid's columns for the given orientation. */
    abstract int spanCount(int orientation);

    /** Makes the adapter over files, this screen set as its listener. */
    abstract BaseAdapter createAdapter();

    /** Hands the ad wrapper, already wrapping the adapter, to the adapter. */
    abstract void setAdAdapter(ActionListener adAdapter);

    abstract void setAdapterFiles(List<HideFile> files);

    abstract void finishSelection();

    abstract List selectedPaths();

    abstract List selectedIds();

    // The defaults below are the photo and video screens'.

    AdModeContainer.AdMode adMode() {
        return AdModeContainer.AdMode.BANNER;
    }

    boolean fastScroll() {
        return true;
    }

    boolean raisedToolbar() {
        return true;
    }

    /** Whether the selection may be unhidden into dir. */
    boolean canUnhideTo(File dir) {
        return true;
    }

    void onHomeSelected() {
        onBackPressed();
    }

    public StorageAccessHelper getStorageAccessHelper() {
        return unhideCallback;
    }

    /**
     * Hides again the file opened last; false when there is none.
     */
    boolean rehidePlayed() {
        if (playingFilePath != null && !playingFilePath.isEmpty()) {
            // Clearing the path after hiding makes a second call return false, so the next call
            // falls back to the folder scan.
            HideFileOps.restoreHideFile(playingFilePath, getApplicationContext());
            playingFilePath = null;
            return true;
        }
        return false;
    }

    /**
     * Hides again the file opened last, or else every plain file of this type left in the folder.
     */
    private void rehideFiles() {
        if (!rehidePlayed()) {
            // Fallback when no opened file is recorded: each non-directory entry in the folder
            // whose type matches fileType is hidden again.
            for (String path : UriUtils.listFilePaths(getApplicationContext(), new File(folderPath))) {
                if (!new File(path).isDirectory() && HideFileUtils.matchesType(path, fileType)) {
                    HideFileOps.restoreHideFile(path, getApplicationContext());
                }
            }
        }
    }

    /**
     * Sorts by the saved field and order, as the pickers do; unknown values keep the query order.
     */
    private void sortFiles(List<HideFile> list) {
        Comparator<HideFile> comparator;
        // An unknown sort field returns before sorting, which keeps the order the database query
        // gave.
        switch (prefs.getSortBy()) {
            case "SORT_NAME":
                comparator = (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getTitle(), b.getTitle());
                break;
            case "SORT_DATE":
                comparator = (a, b) -> a.getLastModified().compareTo(b.getLastModified());
                break;
            case "SORT_SIZE":
                comparator = (a, b) -> a.getSize().compareTo(b.getSize());
                break;
            default:
                return;
        }
        // Any order other than "ASC" or "DES" also leaves the list unsorted. With SORT_SIZE and
        // "DES", the largest file comes first.
        if (prefs.getOrderBy().equals("ASC")) {
            Collections.sort(list, comparator);
        } else if (prefs.getOrderBy().equals("DES")) {
            Collections.sort(list, comparator.reversed());
        }
    }

    private void loadFiles() {
        files = HideFileDbUtils.queryByFolderAndType(getApplicationContext(), folderPath, fileType);
        sortFiles(files);
    }

    public void reloadFiles() {
        loadFiles();
        // The empty state is updated after the adapter gets the new list, so visibility matches
        // what is shown.
        setAdapterFiles(files);
        updateEmptyState();
    }

    private void updateEmptyState() {
        boolean empty = files.isEmpty();
        // Exactly one of the list and the empty layout is visible.
        findViewById(R.id.recyclerview).setVisibility(empty ? View.GONE : View.VISIBLE);
        findViewById(R.id.empty_layout).setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void updateSortMenu() {
        // The menu exists only after onCreateOptionsMenu, which calls this again; before that,
        // this does nothing.
        if (optionsMenu != null) {
            // Any order other than "DES" checks the ascending item.
            optionsMenu.findItem(prefs.getOrderBy().equals("DES") ? R.id.descending : R.id.ascending).setChecked(true);
            switch (prefs.getSortBy()) {
                case "SORT_NAME":
                    optionsMenu.findItem(R.id.name).setChecked(true);
                    break;
                case "SORT_DATE":
                    optionsMenu.findItem(R.id.date).setChecked(true);
                    break;
                case "SORT_SIZE":
                    optionsMenu.findItem(R.id.size).setChecked(true);
                    break;
            }
        }
    }

    @Override
    public void onFileSelected(File dir) {
        // A subclass veto returns before any dialog or service starts.
        if (!canUnhideTo(dir)) {
            return;
        }
        progressDialog = new MaterialDialog.Builder(this)
                .title(processTitle).content(R.string.please_wait)
                .contentGravity(GravityEnum.CENTER).progress(false, 1000000, true)
                .positiveText(R.string.run_in_background)
                .onPositive((dialog, which) -> ExecuteService.cancelled = true)
                .show();
        // Back presses and outside taps do not close the dialog.
        progressDialog.setCancelable(false);
        // Both numbers are MB, as the receiver converts bytes with MediaUtils.bytesToMb.
        progressDialog.setProgressNumberFormat("%1d MB / %2d MB");

        Intent intent = new Intent(this, ExecuteService.class);
        intent.putExtra("HIDE_OR_UNHIDE", "UNHIDE");
        intent.putExtra("TYPE_FILE", fileType);
        // These casts need selectedPaths and selectedIds to return ArrayLists; any other List
        // throws ClassCastException.
        intent.putStringArrayListExtra("INTENT_HIDE_FILES", (ArrayList<String>) selectedPaths());
        intent.putStringArrayListExtra("INTENT_HIDE_FILES_ID", (ArrayList<String>) selectedIds());
        intent.putExtra("INTENT_TARGET_FOLDER", dir.getAbsolutePath());
        // new Handler() binds to the calling thread's looper, so onReceiveResult runs there, where
        // it can touch the dialogs and the list.
        intent.putExtra("INTENT_RECEIVER", new ProgressResultReceiver(new Handler()));
        // Cleared just before the start, since onPause or an earlier button press may have set it.
        ExecuteService.cancelled = false;
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_hide_file);
        // Must be read before loadFiles, the toolbar title and the fab listener use it.
        folderPath = getIntent().getStringExtra("INTENT_KEY_HIDE_FOLDER_MODEL");
        setupToolbar(new File(folderPath).getName() + " (" + getString(R.string.locked) + ")");
        if (toolbar != null && getSupportActionBar() != null) {
            if (raisedToolbar()) {
                getSupportActionBar().setElevation(20);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        int orientation = getResources().getConfiguration().orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        spanCount = spanCount(orientation);
        unhideCallback = new StorageAccessHelper(this);
        ((TextView) findViewById(R.id.help_add)).setText(helpAdd);
        ((TextView) findViewById(R.id.sub_help_hide)).setText(subHelpHide);

        findViewById(R.id.fab).setOnClickListener(v -> startActivity(new Intent(this, addScreen)
                .putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", folderPath)));

        RecyclerView recyclerView = findViewById(R.id.recycler);
        // loadFiles runs before createAdapter, because the subclass builds its adapter over files.
        loadFiles();
        BaseAdapter adapter = createAdapter();
        // The fast scroller appears only beyond 8 rows of files. With 3 columns, that means more
        // than 24 files.
        if (fastScroll() && files.size() > 8 * spanCount) {
            RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscroller);
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setViewsToUseWithScrollBar(R.layout.recycler_view_fast_scroller__fast_scroller,
                    R.id.fastscroller_handle, (ImageView) findViewById(R.id.scroll_bar));
        }

        adAdapter = new ActionListener(this);
        adAdapter.setAdMode(adMode());
        // The wrapper must wrap the adapter before setAdAdapter hands it over.
        adAdapter.setWrappedAdapter(adapter);
        setAdAdapter(adAdapter);
        adAdapter.setMaxAds(prefs.isPremium() ? 0 : 2);
        // The interval is a whole number of rows, at least 5. With 3 columns and 60 files: 60 / 6
        // = 10, so the interval is 3 * 10 = 30 items.
        adAdapter.setAdInterval(spanCount * Math.max(5, files.size() / (spanCount * 2)));
        // The first ad comes after two rows in portrait and after one row in landscape.
        int firstAd = landscape ? spanCount : spanCount * 2;
        // With no more files than firstAd, the ad goes at position 0. In portrait with 2 columns,
        // firstAd is 4, so 3 files put the ad first.
        adAdapter.setFirstAdPosition(files.size() > firstAd ? firstAd : 0);

        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Ad rows (view type 1) fill the whole row; every other row takes one column.
                return adAdapter.getItemViewType(position) == 1 ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adAdapter);
        updateEmptyState();

        lifecycleListener = new BannerAdController(this, (FrameLayout) findViewById(R.id.mainAdViewLayout));
        // The banner is started only when there are files to show.
        if (files.size() > 0) {
            lifecycleListener.initBanner();
        }
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hide_file_menu, menu);
        optionsMenu = menu;
        updateSortMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home returns at once, without a reload.
            case android.R.id.home:
                onHomeSelected();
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
            // Unknown items go to the base class. The five sort items break out of the switch to
            // update the checks and reload in the new order.
            default:
                return super.onOptionsItemSelected(item);
        }
        updateSortMenu();
        reloadFiles();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 125 is the return from the app that opened a file; the result code is not
        // checked.
        if (requestCode == 125) {
            rehideFiles();
        }
        // Only a RESULT_OK tree result is handled, so a cancelled folder pick is ignored.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            unhideCallback.handleTreeResult(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause sets the shared flag, the same as the dialog's button.
        ExecuteService.cancelled = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys each banner view that the wrapper created.
        if (adAdapter != null) adAdapter.destroy();
        unregisterReceiver(screenOffReceiver);
    }

    private class ProgressResultReceiver extends ResultReceiver {
        ProgressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Codes 1230 and 1231 update the dialog's text and title. Only 1230 carries the byte
            // counts for the bar.
            if (resultCode == 1230 || resultCode == 1231) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                    if (resultCode == 1230) {
                        // Both values are converted to MB to match the "%1d MB / %2d MB" format.
                        progressDialog.setMaxProgress(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_LENGTH_FILE")));
                        progressDialog.setProgress(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_CURRENT_FILE")));
                    }
                }
            } else if (resultCode == 1232) {
                // Clears the selection, then reloads, so unhidden files leave the list before the
                // results show.
                finishSelection();
                reloadFiles();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                final List<FileResult> results = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                // A tapped row's position indexes results directly, which holds because
                // fillAdapter adds one row per result, in order.
                MaterialSimpleListAdapter resultsAdapter = new MaterialSimpleListAdapter((dialog, position, item) -> {
                    FileResult result = results.get(position);
                    Toast.makeText(HiddenFolderActivity.this, result.isSuccess() ? getString(R.string.success) : result.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
                ResultPresenter.fillAdapter(HiddenFolderActivity.this, resultsAdapter, results);
                // Replaces the dismissed progress dialog in the same field.
                progressDialog = new MaterialDialog.Builder(HiddenFolderActivity.this).positiveText(R.string.done)
                        .title(resultData.getString("INTENT_RESULT_TITLE"))
                        .adapter(resultsAdapter, new LinearLayoutManager(HiddenFolderActivity.this))
                        .show();
                // Back presses and outside taps do not close the results list.
                progressDialog.setCancelable(false);
            }
        }
    }
}
