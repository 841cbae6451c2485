package com.jalrito.lock.hide.file.ui;

import ads.AdModeContainer;
import ads.BannerAdController;

import adapter.ActionListener;

import app.hidefile.FileType;
import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;
import app.hidefile.ResultPresenter;
import app.media.MediaUtils;
import app.media.StorageAccessHelper;
import app.media.UriUtils;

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
import com.jalrito.lock.hide.file.ui.view.RecyclerViewHideVideoAdapter;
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
 * The videos of one hidden folder (extra INTENT_KEY_HIDE_FOLDER_MODEL = its path): open, unhide,
 * delete, add more. A video opened for playing is hidden again on return (request 125) or when the
 * screen goes off.
 */
public class HideVideoActivity extends BaseActivity implements RecyclerViewHideVideoAdapter.SelectionCallback,
        DialogFactory.SelectionListener {

    public String playingFilePath;
    public StorageAccessHelper unhideCallback;

    private String folderPath;
    private List<HideFile> files;
    private int spanCount = 2;
    private RecyclerViewHideVideoAdapter adapter;
    private ActionListener adAdapter;
    private Menu optionsMenu;
    private MaterialDialog progressDialog;

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            rehideFiles();
        }
    };

    public StorageAccessHelper getStorageAccessHelper() {
        return unhideCallback;
    }

    /**
     * Called right before the player opens: a video still plain from an earlier play that never
     * reported back is hidden again.
     */
    public void preparePlayback() {
        if (playingFilePath != null && !playingFilePath.isEmpty()) {
            HideFileOps.restoreHideFile(playingFilePath, getApplicationContext());
            playingFilePath = null;
        }
    }

    /**
     * Hides again the video played last, or else every plain video left in the folder.
     */
    private void rehideFiles() {
        if (playingFilePath != null && !playingFilePath.isEmpty()) {
            preparePlayback();
        } else {
            for (String path : UriUtils.listFilePaths(getApplicationContext(), new File(folderPath))) {
                if (!new File(path).isDirectory() && HideFileUtils.matchesType(path, FileType.typeVideo)) {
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
        if (prefs.getOrderBy().equals("ASC")) {
            Collections.sort(list, comparator);
        } else if (prefs.getOrderBy().equals("DES")) {
            Collections.sort(list, comparator.reversed());
        }
    }

    private void loadFiles() {
        files = HideFileDbUtils.queryVideoInFolder(getApplicationContext(), folderPath);
        sortFiles(files);
    }

    public void reloadFiles() {
        loadFiles();
        adapter.updateFiles(files);
        updateEmptyState();
    }

    private void updateEmptyState() {
        boolean empty = files.isEmpty();
        findViewById(R.id.recyclerview).setVisibility(empty ? View.GONE : View.VISIBLE);
        findViewById(R.id.empty_layout).setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void updateSortMenu() {
        if (optionsMenu != null) {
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
        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.process_video).content(R.string.please_wait)
                .contentGravity(GravityEnum.CENTER).progress(false, 1000000, true)
                .positiveText(R.string.run_in_background)
                .onPositive((dialog, which) -> ExecuteService.cancelled = true)
                .show();
        progressDialog.setCancelable(false);
        progressDialog.setProgressNumberFormat("%1d MB / %2d MB");

        Intent intent = new Intent(this, ExecuteService.class);
        intent.putExtra("HIDE_OR_UNHIDE", "UNHIDE");
        intent.putExtra("TYPE_FILE", FileType.typeVideo);
        intent.putStringArrayListExtra("INTENT_HIDE_FILES", (ArrayList<String>) adapter.getSelectedPaths());
        intent.putStringArrayListExtra("INTENT_HIDE_FILES_ID", (ArrayList<String>) adapter.getSelectedIds());
        intent.putExtra("INTENT_TARGET_FOLDER", dir.getAbsolutePath());
        intent.putExtra("INTENT_RECEIVER", new ProgressResultReceiver(new Handler()));
        ExecuteService.cancelled = false;
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_hide_file);
        folderPath = getIntent().getStringExtra("INTENT_KEY_HIDE_FOLDER_MODEL");
        setupToolbar(new File(folderPath).getName() + " (" + getString(R.string.locked) + ")");
        if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setElevation(20);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        spanCount = landscape ? 4 : 2;
        unhideCallback = new StorageAccessHelper(this);
        ((TextView) findViewById(R.id.help_add)).setText(R.string.help_add_video);
        ((TextView) findViewById(R.id.sub_help_hide)).setText(R.string.sub_help_hide_video);

        findViewById(R.id.fab).setOnClickListener(v -> startActivity(new Intent(this, FolderVideoActivity.class)
                .putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", folderPath)));

        RecyclerView recyclerView = findViewById(R.id.recycler);
        loadFiles();
        adapter = new RecyclerViewHideVideoAdapter(files, this);
        adapter.setCallback(this);
        if (files.size() > 8 * spanCount) {
            RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscroller);
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setViewsToUseWithScrollBar(R.layout.recycler_view_fast_scroller__fast_scroller,
                    R.id.fastscroller_handle, (ImageView) findViewById(R.id.scroll_bar));
        }

        adAdapter = new ActionListener(this);
        adAdapter.setAdMode(AdModeContainer.AdMode.BANNER);
        adAdapter.setWrappedAdapter(adapter);
        adapter.setItemListener(adAdapter);
        adAdapter.setMaxAds(prefs.isPremium() ? 0 : 2);
        adAdapter.setAdInterval(spanCount * Math.max(5, files.size() / (spanCount * 2)));
        int firstAd = landscape ? spanCount : spanCount * 2;
        adAdapter.setFirstAdPosition(files.size() > firstAd ? firstAd : 0);

        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adAdapter.getItemViewType(position) == 1 ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adAdapter);
        updateEmptyState();

        lifecycleListener = new BannerAdController(this, (FrameLayout) findViewById(R.id.mainAdViewLayout));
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
        reloadFiles();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 125) {
            rehideFiles();
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            unhideCallback.handleTreeResult(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ExecuteService.cancelled = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adAdapter != null) adAdapter.destroy();
        unregisterReceiver(screenOffReceiver);
    }

    private class ProgressResultReceiver extends ResultReceiver {
        ProgressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 1230 || resultCode == 1231) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                    if (resultCode == 1230) {
                        progressDialog.setMaxProgress(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_LENGTH_FILE")));
                        progressDialog.setProgress(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_CURRENT_FILE")));
                    }
                }
            } else if (resultCode == 1232) {
                adapter.finishActionMode();
                reloadFiles();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                final List<FileResult> results = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                MaterialSimpleListAdapter resultsAdapter = new MaterialSimpleListAdapter((dialog, position, item) -> {
                    FileResult result = results.get(position);
                    Toast.makeText(HideVideoActivity.this, result.isSuccess() ? getString(R.string.success) : result.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
                ResultPresenter.fillAdapter(HideVideoActivity.this, resultsAdapter, results);
                progressDialog = new MaterialDialog.Builder(HideVideoActivity.this).positiveText(R.string.done)
                        .title(resultData.getString("INTENT_RESULT_TITLE"))
                        .adapter(resultsAdapter, new LinearLayoutManager(HideVideoActivity.this))
                        .show();
                progressDialog.setCancelable(false);
            }
        }
    }
}
