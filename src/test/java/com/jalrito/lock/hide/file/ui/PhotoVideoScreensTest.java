/*
 * Tests the photo and video picker screens and the hidden-folder screens, each started directly
 * with a folder path and a hide target as extras. Device files are written to mounted storage: the
 * folder screens scan storage, the pickers list rows recorded through FileScanner and
 * ActiveFileQueries, and the hidden screens list files recorded by HideFileUtils's listing calls.
 * Hiding and unhiding go through ExecuteService, run by runService, which returns the results
 * dialog; deleting happens on the screen after its confirmation. Each test starts with mounted
 * storage and premium switched on.
 */
package com.jalrito.lock.hide.file.ui;

import static app.hidefile.TestStorage.*;
import static com.jalrito.lock.hide.file.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import app.hidefile.ActiveFileQueries;
import app.hidefile.FileScanner;
import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;

@RunWith(RobolectricTestRunner.class)
public class PhotoVideoScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;
    private String hiddenRoot;

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before each test; the hidden root under it is the base path that
        // HideFileOps builds folders from.
        root = mount();
        hiddenRoot = root + "/" + HideFileUtils.hiddenFolderPath;
        // No ad rows, so list rows are the files.
        MainApplication.from(app).getPrefs().setPremium(true);
    }

    /** A device file as the folder screens' scan records it. */
    private void active(File dir, String name, int size) throws Exception {
        // Writes a zero-filled file of the given size and stores its scanned details, which is how
        // the pickers here come to list it.
        ActiveFile file = new ActiveFile();
        FileScanner.fillFileInfo(file, write(new File(dir, name), new byte[size]));
        ActiveFileQueries.insertFile(app, file);
    }

    /**
     * The folder screens need only the target, so they get a placeholder key with a null path.
     */
    private <T extends Activity> T open(Class<T> screen, String key, String path, String target) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra(key, path)
                .putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", target)).setup().get();
    }

    @Test
    public void photoFolderScreenListsDeviceFoldersWithTheirCountAndRefreshes() throws Exception {
        // Three files, only two of them images, so the folder's count reads 2.
        File camera = new File(root, "DCIM/Camera");
        write(new File(camera, "a.jpg"), new byte[1]);
        write(new File(camera, "b.png"), new byte[1]);
        write(new File(camera, "notes.txt"), new byte[1]);
        // Granting the image permission lets the screen scan without asking.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        FolderPhotoActivity activity = open(FolderPhotoActivity.class, "unused", null, "/hidden/Trip");
        RecyclerView list = activity.findViewById(R.id.recycler);

        waitFor(() -> texts(list, R.id.text).contains("Camera"));
        assertEquals(Arrays.asList("Camera"), texts(list, R.id.text));
        assertEquals(Arrays.asList("2"), texts(list, R.id.text_number));
        // A photo added after the first scan shows only after the refresh item rescans, raising
        // the count to 3.
        write(new File(camera, "c.jpg"), new byte[1]);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor(() -> texts(list, R.id.text_number).contains("3"));
        assertEquals(Arrays.asList("3"), texts(list, R.id.text_number));

        // Tapping the folder opens the photo picker for it and passes the hide target through
        // unchanged.
        list.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(camera.getPath(), next.getStringExtra("INTENT_KEY_FOLDER_MODEL"));
        assertEquals("/hidden/Trip", next.getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET"));
    }

    @Test
    public void photoPickerSortsHidesTwoSelectedPhotosAndShowsTheResults() throws Exception {
        File camera = new File(root, "DCIM/Camera");
        // Sizes 3, 1 and 2 bytes give a distinct order when sorted by size.
        active(camera, "a.jpg", 3);
        active(camera, "b.jpg", 1);
        active(camera, "c.jpg", 2);
        HideFileOps.createPhotoFolder(hiddenRoot, "Trip", app);
        String trip = HideFileOps.getPhotoFolderPath(hiddenRoot, "Trip");
        PhotoActivity activity = open(PhotoActivity.class, "INTENT_KEY_FOLDER_MODEL", camera.getPath(), trip);
        RecyclerView list = activity.findViewById(R.id.recycler);

        // Size, descending orders the rows a.jpg (3), c.jpg (2), b.jpg (1).
        shadowOf(activity).clickMenuItem(R.id.size);
        shadowOf(activity).clickMenuItem(R.id.descending);
        // Called only to lay the list out so its rows exist as children.
        texts(list, R.id.text);
        // The long click starts selection and the plain click adds the second row.
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performClick();
        // The fab asks for confirmation; its positive button hands the job to ExecuteService.
        activity.findViewById(R.id.fab).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog results = runService();

        // Largest first: a.jpg (3 bytes) and c.jpg (2) were the two rows selected.
        assertEquals(2, results.getRecyclerView().getAdapter().getItemCount());
        // Both selected files are hidden in Trip and gone from the camera folder, while b.jpg
        // stays and the picker drops to one row.
        assertTrue(hidden(trip, "a.jpg").exists() && hidden(trip, "c.jpg").exists());
        assertFalse(new File(camera, "a.jpg").exists() || new File(camera, "c.jpg").exists());
        assertTrue(new File(camera, "b.jpg").exists());
        assertEquals(1, list.getAdapter().getItemCount());
        // The results dialog's positive button opens the hidden photo screen for Trip.
        results.getActionButton(DialogAction.POSITIVE).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HidePhotoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(trip, next.getStringExtra("INTENT_KEY_HIDE_FOLDER_MODEL"));
    }

    @Test
    public void hiddenPhotoFolderUnhidesOneToTheChosenFolderAndDeletesTheOther() throws Exception {
        HideFileOps.createPhotoFolder(hiddenRoot, "Trip", app);
        String trip = HideFileOps.getPhotoFolderPath(hiddenRoot, "Trip");
        write(new File(trip, "b.jpg"), new byte[1]);
        // a.jpg is written second but listed first, since the screen shows names in order.
        write(new File(trip, "a.jpg"), new byte[2]);
        // The Photo tab's listing hides plain photos found in hidden folders and records them.
        HideFileUtils.getPhotoFiles(app);
        File restored = new File(root, "Restored");
        restored.mkdirs();
        HidePhotoActivity activity = open(HidePhotoActivity.class, "INTENT_KEY_HIDE_FOLDER_MODEL", trip, null);
        RecyclerView list = activity.findViewById(R.id.recycler);

        // The listing call above recorded both files, so the screen lists them.
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), texts(list, R.id.text));
        list.getChildAt(0).performLongClick();
        // Selection is started by the long click; the unhide item then opens the destination
        // chooser.
        actionItem(activity, R.id.unhide);
        RecyclerView chooser = dialog().getRecyclerView();
        // Laying out the chooser makes its rows exist before the first one is tapped.
        texts(chooser, R.id.fileName);
        chooser.getChildAt(0).performClick();
        row(chooser, R.id.fileName, "Restored").performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The results dialog lists the one unhidden file.
        assertEquals(1, runService().getRecyclerView().getAdapter().getItemCount());

        assertTrue(new File(restored, "a.jpg").exists());
        assertFalse(hidden(trip, "a.jpg").exists());
        assertEquals(Arrays.asList("b.jpg"), texts(list, R.id.text));
        list.getChildAt(0).performLongClick();
        // Deleting needs only the confirmation and no service run.
        actionItem(activity, R.id.delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertFalse(hidden(trip, "b.jpg").exists());
        // The database keeps no photo rows for Trip, the empty view shows, and the fab leads to
        // the device photo folders with Trip as target.
        assertEquals(0, HideFileDbUtils.queryPhotoInFolder(app, trip).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());
        activity.findViewById(R.id.fab).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolderPhotoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(trip, next.getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET"));
    }

    @Test
    public void videoFolderScreenScansOnResumeAndRefreshRescansOnAndroid14() throws Exception {
        File movies = new File(root, "Movies");
        write(new File(movies, "v1.mp4"), new byte[1]);
        // The video permission lets the folder screen scan Movies.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VIDEO");
        FolderVideoActivity activity = open(FolderVideoActivity.class, "unused", null, "/hidden/Clips");
        RecyclerView list = activity.findViewById(R.id.recycler);

        // The first scan runs without any tap and counts one video.
        waitFor(() -> texts(list, R.id.text_number).contains("1"));
        assertEquals(Arrays.asList("1"), texts(list, R.id.text_number));
        write(new File(movies, "v2.mp4"), new byte[1]);
        // The second video shows only after refresh rescans.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor(() -> texts(list, R.id.text_number).contains("2"));
        assertEquals(Arrays.asList("2"), texts(list, R.id.text_number));
        // Tapping the folder opens the video picker for Movies.
        list.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(movies.getPath(), next.getStringExtra("INTENT_KEY_FOLDER_MODEL"));
    }

    @Test
    public void videoPickerCreatesANewHiddenFolderAndHidesTheSelectionIntoIt() throws Exception {
        File movies = new File(root, "Movies");
        active(movies, "v1.mp4", 1);
        active(movies, "v2.mp4", 1);
        // The app's setup makes two video folders, so creating one goes through the rewarded gate
        // (open for premium).
        HideFileUtils.createVideoFolders(app);
        // No target is given, so the picker asks where to hide the selection.
        VideoActivity activity = open(VideoActivity.class, "INTENT_KEY_FOLDER_MODEL", movies.getPath(), null);
        RecyclerView list = activity.findViewById(R.id.recycler);

        assertEquals(Arrays.asList("v1.mp4", "v2.mp4"), texts(list, R.id.text));
        // Selects only the second row, v2.mp4.
        list.getChildAt(1).performLongClick();
        activity.findViewById(R.id.fab).performClick();
        // The negative button of the first dialog leads to naming a new folder, here Clips, before
        // the job runs.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        MaterialDialog name = dialog();
        name.getInputEditText().setText("Clips");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog results = runService();

        String clips = HideFileOps.getVideoFolderPath(hiddenRoot, "Clips");
        // One file hidden into Clips; the picker keeps only v1.mp4, and the results dialog then
        // opens the hidden Clips screen.
        assertEquals(1, results.getRecyclerView().getAdapter().getItemCount());
        assertTrue(hidden(clips, "v2.mp4").exists());
        assertEquals(Arrays.asList("v1.mp4"), texts(list, R.id.text));
        results.getActionButton(DialogAction.POSITIVE).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HideVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(clips, next.getStringExtra("INTENT_KEY_HIDE_FOLDER_MODEL"));
    }

    @Test
    public void hiddenVideoIsHiddenAgainAfterPlayingAndCanBeDeleted() throws Exception {
        HideFileOps.createVideoFolder(hiddenRoot, "Clips", app);
        String clips = HideFileOps.getVideoFolderPath(hiddenRoot, "Clips");
        write(new File(clips, "v1.mp4"), new byte[1]);
        // Records the plain file as a hidden video, as the photo listing does for photos.
        HideFileUtils.getVideoFiles(app);
        HideVideoActivity activity = open(HideVideoActivity.class, "INTENT_KEY_HIDE_FOLDER_MODEL", clips, null);
        RecyclerView list = activity.findViewById(R.id.recycler);

        assertEquals(Arrays.asList("v1.mp4"), texts(list, R.id.text));
        // Tapping starts a view intent; the plain file exists while it plays.
        list.getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        File plain = new File(clips, "v1.mp4");
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(plain.exists());
        // The returned RESULT_OK makes the screen hide the file again.
        shadowOf(activity).receiveResult(play, Activity.RESULT_OK, null);
        assertFalse(plain.exists());
        assertTrue(hidden(clips, "v1.mp4").exists());

        list.getChildAt(0).performLongClick();
        // After selection, delete with confirmation removes the hidden file and its database row.
        actionItem(activity, R.id.delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(hidden(clips, "v1.mp4").exists());
        assertEquals(0, HideFileDbUtils.queryVideoInFolder(app, clips).size());
    }
}
