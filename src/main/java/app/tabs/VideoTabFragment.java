/*
 * Shows video folders in a grid and starts the hide and unhide flows for them. reload runs
 * loadFolders on a background executor, which fetches and sorts the folders by name and then swaps
 * the list into FolderAdapter on the UI thread. hideFile opens FolderVideoActivity aimed at the
 * first folder, asking for media permissions first on API 34 and above. The activity-result
 * launchers route their results through static dispatch methods to private handlers.
 * handleSelectedFile starts ExecuteService to unhide the selected folder's videos into a chosen
 * folder, and ProgressReceiver drives the progress dialog and then shows per-file results.
 */
package app.tabs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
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

import adapters.FolderAdapter;

import com.jalrito.utilscommon.BaseFragment;

import com.google.android.material.snackbar.Snackbar;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.ui.FolderVideoActivity;
import com.jalrito.lock.hide.file.ui.MainActivity;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import task.TaskExecutor;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.PermissionChecker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;

import pub.devrel.easypermissions.AppSettingsDialog;
import timber.log.Timber;

import app.hidefile.FileType;
import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.hidefile.ResultPresenter;
import app.hidefile.HideFileUtils;

import app.media.MediaUtils;
import app.media.UriUtils;

import model.FolderItem;

import com.jalrito.lock.hide.file.backend.service.FileResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoTabFragment extends BaseFragment {
    /**
     * Created in onCreateView. Its getFolderSelect() value picks the folder that
     * handleSelectedFile and the finish handler act on.
     */
    private FolderAdapter videoAdapter;
    private RecyclerView recyclerView;
    /**
     * Shared by handleSelectedFile and ProgressReceiver. At the end of a run it is replaced by the
     * result dialog.
     */
    private MaterialDialog progressDialog;
    /**
     * Set to 4 in landscape and 2 in portrait. Any other orientation leaves the previous value.
     */
    private int spanCount;
    /**
     * Replaced as a whole on the UI thread, never edited in place. Index 0 is the target folder
     * every hide flow sends to FolderVideoActivity.
     */
    private List folders = new ArrayList<>();
    /**
     * The launchers are registered as field initializers because AndroidX requires
     * registerForActivityResult before the fragment is created.
     */
    private ActivityResultLauncher folderPickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> dispatchFolderPickResult(this, (ActivityResult) result));
    ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> dispatchPermissionsResult(this, (Map) result));
    /**
     * The picker lets the user choose at most 10 items.
     */
    ActivityResultLauncher mediaPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(10), result -> dispatchMediaPicked(this, (List) result));

    /**
     * Static entry used by UriConsumer for each picked URI.
     */
    public static void onUriSelected(VideoTabFragment videoTabFragment, Uri uri) {
        videoTabFragment.takeUriPermission(uri);
    }

    /**
     * Converts each HideFile id to a string. Because it walks the same list as collectFilePaths,
     * ids and paths line up by index.
     */
    private List collectFileIds(List list) {
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(((HideFile) it.next()).getId().toString());
        }
        return arrayList;
    }

    private List collectFilePaths(List list) {
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(((HideFile) it.next()).getFilePath());
        }
        return arrayList;
    }

    private void onFolderPickResult(ActivityResult result) {
        // Any result other than RESULT_OK does nothing. On success, folders must be non-empty
        // because index 0 is read.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = new Intent(getActivity(), FolderVideoActivity.class);
            intent.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", ((FolderItem) this.folders.get(0)).getPath());
            startActivity(intent);
        }
    }

    /**
     * Missing keys count as denied. The picker opens when full video access or access to the
     * videos the user selected is granted; otherwise EasyPermissions takes over and this returns.
     */
    private void onPermissionsResult(Map map) {
        Boolean readImages = (Boolean) map.getOrDefault("android.permission.READ_MEDIA_IMAGES", Boolean.FALSE);
        Boolean readVideos = (Boolean) map.getOrDefault("android.permission.READ_MEDIA_VIDEO", Boolean.FALSE);
        Boolean readVisualUserSelected = (Boolean) map.getOrDefault("android.permission.READ_MEDIA_VISUAL_USER_SELECTED", Boolean.FALSE);
        Timber.i("requestPermissions readImages %s readVideos %s readVisualUserSelected %s", readImages, readVideos, readVisualUserSelected);
        // For example, a result with READ_MEDIA_VIDEO false and READ_MEDIA_VISUAL_USER_SELECTED
        // true still proceeds. READ_MEDIA_IMAGES is only logged and never decides.
        if (!Boolean.TRUE.equals(readVideos) && !Boolean.TRUE.equals(readVisualUserSelected)) {
            new AppSettingsDialog.Builder(this).build().show();
            return;
        }
        Intent intent = new Intent(getActivity(), FolderVideoActivity.class);
        intent.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", ((FolderItem) this.folders.get(0)).getPath());
        startActivity(intent);
    }

    private void takeUriPermission(Uri uri) {
        // The read grant is made persistable so it outlasts the current process. The content
        // resolver throws SecurityException when the URI offers no persistable grant.
        requireContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private void onMediaPicked(List list) {
        // Only null skips ahead. An empty list still runs the loop, which does nothing, and opens
        // FolderVideoActivity.
        if (list != null) {
            list.forEach(new UriConsumer(this));
            Log.d("PhotoPicker", "Selected URI: " + list);
            Intent intent = new Intent(getActivity(), FolderVideoActivity.class);
            intent.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", ((FolderItem) this.folders.get(0)).getPath());
            startActivity(intent);
            return;
        }
        Log.d("PhotoPicker", "No media selected");
    }

    /**
     * The launcher lambdas call these static methods, which forward to the private handlers.
     */
    public static void dispatchMediaPicked(VideoTabFragment videoTabFragment, List list) {
        videoTabFragment.onMediaPicked(list);
    }

    public static void dispatchPermissionsResult(VideoTabFragment videoTabFragment, Map map) {
        videoTabFragment.onPermissionsResult(map);
    }

    public static void dispatchFolderPickResult(VideoTabFragment videoTabFragment, ActivityResult result) {
        videoTabFragment.onFolderPickResult(result);
    }

    private void refreshAdapter() {
        // Requires onCreateView to have created the adapter first.
        this.videoAdapter.setFolders(this.folders);
    }

    /**
     * Runs on a background executor. The list is loaded and sorted there; it replaces the shown
     * one on the UI thread, with the adapter update. Does nothing when getActivity() returns null.
     */
    private void loadFolders() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Fetching the video folders happens here, off the UI thread.
            List list = HideFileUtils.getVideoFiles(activity);
            // The list is sorted before it is published, so the UI never sees it in unsorted
            // order.
            sortFolders(list);
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // The field is written only on the UI thread, where hideFile and
                    // getFolderCount read it.
                    VideoTabFragment.this.folders = list;
                    VideoTabFragment.this.refreshAdapter();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Timber.i("onCreateView videoTabRecyclerViewFragment");
        View inflate = layoutInflater.inflate(R.layout.fragment_recyclerview, viewGroup, false);
        // Span count follows orientation: four columns in landscape, two in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.spanCount = 4;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.spanCount = 2;
        }
        this.recyclerView = inflate.findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), this.spanCount));
        // Set to false because the item count changes with each reload.
        this.recyclerView.setHasFixedSize(false);
        // The adapter starts with the current list, which may still be empty. Later loads replace
        // it through setFolders.
        this.videoAdapter = new FolderAdapter(this.folders, getActivity());
        this.recyclerView.setAdapter(this.videoAdapter);
        return inflate;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up folder changes made while this screen was away.
        reload();
    }

    @Override
    public void createFolder(String path, String name) {
        // The host must be a MainActivity. Only a checkFolderAccess result of 1 continues; any
        // other value returns without feedback.
        if (((MainActivity) getActivity()).getStorageHelper().checkFolderAccess(new File(path), getActivity().getApplicationContext()) == 1) {
            Timber.i("createFolder VideoTabFragment");
            // A false result shows the folder-exists message. A new folder reloads only when the
            // view, and so the adapter, exists.
            if (!HideFileOps.createVideoFolder(path, name, getActivity().getApplicationContext())) {
                Toast.makeText(getActivity(), getResources().getString(R.string.message_create_folder_exist), Toast.LENGTH_LONG).show();
            } else if (this.videoAdapter != null) {
                reload();
            }
        }
    }

    @Override
    public void hideFile() {
        Intent intent;
        // With no folders, a Snackbar asks the user to create one instead of opening the picker.
        if (this.folders.size() > 0) {
            // On API 34 and above both branches request the same two permissions; the check
            // changes only the logged flag.
            if (Build.VERSION.SDK_INT >= 34) {
                if (PermissionChecker.checkSelfPermission(requireContext(), "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PermissionChecker.PERMISSION_GRANTED) {
                    Timber.i("requestPermissions%s", Boolean.TRUE);
                    this.permissionLauncher.launch(new String[]{"android.permission.READ_MEDIA_VIDEO",
                            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"});
                    return;
                }
                Timber.i("requestPermissions%s", Boolean.FALSE);
                this.permissionLauncher.launch(new String[]{"android.permission.READ_MEDIA_VIDEO",
                        "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"});
                return;
            }
            // Below API 34, FolderVideoActivity opens directly without any permission request.
            intent = new Intent(getActivity(), FolderVideoActivity.class);
            intent.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", ((FolderItem) this.folders.get(0)).getPath());
            startActivity(intent);
            return;
        }
        Snackbar.make(getView(), R.string.please_create_folder, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void handleSelectedFile(File file) {
        if (((MainActivity) getActivity()).getStorageHelper().checkFolderAccess(file, getActivity().getApplicationContext()) != 1) return;
        // The dialog's max of 1000000 is overwritten by the first progress update. The positive
        // button only sets the static ExecuteService.cancelled flag and leaves the service
        // running.
        this.progressDialog = new MaterialDialog.Builder(getActivity()).title(R.string.process_video).content(R.string.please_wait).contentGravity(GravityEnum.CENTER).progress(false, 1000000, true).positiveText(R.string.run_in_background).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action) {
                ExecuteService.cancelled = true;
            }
        }).show();
        // Back and outside taps cannot close the dialog, so only ProgressReceiver or an early
        // failure dismisses it.
        this.progressDialog.setCancelable(false);
        // Both numbers are in MB because the receiver converts the byte counts with
        // MediaUtils.bytesToMb.
        this.progressDialog.setProgressNumberFormat("%1d MB / %2d MB");
        if (this.videoAdapter.getFolderSelect() != null) {
            // The videos come from the folder selected in the adapter. Their paths and ids are
            // sent as two lists that line up by index.
            List queryVideoInFolder = HideFileDbUtils.queryVideoInFolder(getActivity(), this.videoAdapter.getFolderSelect());
            Intent intent = new Intent(getActivity(), ExecuteService.class);
            // The service is asked to unhide the videos into the chosen file's folder.
            intent.putExtra("HIDE_OR_UNHIDE", "UNHIDE");
            intent.putExtra("TYPE_FILE", FileType.typeVideo);
            intent.putStringArrayListExtra("INTENT_HIDE_FILES", (ArrayList) collectFilePaths(queryVideoInFolder));
            intent.putStringArrayListExtra("INTENT_HIDE_FILES_ID", (ArrayList) collectFileIds(queryVideoInFolder));
            intent.putExtra("INTENT_TARGET_FOLDER", file.getAbsolutePath());
            // new Handler() binds to the calling thread's Looper, so results arrive on this UI
            // thread.
            intent.putExtra("INTENT_RECEIVER", new ProgressReceiver(new Handler()));
            // The flag is reset right before start so that an earlier cancellation does not carry
            // over into this run.
            ExecuteService.cancelled = false;
            getActivity().startService(intent);
            return;
        }
        // With no selected folder, the dialog just shown is dismissed and the case is reported
        // through MainApplication.recordException.
        this.progressDialog.dismiss();
        Toast.makeText(getActivity(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
        MainApplication.recordException(new Exception("adapter.getFolderSelect() ==null"));
    }

    @Override
    public void reload() {
        Timber.i("reload VideoTabFragment");
        // Loading runs on the executor, so the file queries in loadFolders never block the UI
        // thread.
        TaskExecutor.getInstance().getExecutor(1).execute(new Runnable() {
            @Override
            public final void run() {
                VideoTabFragment.this.loadFolders();
            }
        });
    }

    @Override
    public int getFolderCount() {
        List list = this.folders;
        // Returns 0 instead of throwing when the list is null.
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    /**
     * Sorts in place by name, ignoring case. For example, "beach", "Album", "cats" becomes
     * "Album", "beach", "cats". Collections.sort is stable, so names equal apart from case keep
     * their prior order.
     */
    public void sortFolders(List list) {
        Collections.sort(list, new Comparator() {
            public int compareNames(FolderItem folderItem, FolderItem folderItem2) {
                return String.CASE_INSENSITIVE_ORDER.compare(folderItem.getName(), folderItem2.getName());
            }

            @Override
            public int compare(Object obj, Object obj2) {
                return compareNames((FolderItem) obj, (FolderItem) obj2);
            }
        });
    }

    /**
     * An inner class, so it reads and replaces the outer progressDialog and reads videoAdapter.
     */
    private class ProgressReceiver extends ResultReceiver {
        public ProgressReceiver(Handler handler) {
            super(handler);
        }

        // 1230: progress update, 1231: message update, 1232: all files finished
        @Override
        protected void onReceiveResult(int resultCode, Bundle bundle) {
            super.onReceiveResult(resultCode, bundle);
            // Byte counts for the file length and current position become MB for the dialog.
            // Updates are dropped while the dialog is absent or hidden.
            if (resultCode == 1230) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    Timber.i("INTENT_RESULT_PROGRESS" + bundle.getInt("INTENT_RESULT_PROGRESS"));
                    progressDialog.setContent(bundle.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(bundle.getString("INTENT_RESULT_TITLE"));
                    progressDialog.setMaxProgress(MediaUtils.bytesToMb(bundle.getLong("INTENT_RESULT_LENGTH_FILE")));
                    progressDialog.setProgress(MediaUtils.bytesToMb(bundle.getLong("INTENT_RESULT_CURRENT_FILE")));
                }
            } else if (resultCode == 1231) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setContent(bundle.getString("INTENT_RESULT_MESSAGE"));
                    progressDialog.setTitle(bundle.getString("INTENT_RESULT_TITLE"));
                }
                // The message is logged even when the dialog is not showing.
                Timber.i("INTENT_RESULT_MESSAGE" + bundle.getString("INTENT_RESULT_MESSAGE"));
            } else if (resultCode == 1232) {
                Timber.i("ExecuteService.FINISH_ALL" + bundle.getString("INTENT_RESULT_MESSAGE"));
                // The selected folder is refreshed through UriUtils before the grid reloads.
                if (videoAdapter.getFolderSelect() != null) {
                    UriUtils.refreshFolder(new File(videoAdapter.getFolderSelect()), VideoTabFragment.this.getContext());
                }
                VideoTabFragment.this.reload();
                // Any exception from dismissing is only logged, so the result dialog is still
                // built.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.e(toString(), "ERROR_NORMAL: " + e.getMessage());
                }
                // The click callback uses the clicked index directly as a position in this list.
                final List parcelableArrayList = bundle.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
                MaterialSimpleListAdapter resultListAdapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                    @Override
                    public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                        FileResult fileResult = (FileResult) parcelableArrayList.get(index);
                        // A failed entry shows its own message; a successful one shows the generic
                        // success string.
                        if (!fileResult.isSuccess()) {
                            Toast.makeText(VideoTabFragment.this.getActivity(), fileResult.getMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(VideoTabFragment.this.getActivity(), VideoTabFragment.this.getString(R.string.success), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                ResultPresenter.fillAdapter(VideoTabFragment.this.getActivity(), resultListAdapter, parcelableArrayList);
                try {
                    // The field now holds the result dialog. If showing it throws, a success toast
                    // and an error log take its place.
                    progressDialog = new MaterialDialog.Builder(VideoTabFragment.this.getActivity()).positiveText(R.string.done).title(bundle.getString("INTENT_RESULT_TITLE")).adapter(resultListAdapter, new LinearLayoutManager(VideoTabFragment.this.getActivity())).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            Timber.i("done");
                        }
                    }).show();
                } catch (Exception e) {
                    Toast.makeText(VideoTabFragment.this.getActivity(), VideoTabFragment.this.getString(R.string.success), Toast.LENGTH_LONG).show();
                    Timber.e("ERROR " + e.getMessage());
                    MainApplication.logError("VideoTabFragment : dialog.show()");
                }
            }
        }
    }
}
