/*
 * Lists the document folders on the device in a grid whose adapter is wrapped by an ad manager
 * that inserts banner slots between folder cells. onCreate loads the folders already recorded in
 * the database, sorts them, shows a "please wait" empty state and starts loadDocuments.
 * loadDocuments scans every storage volume, rewrites the local file table, and calls
 * syncLocalFiles to bring the stored document records in line with the scan. It then reloads,
 * re-sorts and redisplays the folders on the UI thread. The loading flag and the saved menu are
 * shared between the scan callback and the menu code, so the refresh icon spins during a scan and
 * a second refresh is refused until it ends.
 */
package com.jalrito.lock.hide.file.ui;

import android.content.res.Configuration;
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
import app.media.MediaUtils;
import app.media.StorageVolumes;
import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.db.LocalFile;
import com.jalrito.lock.hide.file.ui.view.RecyclerViewFolderDocumentAdapter;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;
import com.jalrito.utilscommon.view.RecyclerViewFastScroller;

import ads.AdModeContainer;

import log.Logger;

import model.FolderModel;

import adapter.ActionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderDocumentActivity extends BaseActivity {

    /**
     * Folder extra from the launching intent; it is only handed to the adapter.
     */
    private String targetFolder;
    /**
     * Raw list of FolderModel items; it is replaced, not mutated, after each scan, and the new
     * list is handed to the adapter.
     */
    private ArrayList documents;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private RelativeLayout recyclerContainer;

    private ActionListener adManager;
    private RecyclerViewFolderDocumentAdapter adapter;
    /**
     * True from the start of loadDocuments until its UI runnable finishes; it blocks a second
     * refresh and tells a late-created menu to start spinning.
     */
    private boolean loading = false;
    /**
     * Kept so the scan callback can find the refresh item and stop its animation; it stays null
     * until the options menu is created.
     */
    private Menu menu;
    /**
     * Grid columns: 4 in landscape, otherwise 2. It also scales the ad spacing and the
     * fast-scroller threshold.
     */
    private int spanCount = 2;

    /**
     * True when the folders fill more than eight grid rows, e.g. more than 16 folders with 2
     * columns. It is checked once in onCreate, so later scans do not attach a fast scroller.
     */
    private boolean needsFastScroller() {
        return documents.size() > spanCount * 8;
    }

    /**
     * Sorts in place, case-insensitively, so "apple" comes before "Banana".
     */
    private void sortByName(ArrayList<FolderModel> documentModels) {
        Collections.sort(documentModels, new Comparator<FolderModel>() {
            public int compareDocumentNames(FolderModel first, FolderModel second) {
                String nameOne = first.getName();
                String nameTwo = second.getName();
                return String.CASE_INSENSITIVE_ORDER.compare(nameOne, nameTwo);
            }

            public int compare(FolderModel first, FolderModel second) {
                return compareDocumentNames(first, second);
            }
        });
    }

    /**
     * The item's action view spins forever (repeat count -1) and is made unclickable, so it can't
     * be tapped again while a scan runs. A null item or action view is ignored.
     */
    private void startRefreshAnimation(MenuItem refreshItem) {
        Animation rotation;
        if (refreshItem != null && refreshItem.getActionView() != null) {
            rotation = AnimationUtils.loadAnimation(this, R.anim.refresh_icon_rotate);
            rotation.setRepeatCount(-1);
            refreshItem.getActionView().startAnimation(rotation);
            refreshItem.getActionView().setClickable(false);
        }
    }

    /**
     * Undoes startRefreshAnimation and makes the action view clickable again.
     */
    private void stopRefreshAnimation(MenuItem refreshItem) {
        if (refreshItem.getActionView() != null) {
            refreshItem.getActionView().clearAnimation();
            refreshItem.getActionView().setClickable(true);
        }
    }

    private void refreshEmptyState() {
        updateEmptyState(false);
    }

    /**
     * With no folders, the grid is hidden and the empty layout shows either a wait message with
     * the sub-text hidden (showLoader) or the "no documents" help with its sub-text. With any
     * folders, the grid is shown instead.
     */
    private void updateEmptyState(boolean showLoader) {
        if (documents.size() == 0) {
            recyclerContainer.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            if (showLoader) {
                ((TextView) findViewById(R.id.help_no)).setText(getText(R.string.please_wait));
                findViewById(R.id.sub_help_no).setVisibility(View.GONE);
                return;
            }
            ((TextView) findViewById(R.id.help_no)).setText(getText(R.string.help_no_document));
            ((TextView) findViewById(R.id.sub_help_no)).setText(getText(R.string.sub_help_no_document));
            findViewById(R.id.sub_help_no).setVisibility(View.VISIBLE);
            return;
        }
        recyclerContainer.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * The flag is set before the scan starts and cleared only inside the UI runnable, after the
     * list has been replaced.
     */
    public void loadDocuments() {
        loading = true;

        List<String> roots = new ArrayList<>();

        for (StorageVolumes.VolumeInfo v : StorageVolumes.getVolumes(getApplicationContext())) {
            roots.add(v.path);
        }

        // The scanner reports once, through onScanFinished, with every file it found under the
        // given roots.
        FileScanner scanner = new FileScanner(5, getApplicationContext());

        scanner.setListener(new FileScanner.ScanListener() {

            @Override
            public void onScanFinished(List<LocalFile> files) {

                Logger.i("size Documents" + files.size());
                long time1 = System.currentTimeMillis();
                // The whole local file table is cleared before the insert, so it holds only this
                // scan's results, and the document query below sees only them.
                LocalFileDbUtils.deleteAllLocalFiles(getApplicationContext());
                LocalFileDbUtils.insertLocalFiles(getApplicationContext(), files);
                Logger.i("INSERT LOCAL FILES" + (System.currentTimeMillis() - time1));

                long time2 = System.currentTimeMillis();
                List<LocalFile> localFilesDocument = LocalFileDbUtils.queryDocumentFiles(getApplicationContext());
                Logger.i("get LOCAL Document FILES" + (System.currentTimeMillis() - time2));

                // The sync runs before the UI work, so getDocumentFolders in the runnable reads
                // the updated records.
                syncLocalFiles(localFilesDocument);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // The layout manager state is saved before the adapter gets the new list
                        // and is restored afterwards, so the grid keeps its scroll position
                        // instead of jumping to the top.
                        Parcelable recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();

                        documents = ActiveFileQueries.getDocumentFolders(getApplicationContext());

                        sortByName(documents);

                        adapter.updateItems(documents);

                        refreshEmptyState();

                        recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);

                        loading = false;

                        if (menu != null) {
                            FolderDocumentActivity.this.stopRefreshAnimation(menu.findItem(R.id.refresh));
                        }
                    }
                });
            }
        });

        scanner.scan(roots);
    }

    /**
     * Runs in two passes against the stored records. First it deletes every stored document whose
     * path is not a key in the scanned-name map. Then it re-reads the remaining records and
     * inserts scanned files that are new or whose modification time changed. If two scanned files
     * share a name, the later one wins in the map.
     */
    public void syncLocalFiles(List<LocalFile> localFiles) {

        long time1 = System.currentTimeMillis();

        // get current supported files
        List<ActiveFile> activeFiles = ActiveFileQueries.getDocuments(getApplicationContext());

        // saved files no longer found on storage
        List<ActiveFile> toDeleteDocuments = new ArrayList<>();

        // local files by name
        Map<String, LocalFile> localInfoDocumentMap = new HashMap<>();

        for (LocalFile documentFile : localFiles) {
            localInfoDocumentMap.put(documentFile.getName(), documentFile);
        }

        Logger.i("time1:" + (System.currentTimeMillis() - time1));

        // check for deleted files
        for (ActiveFile audioFile : activeFiles) {
            // The map is keyed by LocalFile.getName(), and the lookup here uses the stored file
            // path.
            LocalFile documentFile = localInfoDocumentMap.get(audioFile.getFilePath());
            if (documentFile == null) {
                toDeleteDocuments.add(audioFile);
            }
        }

        // delete deleted files
        ActiveFileQueries.deleteAll(getApplicationContext(), toDeleteDocuments);

        Logger.i("tim2: " + (System.currentTimeMillis() - time1));

        //check for new files

        List<ActiveFile> toInsertDocuments = new ArrayList<>();

        List<ActiveFile> filePaths = MediaUtils.toActiveFiles(localFiles);

        // Queried again, after the deletions, so the comparison below does not see the removed
        // records.
        List<ActiveFile> activeFiles1 = ActiveFileQueries.getDocuments(getApplicationContext());

        Logger.i("tim3:" + (System.currentTimeMillis() - time1));

        // get files already in database
        Map<String, ActiveFile> savedModifiedDocumentMap = new HashMap<>();

        for (ActiveFile activeFile : activeFiles1) {
            savedModifiedDocumentMap.put(activeFile.getFilePath(), activeFile);
        }

        Logger.i("tim4:" + (System.currentTimeMillis() - time1));
        // get files without an id that are not in the database yet, or have a new modified date
        for (int idx = 0; idx < filePaths.size(); idx++) {
            ActiveFile tempDocumentFile = savedModifiedDocumentMap.get(filePaths.get(idx).getFilePath());
            // Example: a stored record for path P has lastModified 100 and the scan reports 200
            // for P, so the entry is a candidate; a path with no stored record is also a
            // candidate.
            if (tempDocumentFile == null || !tempDocumentFile.getLastModified().equals(filePaths.get(idx).getLastModified())) {
                // Only converted files without an id are queued; candidates that already carry an
                // id are skipped.
                if (filePaths.get(idx).getId() == null) {
                    toInsertDocuments.add(filePaths.get(idx));
                }
            }
        }

        ActiveFileQueries.insertOrReplaceAll(getApplicationContext(), toInsertDocuments);
        Logger.i("syncDocuments" + (System.currentTimeMillis() - time1));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folders_file);
        setupToolbar(getResources().getString(R.string.document_in_storage) + " (" + getString(R.string.in_storage) + ")");
        prefs = new AppPreferences(this);
        if (toolbar != null && getActionBarCompat() != null) {
            getActionBarCompat().setElevation(20.0f);
            getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        }

        // Orientations other than landscape and portrait keep the default of 2 columns.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 4;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 2;
        }
        targetFolder = getIntent().getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET");
        documents = ActiveFileQueries.getDocumentFolders(getApplicationContext());

        emptyLayout = findViewById(R.id.empty_layout);
        sortByName(documents);
        recyclerView = findViewById(R.id.recycler);
        recyclerContainer = findViewById(R.id.recyclerview);
        if (needsFastScroller()) {
            RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscroller);
            ImageView scrollBar = findViewById(R.id.scroll_bar);
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setViewsToUseWithScrollBar(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_handle, scrollBar);
        }
        adapter = new RecyclerViewFolderDocumentAdapter(documents, this, targetFolder);

        adManager = new ActionListener(this);
        adManager.setAdMode(AdModeContainer.AdMode.BANNER);
        adManager.setAdapter(adapter);

        // Premium users get no ad slots; everyone else gets at most two.
        adManager.setMaxAds(prefs.isPremium() ? 0 : 2);

        // There are at least five rows between ads, more for long lists. Portrait with 40 folders
        // gives 2 × max(5, 40/4 = 10) = 20 items; with 12 folders it gives 2 × max(5, 3) = 10.
        adManager.setAdInterval(spanCount * Math.max(5, documents.size() / (2 * spanCount)));
        int placeholdersBeforeFirstAd;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            placeholdersBeforeFirstAd = spanCount;
        } else {
            placeholdersBeforeFirstAd = 2 * spanCount;
        }

        // The first ad goes after two rows in portrait or one row in landscape (4 items either
        // way), or at position 0 when there aren't more folders than that, e.g. 3 folders in
        // portrait.
        adManager.setFirstAdPosition(documents.size() > placeholdersBeforeFirstAd
                ? placeholdersBeforeFirstAd : 0);

        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);

        // items of type 1 take the full row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions come from the ad manager because it is the adapter the grid actually
                // binds, so they count ad slots as well as folders.
                return adManager.getItemViewType(position) != 1 ? 1 : spanCount;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adManager);

        // The wait message is shown before the scan starts, so an empty initial list doesn't
        // briefly claim there are no documents.
        updateEmptyState(true);
        loadDocuments();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.folder_file_menu, menu);
        this.menu = menu;
        if (menu != null) {
            final MenuItem refreshItem = menu.findItem(R.id.refresh);
            // A custom action view does not fire the menu item's selection by itself, so its click
            // is forwarded through performIdentifierAction, which reaches onOptionsItemSelected.
            refreshItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FolderDocumentActivity.this.menu.performIdentifierAction(refreshItem.getItemId(), 0);
                }
            });
            // The scan started in onCreate may still be running when the menu is created; the spin
            // starts here so the icon reflects it.
            if (loading) {
                startRefreshAnimation(refreshItem);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers an activity destroyed before onCreate created the ad manager.
        if (adManager != null) {
            adManager.release();
        }
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // This id triggers back navigation and consumes the event.
        if (id == 16908332) {
            super.onBackPressed();
            return true;
        } else if (id == R.id.refresh && !loading) {
            startRefreshAnimation(menu.findItem(R.id.refresh));
            loadDocuments();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }
}
