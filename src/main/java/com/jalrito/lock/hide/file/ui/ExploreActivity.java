/*
 * Lets the user walk the device storage, pick files and hand them to ExecuteService to be hidden
 * in a chosen folder. browse rebuilds the shared items list for the current directory, or for the
 * storage volumes when currentDir is null, and open, goUp and onBackPressed all navigate by
 * calling it again. Tapped files toggle in selectedPaths, which survives navigation and shows the
 * button; the button opens a folder dialog whose Done starts the service. Progress comes back
 * through ProgressReceiver, which updates the progress dialog and finally shows per-file results.
 */
package com.jalrito.lock.hide.file.ui;

import app.hidefile.FileScanner;
import app.hidefile.FileType;
import app.hidefile.HideFileUtils;
import app.hidefile.ResultPresenter;
import app.media.MediaUtils;
import app.media.StorageAccessHelper;
import app.media.StorageVolumes;
import app.ui.adapters.CheckableFileAdapter;
import app.ui.adapters.FileItem;
import app.ui.adapters.FileListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lock.hide.file.backend.service.FileResult;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;

import model.FolderItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the device's storage from its volumes, selects files of any kind and hides them into a
 * hidden "other" folder.
 */
public class ExploreActivity extends BaseActivity {
    /**
     * Rows shown by adapter; cleared and refilled on every browse, so positions in open refer to
     * the latest listing.
     */
    private final List<FileItem> items = new ArrayList<>();
    /**
     * Absolute paths of the chosen files, kept across directory changes; a path appears at most
     * once because open removes it when already present.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<>();
    private FileListAdapter adapter;
    private CheckableFileAdapter folderAdapter;
    private FloatingActionButton fab;
    private StorageAccessHelper storageHelper;
    private MaterialDialog progressDialog;
    /**
     * Folder the files will be hidden into; starts from the launching intent and changes when a
     * folder is tapped in the dialog.
     */
    private String hideFolderTarget;
    // null while the volumes are listed
    private File currentDir;

    private FileItem item(String name, String path, String type) {
        FileItem item = new FileItem();
        item.setName(name);
        item.setPath(path);
        item.setIconRes(FileScanner.getFileIconRes(type));
        return item;
    }

    /**
     * Lists the volumes when dir is null; else the up row, then the folders, then the files, each by
     * name. Names starting with a dot are left out. A selected file shows a check mark.
     */
    private void browse(File dir) {
        currentDir = dir;
        items.clear();
        if (dir == null) {
            for (StorageVolumes.VolumeInfo volume : StorageVolumes.getVolumes(getApplicationContext())) {
                items.add(item(volume.describe(this), volume.path, volume.internal ? "I_TYPE_PHONE" : "I_TYPE_SDCARD"));
            }
        } else {
            // Row 0 is the up entry whenever a directory is shown; open treats position 0 as up
            // only in that case.
            items.add(item("..", dir.getAbsolutePath(), "I_TYPE_UP"));
            // listFiles returns null for a directory it cannot read, which the next check turns
            // into a listing with only the up row.
            File[] children = dir.listFiles(file -> !file.getName().startsWith("."));
            if (children != null) {
                // Folders sort before files, then by name ignoring case, so b.txt, Music, a.txt
                // and Apps (two folders) list as Apps, Music, a.txt, b.txt.
                Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                        : String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName()));
                for (File child : children) {
                    if (child.isDirectory()) {
                        // Only folders named exactly DCIM or Download get their own icon type; the
                        // match is case sensitive.
                        items.add(item(child.getName(), child.getAbsolutePath(), child.getName().equals("DCIM") ? "I_TYPE_DCIM"
                                : child.getName().equals("Download") ? "I_TYPE_DOWNLOAD" : "I_TYPE_FOLDER"));
                    } else {
                        FileItem fileItem = item(child.getName(), child.getAbsolutePath(), FileScanner.getFileType(child.getName()));
                        fileItem.setSubtitle(Formatter.formatFileSize(this, child.length()));
                        // Selection is matched by absolute path, so a file picked earlier keeps
                        // its check mark when the user returns to its folder.
                        if (selectedPaths.contains(child.getAbsolutePath())) {
                            fileItem.setIconRes(R.drawable.ic_check);
                        }
                        items.add(fileItem);
                    }
                }
            }
        }
        setTitle(dir == null ? getString(R.string.other) : dir.getName());
        // The hide button is shown only while at least one file is selected.
        fab.setVisibility(selectedPaths.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.updateItems(items);
    }

    /**
     * Up from a volume's root goes back to the volume list.
     */
    private void goUp() {
        boolean root = false;
        for (StorageVolumes.VolumeInfo volume : StorageVolumes.getVolumes(getApplicationContext())) {
            // OR-ing across all volumes marks the current directory as a root if any volume's path
            // equals its absolute path.
            root |= volume.path.equals(currentDir.getAbsolutePath());
        }
        // From a volume root the list goes back to the volumes; elsewhere it opens the parent.
        // currentDir must be non-null here, which both callers check first.
        browse(root ? null : currentDir.getParentFile());
    }

    private void open(int position) {
        File file = new File(items.get(position).getPath());
        // Position 0 is the up row only inside a directory; in the volume list it is the first
        // volume.
        if (currentDir != null && position == 0) {
            goUp();
        } else if (file.isDirectory()) {
            browse(file);
        } else {
            // remove returns true when the path was already selected, so one tap toggles: unselect
            // if present, otherwise add.
            if (!selectedPaths.remove(file.getAbsolutePath())) {
                selectedPaths.add(file.getAbsolutePath());
            }
            // Re-listing the same directory refreshes the check marks and the button visibility.
            browse(currentDir);
        }
    }

    /**
     * The hidden "other" folders, the target checked; a tap changes the target, Done hides.
     */
    private void showFolderDialog() {
        List<FileItem> folderItems = new ArrayList<>();
        for (Object folder : HideFileUtils.listOtherFolders(getApplicationContext())) {
            FileItem folderItem = item(((FolderItem) folder).getName(), ((FolderItem) folder).getPath(), "I_TYPE_FOLDER");
            // The current target starts checked, so pressing Done without tapping keeps the folder
            // passed in.
            folderItem.setSelected(folderItem.getPath().equals(hideFolderTarget));
            folderItems.add(folderItem);
        }
        folderAdapter = new CheckableFileAdapter(folderItems, position -> {
            // A tap makes that folder the target and leaves exactly one row checked.
            hideFolderTarget = folderItems.get(position).getPath();
            for (FileItem folderItem : folderItems) {
                folderItem.setSelected(folderItem == folderItems.get(position));
            }
            folderAdapter.notifyDataSetChanged();
        });
        new MaterialDialog.Builder(this)
                .title(R.string.select_folder)
                .adapter(folderAdapter, new LinearLayoutManager(this))
                .positiveText(R.string.done)
                .onPositive((dialog, which) -> hideFiles())
                .show();
    }

    private void hideFiles() {
        // Hiding starts only when checkFolderAccess returns 1; for any other result nothing is
        // sent and the selection stays.
        if (storageHelper.checkFolderAccess(new File(hideFolderTarget), getApplicationContext()) == 1) {
            // The bar's maximum is set later from each progress result; the positive button only
            // sets the shared cancelled flag.
            progressDialog = new MaterialDialog.Builder(this)
                    .title(R.string.process_other)
                    .content(R.string.please_wait)
                    .contentGravity(GravityEnum.CENTER)
                    .progress(false, 1000000, true)
                    .positiveText(R.string.run_in_background)
                    .onPositive((dialog, which) -> ExecuteService.cancelled = true)
                    .show();
            progressDialog.setCancelable(false);
            // Progress and maximum are in megabytes, as converted by MediaUtils.bytesToMb in
            // ProgressReceiver.
            progressDialog.setProgressNumberFormat("%1d MB / %2d MB");

            Intent intent = new Intent(this, ExecuteService.class);
            intent.putExtra("HIDE_OR_UNHIDE", "HIDE");
            intent.putExtra("TYPE_FILE", FileType.typeOther);
            // A copy of the selection is sent, so clearing selectedPaths later does not touch the
            // intent's list.
            intent.putStringArrayListExtra("INTENT_FILES", new ArrayList<>(selectedPaths));
            intent.putExtra("INTENT_TARGET_HIDE_FOLDER", hideFolderTarget);
            intent.putExtra("INTENT_RECEIVER", new ProgressReceiver(new Handler()));
            // The flag is static and is also set by onPause and by the dialog button, so it is
            // reset before each start.
            ExecuteService.cancelled = false;
            startService(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request 3 with RESULT_OK is forwarded to the storage helper's tree handler.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            storageHelper.handleTreeResult(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back climbs one level while a directory is open and leaves the activity only from the
        // volume list.
        if (currentDir != null) {
            goUp();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_file);
        setupToolbar(getString(R.string.other));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Null if the launching intent lacks the extra; then no folder starts checked in the
        // dialog.
        hideFolderTarget = getIntent().getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET");
        storageHelper = new StorageAccessHelper(this);

        adapter = new FileListAdapter(items, this::open);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> showFolderDialog());
        browse(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen sets the static cancelled flag on ExecuteService.
        ExecuteService.cancelled = true;
    }

    private class ProgressReceiver extends ResultReceiver {
        public ProgressReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Codes 1230 and 1231 both update the dialog's title and text; only 1230 also carries
            // byte counts, which are shown in megabytes on the bar.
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
                // Once the run ends the selection is emptied and the listing rebuilt, which also
                // hides the button again.
                selectedPaths.clear();
                browse(currentDir);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Tapping a result shows success or that file's message as a toast.
                final List<FileResult> results = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                MaterialSimpleListAdapter resultsAdapter = new MaterialSimpleListAdapter((dialog, position, item) ->
                        Toast.makeText(ExploreActivity.this, results.get(position).isSuccess() ? getString(R.string.success)
                                : results.get(position).getMessage(), Toast.LENGTH_LONG).show());
                ResultPresenter.fillAdapter(ExploreActivity.this, resultsAdapter, results);
                // The results dialog is stored in the progressDialog field, replacing the finished
                // progress dialog.
                progressDialog = new MaterialDialog.Builder(ExploreActivity.this)
                        .title(resultData.getString("INTENT_RESULT_TITLE"))
                        .adapter(resultsAdapter, new LinearLayoutManager(ExploreActivity.this))
                        .positiveText(R.string.done)
                        .negativeText(R.string.hide_more_other)
                        .onPositive((dialog, which) -> {
                            // Done reopens HideOtherActivity with the target folder, clearing
                            // activities above it, and closes this one.
                            startActivity(new Intent(ExploreActivity.this, HideOtherActivity.class)
                                    .putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", hideFolderTarget)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            finish();
                        })
                        .show();
                progressDialog.setCancelable(false);
            }
        }
    }
}
