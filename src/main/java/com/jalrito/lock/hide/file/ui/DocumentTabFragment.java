/*
 * Shows document folders in a grid sorted by name, and starts an unhide of the document files
 * under the adapter's folder path once a target folder passes the storage check. Folders are
 * loaded in x() and again in reloadFolders, and both sort the list before passing it to the
 * adapter. The request Intent carries parallel lists of file names and ids, plus an
 * ExecuteReceiver that feeds progress and the final per-file results back into progressDialog. The
 * static ExecuteService.runInBackground flag is shared with the service: it is reset before each
 * start and set by the dialog's background button.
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.jalrito.lock.hide.file.backend.FileQuery;
import com.jalrito.lock.hide.file.backend.FileType;
import com.jalrito.lock.hide.file.backend.FolderCreator;
import com.jalrito.lock.hide.file.backend.FolderLoader;
import com.jalrito.lock.hide.file.backend.ResultDialogs;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lock.hide.file.backend.service.MessageFile;
import com.jalrito.lock.hide.file.db.FileEntry;
import com.jalrito.lock.hide.file.model.HideFolderModel;
import com.jalrito.lock.hide.file.ui.view.DocumentFolderAdapter;
import com.jalrito.lock.hide.file.util.FileDeleter;
import com.jalrito.lock.hide.file.util.FileSizeFormatter;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseTabFragment;
import com.jalrito.utilscommon.kts.DebugLog;
import com.jalrito.utilscommon.view.GridSpacingItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DocumentTabFragment extends BaseTabFragment {

    private RecyclerView recyclerView;
    private DocumentFolderAdapter adapter;
    /**
     * Holds the last loaded, name-sorted folders. onOpenFolder reads this field, so x() must have
     * loaded it first.
     */
    private List<HideFolderModel> folders;
    private int spanCount;
    /**
     * Holds the progress dialog while a run is going and the results dialog after the run ends.
     * The receiver checks it for null and isShowing before each update.
     */
    private MaterialDialog progressDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.log(toString(), "onCreateView DocumentTabFragment");
        View rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        // Gives four columns in landscape and two in portrait. For any other orientation,
        // spanCount keeps whatever value it already had.
        if(o().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            spanCount = 4;
        }
        else if(o().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            spanCount = 2;
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        // The spacing decoration is built from spanCount, so the column count must be set before
        // this line, and it must match the GridLayoutManager below.
        recyclerView.a(new GridSpacingItemDecoration(spanCount, 8, true));
        recyclerView.setLayoutManager(new GridLayoutManager(n(), spanCount));
        recyclerView.setHasFixedSize(false);
        return rootView;
    }

    @Override
    public void x() {
        super.x();
        folders = FolderLoader.loadDocumentFolders(n());
        sortFolders(folders);
        adapter = new DocumentFolderAdapter(folders, n());
        recyclerView.setAdapter(adapter);
    }

    public void sortFolders(List<HideFolderModel> listFolder){
        // Sorts in place by name, ignoring case, so "notes", "Budget", "taxes" become "Budget",
        // "notes", "taxes". The raw Comparator needs these casts, so every element must be a
        // HideFolderModel.
        Collections.sort(listFolder, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                HideFolderModel hideFolderModel1 = (HideFolderModel) o1;
                HideFolderModel hideFolderModel2 = (HideFolderModel) o2;
                return compareByName(hideFolderModel1, hideFolderModel2);
            }
            public int compareByName(HideFolderModel left, HideFolderModel right) {
                return String.CASE_INSENSITIVE_ORDER.compare(left.getName(), right.getName());
            }
        });
    }

    @Override
    public void onCreateFolder(String passFolderName,String folderName) {
        // Goes on only when checkAccess returns 1; any other result changes nothing. The cast
        // requires the host to be a MainActivity.
        int resultCheckPassword = ((MainActivity)n()).getStorageHelper().checkAccess(new File(passFolderName), n().getApplicationContext());
        if( resultCheckPassword  == 1){
            DebugLog.log(toString(), "createFolder DocumentTabFragment");
            // A false result shows the already-exists message. On success, the grid is refreshed
            // only if x() has already built the adapter.
            boolean checkFolderExist = FolderCreator.createDocumentFolder(passFolderName, folderName, n().getApplicationContext());
            if(!checkFolderExist){
                Toast.makeText(n(), o().getString(R.string.message_create_folder_exist), Toast.LENGTH_LONG).show();
            } else if(adapter != null){
                reloadFolders();
            }
        }
    }

    @Override
    public void reloadFolders() {
        DebugLog.log(toString(), "reload DocumentTabFragment");
        // Replaces the list instead of editing it, then passes the new sorted list to the existing
        // adapter. The adapter must already have been set by x().
        folders = FolderLoader.loadDocumentFolders(n());
        sortFolders(folders);
        adapter.setFolders(folders);
    }

    @Override
    public void onProcessFile(File file) {
        int resultCheckPassword = ((MainActivity) n()).getStorageHelper().checkAccess(file, n().getApplicationContext());
        if( resultCheckPassword == 1 ) {
            progressDialog = new MaterialDialog.Builder(n())
                    .a(R.string.process_document)
                    .c(R.string.please_wait)
                    .a(GravityEnum.CENTER)
                    .a(false, 1000000, true)
                    .d(R.string.run_in_background)
                    .a(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            // Only sets the static flag shared with the service; this handler does
                            // nothing else.
                            ExecuteService.runInBackground = true;
                        }
                    })
                    .e();
            progressDialog.a("%1d MB / %2d MB");
            // The files come from the adapter's folder path, while the restore target is the file
            // argument. Names and ids are both built from this one list, so entry i of each refers
            // to the same file.
            List<FileEntry> listFileHide = FileQuery.getDocumentFiles(n(), adapter.getFolderPath());
            Intent intent = new Intent(n(), ExecuteService.class);
            intent.putExtra("HIDE_OR_UNHIDE", "UNHIDE");
            intent.putExtra("TYPE_FILE", FileType.DOCUMENT);
            intent.putStringArrayListExtra("INTENT_HIDE_FILES", (ArrayList<String>) getFileNames(listFileHide));
            intent.putStringArrayListExtra("INTENT_HIDE_FILES_ID", (ArrayList<String>) getFileIds(listFileHide));
            intent.putExtra("INTENT_TARGET_FOLDER", file.getAbsolutePath());
            // A Handler created here binds to the current thread's Looper, so results arrive on
            // the thread that started the run.
            intent.putExtra("INTENT_RECEIVER", new ExecuteReceiver(new Handler()));
            // Reset before startService so that a background choice left over from an earlier run
            // does not carry into this one.
            ExecuteService.runInBackground = false;
            n().startService(intent);
        }
    }

    @Override
    public void onOpenFolder() {
        // folders is sorted by name on every load, so index 0 is the first folder in
        // case-insensitive order. When there are no folders, a snackbar asks the user to create
        // one.
        if( folders.size() > 0) {
            Intent intent = new Intent(n(), FolderDocumentActivity.class);
            intent.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", folders.get(0).getPath());
            a(intent);
        } else {
            Snackbar.make(w(), R.string.please_create_folder, Snackbar.LENGTH_LONG).c();
        }
    }

    private class ExecuteReceiver extends ResultReceiver {
        public ExecuteReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // 1230: progress update, 1231: status message, 1232: finished
            if(resultCode == 1230) {
                // Skips the update when no dialog exists or when it is no longer showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    Log.v(toString(),"INTENT_RESULT_PROGRESS" +resultData.getInt("INTENT_RESULT_PROGRESS"));
                    progressDialog.a((CharSequence) resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                    progressDialog.b(FileSizeFormatter.toMegabytes(resultData.getLong("INTENT_RESULT_LENGTH_FILE")));
                    progressDialog.a(FileSizeFormatter.toMegabytes(resultData.getLong("INTENT_RESULT_CURRENT_FILE")));
                }
            } else if(resultCode == 1231) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.a((CharSequence) resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                }
                DebugLog.log(toString(), "INTENT_RESULT_MESSAGE" + resultData.getString("INTENT_RESULT_MESSAGE"));
            } else if( resultCode == 1232) {
                final List<MessageFile> messages = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                // When every file of an unhide was restored, the source folder is deleted before
                // the reload, so the reloaded list no longer shows it. A folder holding a file that
                // failed is kept.
                boolean allUnhidden = true;
                for (MessageFile message : messages) {
                    // Any false flag makes the result false; for example, true, false, true gives
                    // false and the folder is kept. An empty list leaves the result true.
                    allUnhidden &= message.getSuccess();
                }
                if (allUnhidden && adapter.getFolderPath() != null) {
                    // This uses the adapter field; the local adapter declared below shadows the
                    // field only from its declaration onward.
                    FileDeleter.delete(new File(adapter.getFolderPath()), l());
                }
                reloadFolders();
                // An exception while dismissing is logged rather than thrown, so the results
                // dialog below is still built.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.e(toString(),"ERROR_NORMAL: " +e.getMessage());
                }

                // This local list adapter shadows the adapter field for the rest of the block.
                MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                    @Override
                    public void onMaterialListItemSelected(MaterialDialog dialog, int position, MaterialSimpleListItem item) {
                        // position is used directly as an index into messages, so the list items
                        // must be added in the same order as messages.
                        MessageFile messageFile = messages.get(position);
                        if(!messageFile.getSuccess()){
                            Toast.makeText(n(), messageFile.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(n(), a(R.string.success),Toast.LENGTH_LONG).show();
                        }
                    }
                });

                ResultDialogs.populate(n(), adapter, messages);

                // progressDialog now refers to the results dialog, which is titled from the Bundle
                // and lists the items that ResultDialogs.populate added.
                progressDialog = new MaterialDialog.Builder(n())
                        .d(R.string.done)
                        .a(resultData.getString("INTENT_RESULT_TITLE"))
                        .a(adapter, new LinearLayoutManager(n()))
                        .a(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                Log.v(toString(), "done");
                            }
                        })
                        .e();
            }
        }
    }

    /**
     * Keeps the query order. getFileIds walks the same list, so the two outputs stay parallel.
     */
    private List<String> getFileNames(List<FileEntry> resultQuery){
        List<String> list = new ArrayList<>();
        for(FileEntry fileEntry : resultQuery) {
            list.add(fileEntry.getName());
        }
        return list;
    }

    private List<String> getFileIds(List<FileEntry> resultQuery){
        List<String> list = new ArrayList<>();
        for(FileEntry fileEntry : resultQuery) {
            // Each id is sent as its string form because the Intent carries a String list.
            list.add(fileEntry.getId().toString());
        }
        return list;
    }
}
