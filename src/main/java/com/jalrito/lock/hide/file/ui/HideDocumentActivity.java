/*
 * Shows the hidden documents recorded in the database for one folder, whose path arrives as an
 * intent extra, in a grid sorted by the saved sort field and order, with an ad adapter wrapped
 * around the document adapter. When items are selected and a destination directory is chosen, it
 * starts ExecuteService with an "UNHIDE" request and a ResultReceiver, which drives a progress
 * dialog and then a dialog listing the per-file results. A screen-off broadcast, or any result for
 * request 125, calls rehideDocuments. That method passes either pendingPlayPath or every
 * document-type file found in the folder to HideFileOps.restoreHideFile. The documents list is
 * shared by the adapter, the empty state, the fast-scroller check and the ad layout, and
 * ExecuteService.cancelled is a static flag that this screen both sets and resets.
 */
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
import android.util.Log;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.ui.view.RecyclerViewHideDocumentAdapter;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;
import com.jalrito.utilscommon.view.RecyclerViewFastScroller;

import dialog.DialogFactory;
import log.Logger;
import adapter.ActionListener;
import com.jalrito.lock.hide.file.backend.service.FileResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Receives selection callbacks from the document adapter and the dialog factory; onFileSelected
 * overrides a method of one of these two interfaces.
 */
public class HideDocumentActivity extends BaseActivity implements RecyclerViewHideDocumentAdapter.SelectionCallback,
        DialogFactory.SelectionListener {

    private RecyclerView recyclerView;

    private RecyclerViewHideDocumentAdapter adapter;

    private String folderPath;
    private RelativeLayout recyclerContainer;
    private LinearLayout emptyLayout;

    /**
     * Raw list of HideFile items; loadDocuments replaces it with a fresh query, so the adapter
     * only sees the new list after setItems, as refreshView does.
     */
    private List documents;
    /**
     * Grid column count, also used by the fast-scroller threshold, the ad spacing and full-width
     * ad rows; onCreate sets it to 7 or 4, so 2 remains only when the orientation is neither
     * landscape nor portrait.
     */
    private int spanCount = 2;

    private FloatingActionButton fabButton;

    /**
     * Null until onCreateOptionsMenu runs, which is why updateSortMenu checks it first.
     */
    private Menu optionsMenu;
    private StorageAccessHelper hideHelper;

    /**
     * When non-null and non-empty, rehideDocuments handles only this path and then clears it.
     */
    public String pendingPlayPath;

    /**
     * Holds the progress dialog while the service runs; the final result branch replaces it with
     * the results dialog.
     */
    private MaterialDialog progressDialog;

    public StorageAccessHelper getHideHelper() {
        return hideHelper;
    }

    public StorageAccessHelper getFolderAccess() { return getHideHelper(); }

    /**
     * Wraps the document adapter and is the adapter actually set on the RecyclerView, so grid
     * positions and view types come from it.
     */
    private ActionListener adAdapter;

    /**
     * Restores documents when the screen is turned off.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only screen-off intents trigger rehideDocuments; any other action is ignored.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.i("BroadcastReceiver " + Intent.ACTION_SCREEN_OFF);
                rehideDocuments();
            }
        }
    };

    /**
     * returns folder name
     *
     * @return folder name
     */
    private String getFolderName() {
        // Takes the text after the last separator, e.g. "/storage/a/Docs" gives "Docs"; a path
        // without a separator gives -1 + 1 = 0, so the whole string is returned.
        return folderPath.substring(folderPath.lastIndexOf(File.separator) + 1);
    }

    /**
     * check if category needs fastscroller or not
     *
     * @return true if fast scroller is needed else false
     */
    private boolean needsFastScroller() {
        // The scroller is needed only past eight rows, e.g. 4 columns in portrait need more than
        // 32 documents and 7 in landscape more than 56.
        return (documents.size() > (8 * spanCount));
    }

    /**
     * Hides again the pending document, or else every document file found in the folder
     */
    private void rehideDocuments() {
        // The pending path takes priority; when it is handled, the folder scan is skipped
        // entirely.
        if (pendingPlayPath != null && pendingPlayPath != "") {
            Logger.i("documentPlay" + pendingPlayPath);
            HideFileOps.restoreHideFile(pendingPlayPath, getApplicationContext());
            // Clearing the path makes the next call fall back to scanning the whole folder.
            pendingPlayPath = null;
        } else {
            // Scans the folder's listed paths, skips directories and passes only files matching
            // the document type to restoreHideFile.
            List<String> listPath = UriUtils.listFilePaths(getApplicationContext(), new File(folderPath));
            for (String filePath : listPath) {
                File file = new File(filePath);
                if (!file.isDirectory()) {
                    if (HideFileUtils.matchesType(file.getAbsolutePath(), FileType.typeDocument)) {
                        Log.v(this.toString(), "restore document when change rotation : ");
                        HideFileOps.restoreHideFile(file.getAbsolutePath(), getApplicationContext());
                    }
                }
            }

        }


    }

    /**
     * Update sort menu
     */
    private void updateSortMenu() {
        if (optionsMenu != null) {
            MenuItem asc = optionsMenu.findItem(R.id.ascending);
            MenuItem dsc = optionsMenu.findItem(R.id.descending);
            MenuItem name = optionsMenu.findItem(R.id.name);
            MenuItem date = optionsMenu.findItem(R.id.date);
            MenuItem size = optionsMenu.findItem(R.id.size);

            // Values other than "ASC" and "DES" leave both order items as they are.
            String al = prefs.getOrderBy();
            switch (al) {
                case "ASC":
                    asc.setChecked(true);
                    dsc.setChecked(false);
                    break;
                case "DES":
                    dsc.setChecked(true);
                    asc.setChecked(false);
                    break;
                default:
                    break;
            }
            // Only the matching item is set checked; this method never unchecks the other two.
            String order = prefs.getSortBy();
            switch (order) {
                case "SORT_NAME":
                    name.setChecked(true);
                    break;
                case "SORT_DATE":
                    date.setChecked(true);
                    break;
                case "SORT_SIZE":
                    size.setChecked(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Load Documents from db with given folder path
     */
    private void loadDocuments() {
        // The fresh list is sorted in place, so it must be mutable for Collections.sort.
        documents = HideFileDbUtils.queryDocumentInFolder(getApplicationContext(), folderPath);
        sortDocuments(documents);
    }

    /**
     * update hint text if no view to display
     */
    private void updateEmptyState() {
        // An empty list hides the grid and fills the help texts with the document-specific
        // strings.
        if (documents.size() == 0) {
            recyclerContainer.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);

            TextView mHelpAdd = findViewById(R.id.help_add);
            mHelpAdd.setText(R.string.help_add_document);

            TextView mSubHelpAdd = findViewById(R.id.sub_help_hide);
            mSubHelpAdd.setText(R.string.sub_help_hide_document);

        } else {
            recyclerContainer.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * refresh view and update empty state
     */
    public void refreshView() {
        // The order matters: the list is reloaded before the adapter gets it, and updateEmptyState
        // reads the new size.
        loadDocuments();
        adapter.setItems(documents);
        updateEmptyState();
    }

    @Override
    public void onFileSelected(File dir) {
        // Only status 1 starts the work; any other status does nothing in this method.
        int status = hideHelper.checkFolderAccess(dir, getApplicationContext());

        if (status == 1) {
            // Starts with a maximum of 1000000 until the first progress result sets the real
            // maximum in MB; the positive button sets the same shared cancelled flag that onPause
            // sets.
            progressDialog = new MaterialDialog.Builder(HideDocumentActivity.this)
                    .title(R.string.process_document).content(R.string.please_wait)
                    .contentGravity(GravityEnum.CENTER).progress(false, 1000000, true)
                    .positiveText(R.string.run_in_background)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            ExecuteService.cancelled = true;

                        }
                    }).show();
            progressDialog.setCancelable(false);
            // Shows current and maximum values, which the receiver fills with MB values from
            // MediaUtils.bytesToMb.
            progressDialog.setProgressNumberFormat("%1d MB / %2d MB");


            Intent intent = new Intent(this, ExecuteService.class);
            // Passes the selected paths and ids from the adapter; both must really be ArrayList
            // instances, or the casts throw ClassCastException.
            intent.putExtra("HIDE_OR_UNHIDE", "UNHIDE");
            intent.putExtra("TYPE_FILE", FileType.typeDocument);
            intent.putStringArrayListExtra("INTENT_HIDE_FILES", (ArrayList) adapter.getSelectedPaths());
            intent.putStringArrayListExtra("INTENT_HIDE_FILES_ID", (ArrayList) adapter.getSelectedIds());

            intent.putExtra("INTENT_TARGET_FOLDER", dir.getAbsolutePath());
            // create a new ResultReceiver on the fly.
            intent.putExtra("INTENT_RECEIVER", new ProgressResultReceiver(new Handler()));
            // Resets the flag just before starting, so a cancel left over from onPause or the
            // dialog button does not carry into this run.
            ExecuteService.cancelled = false;
            startService(intent);


        }
    }

    /**
     * Sorts documents by the saved sort field and order
     *
     * @param files to be sorted
     */
    public void sortDocuments(List files) {
        // Builds six comparators and chooses one by order and then field; the descending ones swap
        // their arguments. Unknown preference values leave the list unsorted.
        Comparator fileNameAsc = new Comparator() {

            public int compare(Object f1, Object f2) {
                String s1 = ((HideFile) f1).getTitle();
                String s2 = ((HideFile) f2).getTitle();

                // Ignores case, so "apple" sorts before "Banana" in ascending order.
                return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
            }
        };

        Comparator fileDateAsc = new Comparator() {
            public int compare(Object f1, Object f2) {
                return ((HideFile) f1).getLastModified().compareTo(((HideFile) f2).getLastModified());
            }
        };

        Comparator sizeAsc = new Comparator() {
            public int compare(Object f1, Object f2) {
                return ((HideFile) f1).getSize().compareTo(((HideFile) f2).getSize());
            }
        };

        Comparator fileNameDes = new Comparator() {

            public int compare(Object f1, Object f2) {
                // Reading f2 first reverses the comparison, which gives descending order without a
                // separate reversal.
                String s1 = ((HideFile) f2).getTitle();
                String s2 = ((HideFile) f1).getTitle();

                return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
            }
        };

        Comparator fileDateDes = new Comparator() {
            public int compare(Object f1, Object f2) {
                return ((HideFile) f2).getLastModified().compareTo(((HideFile) f1).getLastModified());
            }
        };

        Comparator sizeDes = new Comparator() {
            public int compare(Object f1, Object f2) {
                return ((HideFile) f2).getSize().compareTo(((HideFile) f1).getSize());
            }
        };

        // Collections.sort is stable, so documents with equal keys keep the order returned by the
        // query.
        if (prefs.getOrderBy().equals("ASC")) {
            if (prefs.getSortBy().equals("SORT_NAME")) {

                Collections.sort(files, fileNameAsc);
            } else if (prefs.getSortBy().equals("SORT_DATE")) {

                Collections.sort(files, fileDateAsc);
            } else if (prefs.getSortBy().equals("SORT_SIZE")) {

                Collections.sort(files, sizeAsc);
            }
        } else if (prefs.getOrderBy().equals("DES")) {
            if (prefs.getSortBy().equals("SORT_NAME")) {

                Collections.sort(files, fileNameDes);
            } else if (prefs.getSortBy().equals("SORT_DATE")) {
                Collections.sort(files, fileDateDes);
            } else if (prefs.getSortBy().equals("SORT_SIZE")) {

                Collections.sort(files, sizeDes);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.i("onActivityResult" + requestCode);
        // Request 125 hides the documents again when the result comes back, whatever the result
        // code.
        if (requestCode == 125) {
            rehideDocuments();
        }
        // Only a successful result for request 3 passes its intent to handleTreeResult; a
        // cancelled result is dropped.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            hideHelper.handleTreeResult(intent);
        }

    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling the superclass handler.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_hide_file);
        // The extra must be present, because getFolderName on the next call dereferences
        // folderPath.
        folderPath = getIntent().getStringExtra("INTENT_KEY_HIDE_FOLDER_MODEL");


        setupToolbar(getFolderName() + " (" + getString(R.string.locked) + ")");

        if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setElevation(20);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // 7 columns in landscape and 4 in portrait; other orientations keep the default of 2.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 7;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 4;
        }


        // prefs must be set before loadDocuments, because sortDocuments reads the order and field
        // from it.
        prefs = new AppPreferences(getApplicationContext());

        hideHelper = new StorageAccessHelper(HideDocumentActivity.this);

        fabButton = findViewById(R.id.fab);

        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens FolderDocumentActivity with this folder as the target path.
                Intent intent = new Intent(HideDocumentActivity.this, FolderDocumentActivity.class);
                intent.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", folderPath);
                startActivity(intent);
            }
        });

        recyclerView = findViewById(R.id.recycler);
        recyclerContainer = findViewById(R.id.recyclerview);
        emptyLayout = findViewById(R.id.empty_layout);

        // list all documents
        loadDocuments();

        // The fast-scroller check runs once here with the initial list; later refreshes do not
        // attach or remove it.
        adapter = new RecyclerViewHideDocumentAdapter(documents, HideDocumentActivity.this);
        adapter.setSelectionCallback(HideDocumentActivity.this);
        if (needsFastScroller()) {
            RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscroller);
            ImageView scrollBar = findViewById(R.id.scroll_bar);
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setViewsToUseWithScrollBar(R.layout.recycler_view_fast_scroller__fast_scroller,
                    R.id.fastscroller_handle, scrollBar);
        }


        adAdapter = new ActionListener(HideDocumentActivity.this);
        adAdapter.setAdMode(AdModeContainer.AdMode.BANNER2);
        adAdapter.setWrappedAdapter(adapter);
        adapter.setActionListener(adAdapter);
        // Premium users get no ads; everyone else gets at most 2.
        adAdapter.setMaxAds(prefs.isPremium() ? 0 : 2);
        // Integer math, e.g. 4 columns and 100 documents give 100 / 8 = 12, then max(5, 12) = 12,
        // so 48; with 20 documents, 20 / 8 = 2 is raised to 5, giving 20.
        adAdapter.setAdInterval(spanCount * Math.max(5, (documents.size() / (spanCount * 2))));
        int portraitContentSize = spanCount * 2;
        int lanscapeContentSize = spanCount;
        int adSize = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                lanscapeContentSize : portraitContentSize;
        // The first ad follows two rows in portrait (4 × 2 = 8 items) or one row in landscape (7);
        // lists no longer than that put it at position 0, e.g. 6 documents in portrait give 0 and
        // 30 give 8.
        adAdapter.setFirstAdPosition(documents.size() <= adSize ? 0 : adSize);

        GridLayoutManager layoutManager = new GridLayoutManager(HideDocumentActivity.this, spanCount);
        // Positions here are in the wrapping ad adapter, where view type 1 marks an ad.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // ad rows take the full width
                return adAdapter.getItemViewType(position) == 1 ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        // The wrapper is set, not the document adapter, so ads are mixed into the grid.
        recyclerView.setAdapter(adAdapter);
        updateEmptyState();

        lifecycleListener = new BannerAdController(HideDocumentActivity.this, (FrameLayout) findViewById(R.id.mainAdViewLayout));
        // The banner starts only when the folder has documents at creation time.
        if (documents.size() > 0) {
            lifecycleListener.initBanner();
        }

        try {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // Registered at runtime for screen-off only; a failure is just logged, and onDestroy
            // unregisters it.
            registerReceiver(screenOffReceiver, iFilter);
        } catch (Exception e) {
            Logger.e("registerReceiver" + e.getMessage());
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hide_file_menu, menu);
        // Keeps the menu so later sort changes can update its checked items.
        optionsMenu = menu;
        updateSortMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The ad adapter is cleaned up first; the unregister is wrapped in try because it throws
        // when registration had failed.
        if (adAdapter != null) adAdapter.destroy();
        try {
            unregisterReceiver(screenOffReceiver);
        } catch (Exception e) {
            Logger.e("registerReceiver" + e.getMessage());
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.name:
                // Each sort choice saves the preference, updates the checked items and reloads and
                // re-sorts from the database.
                prefs.setSortBy("SORT_NAME");
                updateSortMenu();
                refreshView();
                return true;
            case R.id.size:
                prefs.setSortBy("SORT_SIZE");
                updateSortMenu();
                refreshView();
                return true;
            case R.id.date:
                prefs.setSortBy("SORT_DATE");
                updateSortMenu();
                refreshView();
                return true;
            case R.id.ascending:
                prefs.setOrderBy("ASC");
                updateSortMenu();
                refreshView();
                return true;
            case R.id.descending:
                prefs.setOrderBy("DES");
                updateSortMenu();
                refreshView();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs whenever the screen leaves the foreground, setting the same static flag as the
        // dialog's positive button.
        ExecuteService.cancelled = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * The type Progress result receiver.
     */
    private class ProgressResultReceiver extends ResultReceiver {
        /**
         * Instantiates a new Progress result receiver.
         *
         * @param handler the handler
         */
        public ProgressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Shows the progress, message and result reported by the service in the dialog.
            if (resultCode == 1230) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    Logger.i("INTENT_RESULT_PROGRESS" + resultData.getInt("INTENT_RESULT_PROGRESS"));


                    progressDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));

                    // Both values are sent as byte counts and converted to MB, matching the
                    // dialog's number format.
                    progressDialog.setMaxProgress(MediaUtils.bytesToMb(
                            resultData.getLong("INTENT_RESULT_LENGTH_FILE"))
                    );
                    progressDialog.setProgress(MediaUtils.bytesToMb(
                            resultData.getLong("INTENT_RESULT_CURRENT_FILE"))
                    );
                }
            } else if (resultCode == 1231) {
                // Code 1231 updates only the title and message, and logs the message whether or
                // not the dialog is showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                }
                Logger.i("INTENT_RESULT_MESSAGE" + resultData.getString("INTENT_RESULT_MESSAGE"));


            } else if (resultCode == 1232) {
                // Code 1232 ends the selection mode and reloads the list from the database before
                // the results are shown.
                adapter.finishActionMode();
                refreshView();
                try {
                    // A failure to dismiss is logged so that the results dialog is still built.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    Log.e(this.toString(), "ERROR_NORMAL: " + e.getMessage());
                }
                // Per-file FileResult parcelables sent by the service under this key.
                final List results = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                MaterialSimpleListAdapter resultsAdapter = new MaterialSimpleListAdapter(
                        new MaterialSimpleListAdapter.Callback() {
                            @Override
                            public void onMaterialListItemSelected(MaterialDialog dlg, int position, MaterialSimpleListItem resultItem) {
                                // The position indexes the same list passed to
                                // ResultPresenter.fillAdapter, so the two must stay in the same
                                // order.
                                FileResult result = (FileResult) results.get(position);
                                // A failed item shows its own message; a successful one shows the
                                // generic success string.
                                if (!result.isSuccess()) {
                                    Toast.makeText(HideDocumentActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(HideDocumentActivity.this, getString(R.string.success), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                ResultPresenter.fillAdapter(HideDocumentActivity.this, resultsAdapter, results);
                // Replaces the progress dialog reference with a results dialog; its done button
                // only logs.
                progressDialog = new MaterialDialog.Builder(HideDocumentActivity.this).positiveText(R.string.done)
                        .title(resultData.getString("INTENT_RESULT_TITLE"))
                        .adapter(resultsAdapter, new LinearLayoutManager(HideDocumentActivity.this))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Logger.i("done" );

                            }
                        }).show();
                // Not cancelable, so back presses and outside touches do not close it.
                progressDialog.setCancelable(false);

            }
        }

    }
}
