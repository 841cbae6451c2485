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
import com.jalrito.lock.hide.file.ui.view.RecyclerViewHideAudioAdapter;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;

import adapter.ActionListener;
import dialog.DialogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One hidden audio folder, the folder path given as INTENT_KEY_HIDE_FOLDER_MODEL: its files sorted
 * as saved, play one (re-hidden when the player returns or the screen turns off), unhide or delete
 * the selection, add more.
 */
public class HideAudioActivity extends BaseActivity implements RecyclerViewHideAudioAdapter.Callback,
        DialogFactory.SelectionListener {

    public String playingFilePath;
    private String folderPath;
    private List<HideFile> files;
    private RecyclerViewHideAudioAdapter adapter;
    private ActionListener adAdapter;
    private StorageAccessHelper permissionHelper;
    private MaterialDialog progressDialog;
    private Menu optionsMenu;
    private int spanCount = 2;

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restoreAudios();
        }
    };

    public StorageAccessHelper getPermissionHelper() {
        return permissionHelper;
    }

    /**
     * Hides again the file handed to the player, or else every plain audio file in the folder.
     */
    private void restoreAudios() {
        if (playingFilePath != null && !playingFilePath.isEmpty()) {
            HideFileOps.restoreHideFile(playingFilePath, getApplicationContext());
            playingFilePath = null;
        } else {
            for (String path : UriUtils.listFilePaths(getApplicationContext(), new File(folderPath))) {
                if (!new File(path).isDirectory() && HideFileUtils.matchesType(path, FileType.typeAudio)) {
                    HideFileOps.restoreHideFile(path, getApplicationContext());
                }
            }
        }
    }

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
            Collections.sort(list, Collections.reverseOrder(comparator));
        }
    }

    private void loadFiles() {
        files = HideFileDbUtils.queryAudioInFolder(getApplicationContext(), folderPath);
        sortFiles(files);
    }

    private void updateEmptyState() {
        boolean empty = files.isEmpty();
        findViewById(R.id.recyclerview).setVisibility(empty ? View.GONE : View.VISIBLE);
        findViewById(R.id.empty_layout).setVisibility(empty ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.help_add)).setText(R.string.help_add_audio);
        ((TextView) findViewById(R.id.sub_help_hide)).setText(R.string.sub_help_hide_audio);
    }

    public void reloadFiles() {
        loadFiles();
        adapter.setFiles(files);
        updateEmptyState();
    }

    private void updateSortMenu() {
        if (optionsMenu != null) {
            int order = prefs.getOrderBy().equals("DES") ? R.id.descending : R.id.ascending;
            int sort = prefs.getSortBy().equals("SORT_DATE") ? R.id.date : prefs.getSortBy().equals("SORT_SIZE") ? R.id.size : R.id.name;
            optionsMenu.findItem(order).setChecked(true);
            optionsMenu.findItem(sort).setChecked(true);
        }
    }

    @Override
    public void onFileSelected(File dir) {
        if (permissionHelper.checkFolderAccess(dir, getApplicationContext()) == 1) {
            progressDialog = new MaterialDialog.Builder(this)
                    .title(R.string.process_audio).content(R.string.please_wait)
                    .contentGravity(GravityEnum.CENTER).progress(false, 1000000, true)
                    .positiveText(R.string.run_in_background)
                    .onPositive((dialog, which) -> ExecuteService.cancelled = true).show();
            progressDialog.setCancelable(false);
            progressDialog.setProgressNumberFormat("%1d MB / %2d MB");

            Intent intent = new Intent(this, ExecuteService.class);
            intent.putExtra("HIDE_OR_UNHIDE", "UNHIDE");
            intent.putExtra("TYPE_FILE", FileType.typeAudio);
            intent.putStringArrayListExtra("INTENT_HIDE_FILES", (ArrayList<String>) adapter.getSelectedPaths());
            intent.putStringArrayListExtra("INTENT_HIDE_FILES_ID", (ArrayList<String>) adapter.getSelectedIds());
            intent.putExtra("INTENT_TARGET_FOLDER", dir.getAbsolutePath());
            intent.putExtra("INTENT_RECEIVER", new ProgressResultReceiver(new Handler()));
            ExecuteService.cancelled = false;
            startService(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 125) {
            restoreAudios();
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            permissionHelper.handleTreeResult(intent);
        }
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
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 7;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 4;
        }
        permissionHelper = new StorageAccessHelper(this);

        findViewById(R.id.fab).setOnClickListener(v -> {
            Intent intent = new Intent(this, FolderAudioActivity.class);
            intent.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", folderPath);
            startActivity(intent);
        });

        loadFiles();
        adapter = new RecyclerViewHideAudioAdapter(files, this);
        adapter.setCallback(this);

        adAdapter = new ActionListener(this);
        adAdapter.setAdMode(AdModeContainer.AdMode.BANNER2);
        adAdapter.setWrappedAdapter(adapter);
        adapter.setSelectionHelper(adAdapter);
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
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adAdapter);
        updateEmptyState();

        lifecycleListener = new BannerAdController(this, (FrameLayout) findViewById(R.id.mainAdViewLayout));
        if (!files.isEmpty()) {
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
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.name || id == R.id.date || id == R.id.size) {
            prefs.setSortBy(id == R.id.name ? "SORT_NAME" : id == R.id.date ? "SORT_DATE" : "SORT_SIZE");
        } else if (id == R.id.ascending || id == R.id.descending) {
            prefs.setOrderBy(id == R.id.ascending ? "ASC" : "DES");
        } else {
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
                adapter.finishSelection();
                reloadFiles();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                final List<FileResult> results = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                MaterialSimpleListAdapter resultsAdapter = new MaterialSimpleListAdapter((dialog, position, item) -> {
                    FileResult result = results.get(position);
                    Toast.makeText(HideAudioActivity.this, result.isSuccess() ? getString(R.string.success) : result.getMessage(), Toast.LENGTH_LONG).show();
                });
                ResultPresenter.fillAdapter(HideAudioActivity.this, resultsAdapter, results);
                progressDialog = new MaterialDialog.Builder(HideAudioActivity.this).positiveText(R.string.done)
                        .title(resultData.getString("INTENT_RESULT_TITLE"))
                        .adapter(resultsAdapter, new LinearLayoutManager(HideAudioActivity.this)).show();
                progressDialog.setCancelable(false);
            }
        }
    }
}
