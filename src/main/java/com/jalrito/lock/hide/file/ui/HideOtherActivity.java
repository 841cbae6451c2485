package com.jalrito.lock.hide.file.ui;

import app.hidefile.FileType;
import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;
import app.hidefile.ResultPresenter;
import app.media.MediaUtils;
import app.media.StorageAccessHelper;
import app.media.UriUtils;

import ads.AdModeContainer;
import ads.BannerAdController;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.jalrito.lock.hide.file.ui.view.RecyclerViewHideOtherAdapter;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.view.RecyclerViewFastScroller;

import adapter.ActionListener;
import dialog.DialogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One hidden "other" folder: its files, opened in another app and hidden again on return, unhidden
 * to a chosen folder or deleted.
 */
public class HideOtherActivity extends BaseActivity implements RecyclerViewHideOtherAdapter.OnHideItemListener,
        DialogFactory.SelectionListener {

    private RecyclerViewHideOtherAdapter adapter;
    private ActionListener adAdapter;
    private String folderPath;
    private List files;
    private int spanCount = 2;
    private RelativeLayout recyclerContainer;
    private LinearLayout emptyLayout;
    private Menu optionsMenu;
    private StorageAccessHelper volumeTreePreference;
    private MaterialDialog progressDialog;

    public String playingFilePath;

    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restoreFiles();
        }
    };

    public StorageAccessHelper getVolumeTreePreference() {
        return volumeTreePreference;
    }

    /**
     * Hides the file opened for viewing again, or, when its path is not known, every plain file
     * in the folder.
     */
    private void restoreFiles() {
        if (playingFilePath != null && !playingFilePath.isEmpty()) {
            HideFileOps.restoreHideFile(playingFilePath, getApplicationContext());
            playingFilePath = null;
        } else {
            for (String filePath : UriUtils.listFilePaths(getApplicationContext(), new File(folderPath))) {
                if (!new File(filePath).isDirectory() && HideFileUtils.matchesType(filePath, FileType.typeOther)) {
                    HideFileOps.restoreHideFile(filePath, getApplicationContext());
                }
            }
        }
    }

    public void reloadFiles() {
        files = HideFileDbUtils.queryOtherInFolder(getApplicationContext(), folderPath);
        sortFiles(files);
        if (adapter != null) {
            adapter.setFiles(files);
            updateEmptyState();
        }
    }

    /**
     * Sorts by the saved field and order; an unknown value keeps the database order.
     */
    public void sortFiles(List files) {
        Comparator<HideFile> comparator;
        switch (prefs.getSortBy()) {
            case "SORT_NAME":
                comparator = (f1, f2) -> String.CASE_INSENSITIVE_ORDER.compare(f1.getTitle(), f2.getTitle());
                break;
            case "SORT_DATE":
                comparator = (f1, f2) -> f1.getLastModified().compareTo(f2.getLastModified());
                break;
            case "SORT_SIZE":
                comparator = (f1, f2) -> f1.getSize().compareTo(f2.getSize());
                break;
            default:
                return;
        }
        if (prefs.getOrderBy().equals("DES")) {
            Collections.sort(files, Collections.reverseOrder(comparator));
        } else if (prefs.getOrderBy().equals("ASC")) {
            Collections.sort(files, comparator);
        }
    }

    private void updateSortMenu() {
        if (optionsMenu != null) {
            optionsMenu.findItem(prefs.getOrderBy().equals("DES") ? R.id.descending : R.id.ascending).setChecked(true);
            optionsMenu.findItem(prefs.getSortBy().equals("SORT_DATE") ? R.id.date
                    : prefs.getSortBy().equals("SORT_SIZE") ? R.id.size : R.id.name).setChecked(true);
        }
    }

    private void updateEmptyState() {
        recyclerContainer.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
        emptyLayout.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFileSelected(File dir) {
        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.process_other)
                .content(R.string.please_wait)
                .contentGravity(GravityEnum.CENTER)
                .progress(false, 1000000, true)
                .positiveText(R.string.run_in_background)
                .onPositive((dialog, which) -> ExecuteService.cancelled = true)
                .show();
        progressDialog.setCancelable(false);
        progressDialog.setProgressNumberFormat("%1d MB / %2d MB");

        Intent intent = new Intent(this, ExecuteService.class);
        intent.putExtra("HIDE_OR_UNHIDE", "UNHIDE");
        intent.putExtra("TYPE_FILE", FileType.typeOther);
        intent.putStringArrayListExtra("INTENT_HIDE_FILES", (ArrayList) adapter.getSelectedPaths());
        intent.putStringArrayListExtra("INTENT_HIDE_FILES_ID", (ArrayList) adapter.getSelectedIds());
        intent.putExtra("INTENT_TARGET_FOLDER", dir.getAbsolutePath());
        intent.putExtra("INTENT_RECEIVER", new ProgressResultReceiver(new Handler()));
        ExecuteService.cancelled = false;
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 125) {
            restoreFiles();
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            volumeTreePreference.handleTreeResult(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_hide_file);
        folderPath = getIntent().getStringExtra("INTENT_KEY_HIDE_FOLDER_MODEL");
        setupToolbar(new File(folderPath).getName() + " (" + getString(R.string.locked) + ")");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 7;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 4;
        }

        volumeTreePreference = new StorageAccessHelper(this);
        findViewById(R.id.fab).setOnClickListener(v -> startActivity(new Intent(this, ExploreActivity.class)
                .putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", folderPath)));
        ((TextView) findViewById(R.id.help_add)).setText(R.string.help_add_other);
        ((TextView) findViewById(R.id.sub_help_hide)).setText(R.string.sub_help_hide_other);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerContainer = findViewById(R.id.recyclerview);
        emptyLayout = findViewById(R.id.empty_layout);

        reloadFiles();
        adapter = new RecyclerViewHideOtherAdapter(files, this);
        adapter.setHideItemListener(this);
        if (files.size() > 8 * spanCount) {
            RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscroller);
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setViewsToUseWithScrollBar(R.layout.recycler_view_fast_scroller__fast_scroller,
                    R.id.fastscroller_handle, (ImageView) findViewById(R.id.scroll_bar));
        }

        adAdapter = new ActionListener(this);
        adAdapter.setAdMode(AdModeContainer.AdMode.BANNER2);
        adAdapter.setWrappedAdapter(adapter);
        adapter.setActionListener(adAdapter);
        adAdapter.setMaxAds(prefs.isPremium() ? 0 : 2);
        adAdapter.setAdInterval(spanCount * Math.max(5, files.size() / (spanCount * 2)));
        int adSize = orientation == Configuration.ORIENTATION_LANDSCAPE ? spanCount : spanCount * 2;
        adAdapter.setFirstAdPosition(files.size() <= adSize ? 0 : adSize);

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
                finish();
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
    protected void onPause() {
        super.onPause();
        ExecuteService.cancelled = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adAdapter.destroy();
        unregisterReceiver(screenOffReceiver);
    }

    private class ProgressResultReceiver extends ResultReceiver {
        public ProgressResultReceiver(Handler handler) {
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
                adapter.finishSelection();
                reloadFiles();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                final List<FileResult> results = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                MaterialSimpleListAdapter resultsAdapter = new MaterialSimpleListAdapter((dialog, position, item) ->
                        Toast.makeText(HideOtherActivity.this, results.get(position).isSuccess() ? getString(R.string.success)
                                : results.get(position).getMessage(), Toast.LENGTH_LONG).show());
                ResultPresenter.fillAdapter(HideOtherActivity.this, resultsAdapter, results);
                progressDialog = new MaterialDialog.Builder(HideOtherActivity.this)
                        .title(resultData.getString("INTENT_RESULT_TITLE"))
                        .adapter(resultsAdapter, new LinearLayoutManager(HideOtherActivity.this))
                        .positiveText(R.string.done)
                        .show();
                progressDialog.setCancelable(false);
            }
        }
    }
}
