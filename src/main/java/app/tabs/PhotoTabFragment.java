/*
 * Shows the photo folders as a sorted grid and unhides the photos of a selected folder into a
 * chosen target folder. reload loads the folders on a TaskExecutor executor with getPhotoFiles,
 * sorts them by name and swaps them into the adapter on the UI thread. hideFile opens
 * FolderPhotoActivity for the first folder directly on API levels below 34; from 34 on it first
 * requests media permissions through permissionLauncher, and onPermissionResult either opens that
 * screen or the app settings dialog. handleSelectedFile starts ExecuteService with the folder's
 * file paths and ids, and PhotoProgressReceiver, sharing the progressDialog field, feeds progress
 * back, reloads on finish and shows per-file results.
 */
package app.tabs;

import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;
import app.hidefile.FileType;
import app.hidefile.ResultPresenter;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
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
import com.jalrito.lock.hide.file.ui.FolderPhotoActivity;
import com.jalrito.lock.hide.file.ui.MainActivity;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import model.FolderItem;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.PermissionChecker;

import app.ui.adapters.PhotoAdapter;
import app.media.MediaUtils;
import app.media.UriUtils;

import com.jalrito.lock.hide.file.backend.service.FileResult;
import task.TaskExecutor;
import log.Logger;
import pub.devrel.easypermissions.AppSettingsDialog;

import com.jalrito.utilscommon.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * onResume, a successful createFolder and the receiver's finish code each call reload, so the grid
 * is re-read after each of them.
 */
public class PhotoTabFragment extends BaseFragment {
    /**
     * Registered in the constructor because registerForActivityResult must be called before the
     * fragment is created; launching it later from hideFile delivers the answer to
     * onPermissionResult.
     */
    ActivityResultLauncher permissionLauncher;

    /**
     * Replaced, not edited, by each background load, so the adapter only gets new data through
     * setItems.
     */
    private List folders;
    /**
     * Null until onCreateView; it also keeps the selected folder that handleSelectedFile and the
     * receiver read through getFolderSelect.
     */
    private PhotoAdapter adapter;
    private RecyclerView recyclerView;
    private int spanCount;
    /**
     * Holds the progress dialog from handleSelectedFile, and after the finish code the results
     * dialog, since the receiver reuses the field.
     */
    private MaterialDialog progressDialog;

    /**
     * The raw Map cast lets onPermissionResult look up permission names as keys with Boolean
     * values.
     */
    public PhotoTabFragment() {
        folders = new ArrayList();
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                result -> onPermissionResult((Map) result)
        );
    }

    /**
     * Same order as extractPaths, so index i in the ids and paths lists refers to one record; a
     * null id throws NullPointerException.
     */
    private List extractIds(List<HideFile> items) {
        List ids = new ArrayList();

        for (HideFile item : items) {
            ids.add(item.getId().toString());
        }

        return ids;
    }

    /**
     * Returns an ArrayList so the ArrayList<String> casts in handleSelectedFile succeed.
     */
    private List extractPaths(List<HideFile> items) {
        List paths = new ArrayList();

        for (HideFile item : items) {
            paths.add(item.getFilePath());
        }

        return paths;
    }

    /**
     * A permission missing from the map counts as denied. READ_MEDIA_IMAGES or
     * READ_MEDIA_VISUAL_USER_SELECTED (access to the photos the user selected) must be granted.
     * Otherwise the app settings dialog opens in place of the folder screen.
     */
    private void onPermissionResult(Map result) {
        Boolean readImages = (Boolean) result.getOrDefault("android.permission.READ_MEDIA_IMAGES", Boolean.FALSE);
        Boolean readVideos = (Boolean) result.getOrDefault("android.permission.READ_MEDIA_VIDEO", Boolean.FALSE);
        Boolean readVisualUserSelected = (Boolean) result.getOrDefault("android.permission.READ_MEDIA_VISUAL_USER_SELECTED", Boolean.FALSE);

        // Example: images denied but user-selected access granted passes, and so does images
        // granted alone; only both missing opens the settings dialog.
        if (!Boolean.TRUE.equals(readImages) && !Boolean.TRUE.equals(readVisualUserSelected)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            Intent intent = new Intent(getActivity(), FolderPhotoActivity.class);
            // Uses the same target as the direct path in hideFile, the first folder by name.
            intent.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", ((FolderItem) folders.get(0)).getPath());
            startActivity(intent);
        }
    }

    /**
     * Must run on the UI thread; it is only called from the runOnUiThread block in
     * loadFoldersInBackground.
     */
    private void refreshAdapter() {
        adapter.setItems(folders);
    }

    /**
     * Runs off the UI thread. When getActivity() is null it returns without loading and the previous list
     * stays shown.
     */
    private void loadFoldersInBackground() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        List list = HideFileUtils.getPhotoFiles(activity);
        // The sort is in place, so the list returned by getPhotoFiles must be modifiable. It
        // happens before the UI handoff, where the list replaces the shown one.
        sortFolders(list);

        // Assigning folders and updating the adapter in one UI-thread step keeps getFolderCount
        // and hideFile in line with what the grid shows.
        activity.runOnUiThread(() -> {
            folders = list;
            refreshAdapter();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i("onCreateView PhotoTabFragment");

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        // If the orientation is neither landscape nor portrait, spanCount keeps its earlier value.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 4;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 2;
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
        recyclerView.setHasFixedSize(false);

        // Starts with the current list, usually the empty one from the constructor; onResume's
        // reload fills it.
        adapter = new PhotoAdapter(folders, getActivity());
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on each resume picks up changes made while another screen was in front.
        reload();
    }

    @Override
    public void createFolder(String targetFolderPath, String folderName) {
        // The folder is only created when checkWriteAccess returns 1; the cast needs a
        // MainActivity host, or a ClassCastException is thrown.
        if (((MainActivity) getActivity()).getStorageHelper().checkWriteAccess(new File(targetFolderPath), getActivity().getApplicationContext()) == 1) {
            Logger.i("createFolder PhotoTabFragment");

            boolean isSuccessCreateFolder = HideFileOps.createPhotoFolder(targetFolderPath, folderName, getActivity().getApplicationContext());

            // A false result from createPhotoFolder is shown with the folder-exists message and no
            // reload.
            if (!isSuccessCreateFolder) {
                Toast.makeText(getActivity(), getResources().getString(R.string.message_create_folder_exist), Toast.LENGTH_LONG).show();
                return;
            }
            // Without an adapter the view does not exist yet, so the reload is left to onResume.
            if (adapter != null) {
                reload();
            }
        }
    }

    @Override
    public void hideFile() {
        if (folders.size() > 0) {
            // From API level 34 on, the screen is only opened after the permission answer; below
            // that it is opened at once with the same first-by-name target folder.
            if (Build.VERSION.SDK_INT >= 34) {
                // Logs the current check result for user-selected media access before asking,
                // through the "%s" placeholder.
                Logger.i("requestPermissions%s", PermissionChecker.checkSelfPermission(requireContext(), "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"));
                permissionLauncher.launch(new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"});
            } else {
                Intent intent = new Intent(getActivity(), FolderPhotoActivity.class);
                intent.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", ((FolderItem) folders.get(0)).getPath());
                startActivity(intent);
            }
        } else {
            // Needs a non-null getView, so this only works while the view exists.
            Snackbar.make(getView(), R.string.please_create_folder, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void handleSelectedFile(File targetFolder) {
        if (((MainActivity) getActivity()).getStorageHelper().checkWriteAccess(targetFolder, getActivity().getApplicationContext()) == 1) {
            // The dialog is shown before the folder check; the else branch below closes it again
            // when no folder is selected.
            progressDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.process_photo)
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
            // Back presses and outside taps cannot close it; only its button or the receiver does.
            progressDialog.setCancelable(false);
            progressDialog.setProgressNumberFormat("%1d MB / %2d MB");
            if (adapter.getFolderSelect() != null) {
                // Every photo recorded for the selected folder goes into one service run.
                List files = HideFileDbUtils.queryPhotoInFolder(getActivity(), adapter.getFolderSelect());
                Intent intent = new Intent(getActivity(), ExecuteService.class);
                intent.putExtra("HIDE_OR_UNHIDE", "UNHIDE");
                intent.putExtra("TYPE_FILE", FileType.typePhoto);
                intent.putStringArrayListExtra("INTENT_HIDE_FILES", (ArrayList<String>) extractPaths(files));
                intent.putStringArrayListExtra("INTENT_HIDE_FILES_ID", (ArrayList<String>) extractIds(files));
                intent.putExtra("INTENT_TARGET_FOLDER", targetFolder.getAbsolutePath());
                // The Handler is created on the calling main thread, so onReceiveResult runs there
                // and may update views.
                intent.putExtra("INTENT_RECEIVER", new PhotoProgressReceiver(new Handler()));

                // Cleared just before starting, so a flag left set by an earlier run does not
                // affect this one.
                ExecuteService.cancelled = false;
                getActivity().startService(intent);
            } else {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                MainApplication.recordException(new Exception("adapter.getFolderSelect() ==null"));
            }
        }
    }

    @Override
    public void reload() {
        Logger.i("reload PhotoTabFragment");
        // Returns before loading finishes; folders changes only when the posted UI-thread block
        // runs.
        TaskExecutor.getInstance().getExecutor(1).execute(() -> loadFoldersInBackground());
    }

    @Override
    public int getFolderCount() {
        if (folders != null) {
            return folders.size();
        } else {
            return 0;
        }
    }

    public void sortFolders(List<FolderItem> folderItems) {
        // Sorts in place, case-insensitively and stably: "Camera", "dogs", "Travel" keep that
        // order, equal names ignoring case keep input order, and a null name throws
        // NullPointerException.
        Collections.sort(folderItems, new Comparator<FolderItem>() {
            public int compare(FolderItem o1, FolderItem o2) {
                return compareFolderNames(o1, o2);
            }

            public int compareFolderNames(FolderItem item1, FolderItem item2) {
                String item1Name = item1.getName();
                String item2Name = item2.getName();
                return String.CASE_INSENSITIVE_ORDER.compare(item1Name, item2Name);
            }
        });
    }

    /**
     * As an inner class it reaches progressDialog and adapter directly; callbacks arrive on the
     * Handler passed from handleSelectedFile.
     */
    private class PhotoProgressReceiver extends ResultReceiver {
        public PhotoProgressReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // 1230: progress update, 1231: status message, 1232: operation finished
            if (resultCode == 1230) {
                // Progress updates are ignored once the dialog is closed, for example after its
                // button was pressed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    Logger.i("INTENT_RESULT_PROGRESS" + resultData.getInt("INTENT_RESULT_PROGRESS"));
                    progressDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                    // Bytes are turned into megabytes for both bounds, matching the "MB" number
                    // format set on the dialog.
                    progressDialog.setMaxProgress(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_LENGTH_FILE")));
                    progressDialog.setProgress(MediaUtils.bytesToMb(resultData.getLong("INTENT_RESULT_CURRENT_FILE")));
                }
            } else if (resultCode == 1231) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setContent(resultData.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(resultData.getString("INTENT_RESULT_TITLE"));
                }

                // The message is logged whether or not a dialog is showing.
                Logger.i("INTENT_RESULT_MESSAGE" + resultData.getString("INTENT_RESULT_MESSAGE"));
            } else if (resultCode == 1232) {
                if (adapter.getFolderSelect() != null) {
                    // The selected folder is rescanned; getContext is null if the fragment has
                    // been detached by then.
                    UriUtils.refreshFolder(new File(adapter.getFolderSelect()), getContext());
                }

                reload();
                // An exception from dismiss is caught and logged so the results dialog is still
                // shown.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.e(toString(), "ERROR_NORMAL: " + e.getMessage());
                }

                ArrayList<FileResult> results = resultData.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                MaterialSimpleListAdapter resultAdapter = new MaterialSimpleListAdapter((dialog, itemIndex, item) -> {
                    // itemIndex indexes results directly, so the rows from fillResults must match
                    // the results list one to one, in order.
                    FileResult result1 = results.get(itemIndex);

                    if (!result1.isSuccess()) {
                        Toast.makeText(getActivity(), result1.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.success), Toast.LENGTH_LONG).show();
                    }
                });
                ResultPresenter.fillResults(getActivity(), resultAdapter, results);
                // From here the field refers to the results dialog, so later progress codes would
                // update it while it is showing.
                progressDialog = new MaterialDialog.Builder(getActivity())
                        .positiveText(R.string.done)
                        .title(resultData.getString("INTENT_RESULT_TITLE"))
                        .adapter(resultAdapter, new LinearLayoutManager(getActivity()))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Logger.i("done");
                            }
                        })
                        .show();
            }
        }
    }
}
