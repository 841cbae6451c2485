/*
 * Shows hidden photo folders in a grid, creates new photo folders, and unhides every photo of the
 * adapter's folder by handing their paths, ids, a destination and a ResultReceiver to
 * ExecuteService. ExecuteReceiver updates progressDialog on result codes 1230 and 1231. On 1232 it
 * deletes the source folder when every file succeeded, reloads the grid and swaps progressDialog
 * for a per-file result list. The folders, adapter and progressDialog fields are shared by the
 * fragment methods and the receiver. onCreateView has to precede x(), and x() has to precede
 * reload, unhideToFolder and addFiles, which read the adapter or the folder list.
 */
package com.jalrito.lock.hide.file.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.e_2;
import com.afollestad.materialdialogs.f;
import com.jalrito.lock.hide.file.backend.FileQuery;
import com.jalrito.lock.hide.file.backend.FolderCreator;
import com.jalrito.lock.hide.file.backend.FolderLoader;
import com.jalrito.lock.hide.file.backend.FileType;
import com.jalrito.lock.hide.file.backend.ResultDialogs;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lock.hide.file.backend.service.MessageFile;
import com.jalrito.lock.hide.file.db.FileEntry;
import com.jalrito.lock.hide.file.model.HideFolderModel;
import com.jalrito.lock.hide.file.ui.view.PhotoFolderAdapter;
import com.jalrito.lock.hide.file.util.FileDeleter;
import com.jalrito.lock.hide.file.util.FileSizeFormatter;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseFragment;
import com.jalrito.utilscommon.kts.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotoTabFragment extends BaseFragment {
    private RecyclerView recyclerView;
    /**
     * Grid columns: 4 when the view is created in landscape, 2 in portrait.
     */
    private int spanCount;
    /**
     * Loaded and name-sorted in x() and reload; addFiles reads its first element.
     */
    private List<HideFolderModel> folders;
    private PhotoFolderAdapter adapter;
    /**
     * Progress dialog during an unhide, then the result dialog once code 1232 arrives.
     */
    private f progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.log(toString(), "onCreateView PhotoTabFragment");
        final View _view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        // The column count is fixed from the orientation seen at view creation and passed to the
        // GridLayoutManager below.
        if (o().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 4;
        } else if (o().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            spanCount = 2;

        recyclerView = (RecyclerView) _view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(n(), spanCount));
        recyclerView.setHasFixedSize(false);
        return _view;
    }

    /**
     * Rebuilds the adapter from freshly loaded photo folders each time this override runs after
     * super.x(); recyclerView must already exist from onCreateView.
     */
    @Override
    public void x() {
        super.x();
        folders = FolderLoader.loadPhotoFolders(n());

        sortFolders(folders);

        adapter = new PhotoFolderAdapter(folders, n());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Case-insensitive in-place sort by name, so "photos" and "Photos2" order as if both were
     * lower case, and "apple" precedes "Banana".
     */
    public void sortFolders(List<HideFolderModel> folderModels) {
        Collections.sort(folderModels, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareFolders((HideFolderModel) lhs, (HideFolderModel) rhs);
            }

            public int compareFolders(HideFolderModel lhs, HideFolderModel rhs) {
                return String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
            }
        });
    }

    @Override
    public void createFolder(String path, String name) {
        File rootFolder = new File(path);
        // The folder is only created when checkAccess returns 1 for the root; otherwise this
        // method returns without a message.
        if (((MainActivity) n()).getStorageHelper().checkAccess(rootFolder, n().getApplicationContext()) == 1) {
            LogUtils.log(toString(), "createFolder PhotoTabFragment");
            // createPhotoFolder returning false is shown as the folder-exists message; on success
            // the grid reloads once an adapter exists.
            if (FolderCreator.createPhotoFolder(path, name, n().getApplicationContext()) == false) {
                Toast.makeText(n(), o().getString(R.string.message_create_folder_exist), Toast.LENGTH_LONG).show();
            } else {
                if (adapter != null) {
                    reload();
                }
            }
        }
    }

    /**
     * Skips everything when n() returns null; otherwise it still needs the adapter from x().
     */
    @Override
    public void reload() {
        LogUtils.log(toString(), "reload PhotoTabFragment");
        if (n() != null) {
            folders = FolderLoader.loadPhotoFolders(n());
            sortFolders(folders);
            adapter.setFolders(folders);
        }
    }

    /**
     * Unhides all photos of the adapter's folder into the given folder through ExecuteService.
     */
    @Override
    public void unhideToFolder(File folderSrc) {
        // The dialog, intent and service start all depend on checkAccess returning 1 for the
        // destination folder.
        if (((MainActivity) n()).getStorageHelper().checkAccess(folderSrc, n().getApplicationContext()) == 1) {
            // Shown before the service starts, so the receiver's isShowing checks pass for the
            // first progress results.
            progressDialog = new f.a_2(n())
                    .a(R.string.process_photo)
                    .c(R.string.please_wait)
                    .a(e_2.CENTER).a(false, 1000000, true)
                    .d(R.string.run_in_background)
                    .a(new f.j() {
                        @Override
                        public void a(f dialog, com.afollestad.materialdialogs.b_2 which) {
                            // Sets only the shared static ExecuteService.runInBackground; each new
                            // unhide clears it again before starting the service.
                            ExecuteService.runInBackground = true;
                        }
                    })
                    .e();

            progressDialog.a("%1d MB / %2d MB");

            // Photos are queried for the folder the adapter holds, not for folderSrc.
            List<FileEntry> fileEntries = FileQuery.getPhotoFiles(n(), adapter.getFolderPath());

            Intent intent = new Intent(n(), ExecuteService.class);
            intent.putExtra("HIDE_OR_UNHIDE", "UNHIDE");
            intent.putExtra("TYPE_FILE", FileType.PHOTO);
            // Both lists are built from the same entries in the same order, pairing path i with id
            // i; the casts hold because the helpers return ArrayList instances.
            intent.putStringArrayListExtra("INTENT_HIDE_FILES", (ArrayList<String>) fileNames(fileEntries));
            intent.putStringArrayListExtra("INTENT_HIDE_FILES_ID", (ArrayList<String>) fileIds(fileEntries));
            intent.putExtra("INTENT_TARGET_FOLDER", folderSrc.getAbsolutePath());
            // The new Handler binds to the current thread's looper, so results are delivered on
            // that thread.
            intent.putExtra("INTENT_RECEIVER", new ExecuteReceiver(new Handler()));
            // Cleared just before the start, so a previous run_in_background choice does not apply
            // to this run.
            ExecuteService.runInBackground = false;
            n().startService(intent);

        }
    }

    /**
     * Sends FolderPhotoActivity the path of the first sorted folder; with an empty list only a
     * Snackbar appears, and folders must already be loaded by x().
     */
    @Override
    public void addFiles() {
        if (folders.size() > 0) {
            Intent intent = new Intent(n(), FolderPhotoActivity.class);
            intent.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", folders.get(0).getPath());
            startActivity(intent);
        } else {
            Snackbar.make(w(), R.string.please_create_folder, Snackbar.LENGTH_LONG).c();
        }
    }

    /**
     * Inner receiver sharing progressDialog, adapter and reload with the fragment.
     */
    private class ExecuteReceiver extends ResultReceiver {

        public ExecuteReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Code 1230 sets message and title, then the file length and current position after
            // conversion by FileSizeFormatter.toMegabytes.
            if (resultCode == 1230) {
                // progress of the current file
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    LogUtils.log(toString(), "INTENT_RESULT_PROGRESS" + resultData.getInt("INTENT_RESULT_PROGRESS"));
                    progressDialog.a((CharSequence) resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                    progressDialog.b(FileSizeFormatter.toMegabytes(resultData.getLong("INTENT_RESULT_LENGTH_FILE")));
                    progressDialog.a(FileSizeFormatter.toMegabytes(resultData.getLong("INTENT_RESULT_CURRENT_FILE")));
                }
            } else if (resultCode == 1231) {
                // message for the next file
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.a((CharSequence) resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                }
                // Logged even when the dialog is no longer showing.
                LogUtils.log(toString(), "INTENT_RESULT_MESSAGE" + resultData.getString("INTENT_RESULT_MESSAGE"));
            } else if (resultCode == 1232) {
                final List<MessageFile> messages = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                // all files done: the source folder is deleted only when every file was unhidden,
                // so hidden files that failed stay; then the result of each file is shown
                boolean allUnhidden = true;
                // One failed entry makes allUnhidden false for good; three successes keep it true,
                // and an empty list never changes it.
                for (MessageFile message : messages) {
                    allUnhidden &= message.getSuccess();
                }
                // Still the fragment's adapter field here; the same-named local only starts
                // further down.
                if (allUnhidden && adapter.getFolderPath() != null)
                    FileDeleter.delete(new File(adapter.getFolderPath()), l());
                // Reload runs after the possible delete so the grid matches the folders on disk.
                reload();
                // Dismiss errors are caught and logged, so the result list is still shown.
                try {
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    Log.e(toString(), "ERROR_NORMAL: " + ex.getMessage());
                }
                // Local adapter that shadows the field for the rest of this branch; clicking row
                // position shows that MessageFile's error text, or the success string when it
                // succeeded.
                com.afollestad.materialdialogs.b.a_2 adapter = new com.afollestad.materialdialogs.b.a_2(new com.afollestad.materialdialogs.b.a_2.a_3() {
                    @Override
                    public void a(f dialog, int position, com.afollestad.materialdialogs.b.b_2 which) {
                        MessageFile file = messages.get(position);
                        if (file.getSuccess() == false)
                            Toast.makeText(n(), file.getMessage(), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(n(), PhotoTabFragment.this.a(R.string.success), Toast.LENGTH_LONG).show();
                    }
                });
                // The list is filled from messages before it is attached to the dialog below.
                ResultDialogs.fillResultList(n(), adapter, messages);
                // The field now holds the result dialog until the next unhideToFolder builds a new
                // one.
                progressDialog = new f.a_2(n())
                        .d(R.string.done)
                        .a(resultData.getString("INTENT_RESULT_TITLE"))
                        .a(adapter, new LinearLayoutManager(n()))
                        .a(new f.j() {
                            @Override
                            public void a(f dialog, com.afollestad.materialdialogs.b_2 which) {
                                LogUtils.log(toString(), "done");
                            }
                        }).e();
            }
        }
    }

    /**
     * Paths in entry order; an empty entry list gives an empty ArrayList.
     */
    private List<String> fileNames(List<FileEntry> entries) {
        List<String> names = new ArrayList<>();
        for (FileEntry entry : entries) {
            names.add(entry.getPath());
        }
        return names;
    }

    /**
     * Each id as a string, in the same order as fileNames.
     */
    private List<String> fileIds(List<FileEntry> entries) {
        List<String> ids = new ArrayList<>();
        for (FileEntry entry : entries) {
            ids.add(entry.getId().toString());
        }
        return ids;
    }
}
