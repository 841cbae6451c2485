package app.tabs;

import app.ui.adapters.HideDocumentFolderAdapter;
import base.BaseFragment;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Tab that lists hidden document folders in a grid. Unhiding is handed to ExecuteService, and its
 * progress comes back through ExecuteResultReceiver.
 */
public class DocumentTabFragment extends BaseFragment {
    private List<FolderItem> folders = new ArrayList<FolderItem>();
    private HideDocumentFolderAdapter adapter;
    private RecyclerView recyclerView;
    private g3.f_2 progressDialog;
    private int spanCount = 0;

    /**
     * Updates arrive on the looper of the Handler created in unhideFiles, so the dialog is touched
     * from that thread.
     */
    private class ExecuteResultReceiver extends ResultReceiver {
        public ExecuteResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // 1230 carries progress plus two byte counts, converted to MB before display. Updates
            // are dropped once the dialog is no longer showing.
            if (resultCode == 1230) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    Log.v(toString(), "INTENT_RESULT_PROGRESS" + resultData.getInt("INTENT_RESULT_PROGRESS"));
                    progressDialog.E(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));

                    progressDialog.H(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_LENGTH_FILE")));
                    progressDialog.I(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_CURRENT_FILE")));
                }
            } else if (resultCode == 1231) {
                // 1231 carries only a message and a title. The log line runs even when no dialog
                // is showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.E(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                }
                wd.a_2.i("INTENT_RESULT_MESSAGE" + resultData.getString("INTENT_RESULT_MESSAGE"));

            } else if (resultCode == 1232) {
                // 1232 ends the run. Refresh the selected folder, reload the grid, then replace
                // the progress dialog with a result list.
                if (adapter.getFolderSelect() != null) {
                    File file = new File(adapter.getFolderSelect());
                    UriUtils.refreshFolder(file, F());
                }
                reload();
                // Dismissing can throw once the window is gone. The error is only logged so the
                // result list still appears.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                } catch (Exception ex) {
                    Log.e(toString(), "ERROR_NORMAL: " + ex.getMessage());
                }
                final List<FileResult> result = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                k3.a_2 resultAdapter = new k3.a_2(new k3.a_2.a_3() {
                    @Override
                    public void a(g3.f_2 dialog, int index, k3.b_2 item) {
                        // The row index goes straight into result, so the rows must match result
                        // one to one and in order.
                        FileResult current = result.get(index);
                        if (!current.isSuccess()) {
                            Toast.makeText(x(), current.getMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(x(), g0(R.string.success), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                ResultPresenter.fillAdapter(x(), resultAdapter, result);
                progressDialog = new g3.f_2.e_2(x())
                        .G(R.string.done)
                        .P(resultData.getString("INTENT_RESULT_TITLE"))
                        .a(resultAdapter, new LinearLayoutManager(x()))
                        .F(new g3.f_2.k_2() {
                            @Override
                            public void a(g3.f_2 dialog, g3.b_2 which) {
                                Log.v(toString(), "done");
                            }

                        }).L();
            }
        }

    }

    /**
     * Ids in input order, lined up index for index with filePaths. Every id must be non-null.
     */
    private List fileIds(List<HideFile> files) {
        List<String> strings = new ArrayList<>();
        for (HideFile f : files) {
            strings.add(f.getId().toString());
        }
        return strings;
    }

    /**
     * Same order as fileIds, so position i in both lists names the same HideFile.
     */
    private List filePaths(List<HideFile> files) {
        List<String> strings = new ArrayList<>();
        for (HideFile f : files) {
            strings.add(f.getFilePath());
        }
        return strings;
    }

    @Override
    public View H0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        wd.a_2.i("onCreateView DocumentTabFragment");
        View rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        // Four columns in landscape, two in portrait. Both the spacing and the grid below read
        // spanCount, so it is set first.
        if (a0().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 4;
        } else if (a0().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 2;
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        // The spacing is computed from the same spanCount as the GridLayoutManager, and the two
        // must agree for the gaps to line up with the columns.
        recyclerView.j(new GridSpacingItemDecoration(spanCount, 8, true));
        recyclerView.setLayoutManager(new GridLayoutManager(x(), spanCount));
        recyclerView.setHasFixedSize(false);
        adapter = new HideDocumentFolderAdapter(folders, x());
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void Y0() {
        super.Y0();
        reload();

    }

    @Override
    public void createFolder(String password, String nameFolder) {
        // Nothing happens unless checkAccess returns 1, and no message is shown otherwise.
        if (((MainActivity) x()).getStorageHelper().checkAccess(new File(password), x().getApplicationContext()) == 1) {
            wd.a_2.i("createFolder DocumentTabFragment");
            // A false result is reported to the user as a folder that already exists.
            if (!HideFileOps.createDocumentFolder(password, nameFolder, x().getApplicationContext())) {
                Toast.makeText(x(), a0().getString(R.string.message_create_folder_exist), Toast.LENGTH_LONG).show();
            } else {
                // adapter stays null until H0 has run, so no reload is queued before the view
                // exists.
                if (adapter != null) {
                    reload();
                }
            }
        }

    }

    @Override
    public void openFolder() {
        // Needs at least one folder. The first one in sorted order is opened.
        if (folders.size() > 0) {
            Intent intent = new Intent(x(), FolderDocumentActivity.class);
            intent.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", folders.get(0).getPath());
            X1(intent);
        } else {
            Snackbar.i0(j0(), R.string.please_create_folder, Snackbar.LENGTH_LONG).W();
        }
    }


    @Override
    public void unhideFiles(File file) {
        // Same access check as createFolder. Without it no dialog is shown and no service is
        // started.
        if (((MainActivity) x()).getStorageHelper().checkAccess(file, x().getApplicationContext()) == 1) {
            progressDialog = new g3.f_2.e_2(x())
                    .O(R.string.process_document)
                    .f(R.string.please_wait)
                    .i(g3.e_2.CENTER)
                    .J(false, 1000000, true)
                    .G(R.string.run_in_background)
                    .F(new g3.f_2.k_2() {
                        @Override
                        public void a(g3.f_2 dialog, g3.b_2 which) {
                            // Sets the static flag that ExecuteService reads. It is shared by
                            // every run.
                            ExecuteService.cancelled = true;
                        }

                    })
                    .L();
            progressDialog.setCancelable(false);
            progressDialog.J("%1d MB / %2d MB");

            if (adapter.getFolderSelect() != null) {
                List<HideFile> list = HideFileDbUtils.queryDocumentInFolder(x(), adapter.getFolderSelect());
                Intent service_intent = new Intent(x(), ExecuteService.class);
                service_intent.putExtra("HIDE_OR_UNHIDE", "UNHIDE");
                service_intent.putExtra("TYPE_FILE", FileType.typeDocument);
                // These casts hold because filePaths and fileIds always build ArrayLists.
                service_intent.putStringArrayListExtra("INTENT_HIDE_FILES", (ArrayList<String>) filePaths(list));
                service_intent.putStringArrayListExtra("INTENT_HIDE_FILES_ID", (ArrayList<String>) fileIds(list));
                service_intent.putExtra("INTENT_TARGET_FOLDER", file.getAbsolutePath());
                service_intent.putExtra("INTENT_RECEIVER", new ExecuteResultReceiver(new Handler()));
                // Cleared just before the start, so a cancel left over from an earlier run does
                // not stop this one.
                ExecuteService.cancelled = false;
                x().startService(service_intent);
            } else {
                Toast.makeText(x(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                MainApplication.recordException(new Exception("adapter.getFolderSelect() ==null"));

            }


        }
    }

    @Override
    public void reload() {
        wd.a_2.i("reload DocumentTabFragment");
        // Loading runs on the executor, and the adapter update is posted back in loadFolders.
        TaskExecutor.getInstance().getExecutor(1).execute(() -> loadFolders());
    }

    private void updateAdapter() {
        adapter.setFolders(folders);
    }

    @Override
    public int getItemCount() {
        return folders != null ? folders.size() : 0;
    }

    /**
     * Fetching and sorting run on the background thread, and only the adapter update is posted to
     * the UI thread. The load is skipped when x() returns null.
     */
    private void loadFolders() {
        if (x() != null) {
            folders = HideFileUtils.getDocumentFiles(x());
            sortFolders(folders);
            x().runOnUiThread(() -> {
                updateAdapter();
            });
        }
    }

    /**
     * Sorts in place by name, ignoring case, so "docs" comes before "Invoices". Names must be
     * non-null.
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
