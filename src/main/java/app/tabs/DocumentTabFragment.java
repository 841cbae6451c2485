/*
 * Shows the document folders from HideFileUtils.getDocumentFiles in a spaced grid, sorted by name
 * without regard to case, and starts UNHIDE jobs in ExecuteService for the documents of the
 * adapter's selected folder. reload queues loadFolders on a background executor. The sorted result
 * replaces the folders field and reaches the adapter on the UI thread. handleSelectedFile opens a
 * progress dialog before starting the service with parallel path and id lists plus an
 * ExecuteResultReceiver, which updates that dialog and at the end swaps it for a list of per-file
 * results. hideFile opens FolderDocumentActivity on the first folder in sorted order, with no
 * permission request.
 */
package app.tabs;

import app.ui.adapters.HideDocumentFolderAdapter;
import com.jalrito.utilscommon.BaseFragment;
import decoration.GridSpacingItemDecoration;
import task.TaskExecutor;
import app.hidefile.FileType;
import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;
import app.hidefile.ResultPresenter;
import app.media.MediaUtils;
import app.media.UriUtils;
import model.FolderItem;
import com.jalrito.lock.hide.file.backend.service.FileResult;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.ui.FolderDocumentActivity;
import com.jalrito.lock.hide.file.ui.MainActivity;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;

import timber.log.Timber;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DocumentTabFragment extends BaseFragment {
    /**
     * Empty until the first load so getFolderCount and hideFile have a list to read. loadFolders
     * assigns a fresh list rather than editing this one.
     */
    private List<FolderItem> folders = new ArrayList<FolderItem>();
    /**
     * Created in onCreateView. The receiver, handleSelectedFile and updateAdapter use it without
     * checking for null.
     */
    private HideDocumentFolderAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Points at the progress dialog from handleSelectedFile, and later at the result dialog built
     * by the receiver.
     */
    private MaterialDialog progressDialog;
    private int spanCount = 0;

    /**
     * Updates arrive on the looper of the Handler created in handleSelectedFile, so the dialog is touched
     * from that thread.
     */
    private class ExecuteResultReceiver extends ResultReceiver {
        public ExecuteResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // While the dialog is showing, the message, title and byte counts are applied.
            // bytesToMb converts both counts so they match the MB number format, and
            // setMaxProgress replaces the provisional 1000000 maximum.
            if (resultCode == 1230) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    Log.v(toString(), "INTENT_RESULT_PROGRESS" + resultData.getInt("INTENT_RESULT_PROGRESS"));
                    progressDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));

                    progressDialog.setMaxProgress(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_LENGTH_FILE")));
                    progressDialog.setProgress(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_CURRENT_FILE")));
                }
            } else if (resultCode == 1231) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                }
                Timber.i("INTENT_RESULT_MESSAGE" + resultData.getString("INTENT_RESULT_MESSAGE"));

            } else if (resultCode == 1232) {
                if (adapter.getFolderSelect() != null) {
                    File file = new File(adapter.getFolderSelect());
                    UriUtils.refreshFolder(file, getContext());
                }
                reload();
                // An exception while dismissing is only logged, so the result dialog is still
                // shown.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                } catch (Exception ex) {
                    Log.e(toString(), "ERROR_NORMAL: " + ex.getMessage());
                }
                // Rows are looked up by index in this list, so the callback relies on fillAdapter
                // adding one row per FileResult in order.
                final List<FileResult> result = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                MaterialSimpleListAdapter resultAdapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                    @Override
                    public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                        FileResult current = result.get(index);
                        if (!current.isSuccess()) {
                            Toast.makeText(getActivity(), current.getMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.success), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                ResultPresenter.fillAdapter(getActivity(), resultAdapter, result);
                // The result dialog takes over the progressDialog field; its Done button only
                // logs.
                progressDialog = new MaterialDialog.Builder(getActivity())
                        .positiveText(R.string.done)
                        .title(resultData.getString("INTENT_RESULT_TITLE"))
                        .adapter(resultAdapter, new LinearLayoutManager(getActivity()))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Log.v(toString(), "done");
                            }

                        }).show();
            }
        }

    }

    /**
     * Walks the list in the same order as filePaths, so ids and paths pair up by index. Returning
     * an ArrayList keeps the cast in handleSelectedFile valid.
     */
    private List fileIds(List<HideFile> files) {
        List<String> strings = new ArrayList<>();
        for (HideFile f : files) {
            strings.add(f.getId().toString());
        }
        return strings;
    }

    private List filePaths(List<HideFile> files) {
        List<String> strings = new ArrayList<>();
        for (HideFile f : files) {
            strings.add(f.getFilePath());
        }
        return strings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.i("onCreateView DocumentTabFragment");
        View rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        // Four columns in landscape, two in portrait; for any other orientation, spanCount keeps
        // its previous value.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 4;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 2;
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        // The decoration gets the same span count as the layout manager, so the spacing of 8 is
        // spread across the matching number of columns. Each view creation inflates a new
        // RecyclerView, so decorations do not pile up.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 8, true));
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
        recyclerView.setHasFixedSize(false);
        adapter = new HideDocumentFolderAdapter(folders, getActivity());
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume keeps the grid current after the user returns from other
        // screens.
        reload();

    }

    @Override
    public void createFolder(String path, String nameFolder) {
        // Proceeds only when checkAccess returns 1 for the parent path.
        if (((MainActivity) getActivity()).getStorageHelper().checkAccess(new File(path), getActivity().getApplicationContext()) == 1) {
            Timber.i("createFolder DocumentTabFragment");
            // A false result from createDocumentFolder is shown as the folder-already-exists
            // message.
            if (!HideFileOps.createDocumentFolder(path, nameFolder, getActivity().getApplicationContext())) {
                Toast.makeText(getActivity(), getResources().getString(R.string.message_create_folder_exist), Toast.LENGTH_LONG).show();
            } else {
                // adapter stays null until onCreateView has run, so no reload is queued before the view
                // exists.
                if (adapter != null) {
                    reload();
                }
            }
        }

    }

    @Override
    public void hideFile() {
        // The target is always the first folder in name order; with no folders, a Snackbar asks
        // the user to create one.
        if (folders.size() > 0) {
            Intent intent = new Intent(getActivity(), FolderDocumentActivity.class);
            intent.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", folders.get(0).getPath());
            startActivity(intent);
        } else {
            Snackbar.make(getView(), R.string.please_create_folder, Snackbar.LENGTH_LONG).show();
        }
    }


    @Override
    public void handleSelectedFile(File file) {
        if (((MainActivity) getActivity()).getStorageHelper().checkAccess(file, getActivity().getApplicationContext()) == 1) {
            // Opened before the service starts so early updates find it showing. It is determinate
            // with a provisional maximum of 1000000, and its positive button only sets
            // ExecuteService.cancelled to true.
            progressDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.process_document)
                    .content(R.string.please_wait)
                    .contentGravity(GravityEnum.CENTER)
                    .progress(false, 1000000, true)
                    .positiveText(R.string.run_in_background)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            ExecuteService.cancelled = true;
                        }

                    })
                    .show();
            // Back presses and outside taps cannot close it.
            progressDialog.setCancelable(false);
            // Renders current and maximum megabytes; for example, "3 MB / 10 MB".
            progressDialog.setProgressNumberFormat("%1d MB / %2d MB");

            if (adapter.getFolderSelect() != null) {
                // The documents recorded for the selected folder, sent as two lists in the same
                // order.
                List<HideFile> list = HideFileDbUtils.queryDocumentInFolder(getActivity(), adapter.getFolderSelect());
                Intent service_intent = new Intent(getActivity(), ExecuteService.class);
                service_intent.putExtra("HIDE_OR_UNHIDE", "UNHIDE");
                service_intent.putExtra("TYPE_FILE", FileType.typeDocument);
                service_intent.putStringArrayListExtra("INTENT_HIDE_FILES", (ArrayList<String>) filePaths(list));
                service_intent.putStringArrayListExtra("INTENT_HIDE_FILES_ID", (ArrayList<String>) fileIds(list));
                service_intent.putExtra("INTENT_TARGET_FOLDER", file.getAbsolutePath());
                service_intent.putExtra("INTENT_RECEIVER", new ExecuteResultReceiver(new Handler()));
                // Reset right before starting so a flag set during an earlier job does not affect
                // this one.
                ExecuteService.cancelled = false;
                getActivity().startService(service_intent);
            } else {
                // No selected folder: close the dialog, tell the user and report the case.
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                MainApplication.recordException(new Exception("adapter.getFolderSelect() ==null"));

            }


        }
    }

    @Override
    public void reload() {
        Timber.i("reload DocumentTabFragment");
        // Every call queues a separate load; if two overlap, the one that reaches the UI thread
        // last sets folders.
        TaskExecutor.getInstance().getExecutor(1).execute(() -> loadFolders());
    }

    private void updateAdapter() {
        // Called on the UI thread after folders has been replaced, handing the new list to the
        // adapter through setItems.
        adapter.setItems(folders);
    }

    @Override
    public int getFolderCount() {
        return folders != null ? folders.size() : 0;
    }

    /**
     * Fetching and sorting run on the background thread; the sorted list replaces the shown one on
     * the UI thread, with the adapter update. The load is skipped when getActivity() returns null.
     */
    private void loadFolders() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            List<FolderItem> list = HideFileUtils.getDocumentFiles(activity);
            sortFolders(list);
            activity.runOnUiThread(() -> {
                folders = list;
                updateAdapter();
            });
        }
    }

    /**
     * Sorts the given list in place, ignoring case; for "notes", "Bills", "archive" the result is
     * "archive", "Bills", "notes". The list must be modifiable and names must not be null.
     */
    public void sortFolders(List<FolderItem> data) {
        Collections.sort(data, new Comparator<FolderItem>() {

            @Override
            public int compare(FolderItem o1, FolderItem o2) {
                String name1 = o1.getName();
                String name2 = o2.getName();

                return String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
            }
        });
    }

}
