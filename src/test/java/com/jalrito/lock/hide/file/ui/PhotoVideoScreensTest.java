package com.jalrito.lock.hide.file.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.hidefile.ActiveFileQueries;
import app.hidefile.FileScanner;
import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;
import app.hidefile.TestStorage;
import app.media.FileNameCodec;
import app.selection.SelectionController;

@RunWith(RobolectricTestRunner.class)
public class PhotoVideoScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;
    private String hiddenRoot;

    @Before
    public void setUp() throws Exception {
        root = TestStorage.mount();
        hiddenRoot = root + "/" + HideFileUtils.hiddenFolderPath;
        // No ad rows, so list rows are the files.
        MainApplication.from(app).getPrefs().setPremium(true);
    }

    private static File write(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** A device file as the folder screens' scan records it. */
    private void active(File dir, String name, int size) throws Exception {
        ActiveFile file = new ActiveFile();
        FileScanner.fillFileInfo(file, write(dir, name, size));
        ActiveFileQueries.insertFile(app, file);
    }

    private static void layout(RecyclerView list) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    private static List<String> texts(RecyclerView list, int textId) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    /** Waits for the storage scan, which reports from its own threads. */
    private static List<String> textsAfterScan(RecyclerView list, int textId, String expected) throws Exception {
        for (int i = 0; i < 300 && !texts(list, textId).contains(expected); i++) {
            Thread.sleep(10);
        }
        return texts(list, textId);
    }

    private static MaterialDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the job the screen handed to ExecuteService on this thread; returns the results dialog. */
    private MaterialDialog runService() {
        Dialog progress = dialog();
        Intent job = shadowOf(app).getNextStartedService();
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(ExecuteService.class, job).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, job));
        assertNotSame(progress, dialog());
        return dialog();
    }

    /** Taps an item of the hidden-folder screen's action mode, as its menu does. */
    private static void actionItem(Activity activity, int id) throws Exception {
        Field field = activity.getClass().getDeclaredField("adapter");
        field.setAccessible(true);
        Object adapter = field.get(activity);
        for (Field f : adapter.getClass().getDeclaredFields()) {
            if (f.getType() == SelectionController.class) {
                f.setAccessible(true);
                MenuBuilder menu = (MenuBuilder) ((SelectionController) f.get(adapter)).getActionMode().getMenu();
                menu.performItemAction(menu.findItem(id), 0);
            }
        }
    }

    private static File hidden(String folder, String name) {
        return new File(folder, FileNameCodec.encodeName(name) + ".hf");
    }

    private <T extends Activity> T open(Class<T> screen, String key, String path, String target) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra(key, path)
                .putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", target)).setup().get();
    }

    @Test
    public void photoFolderScreenListsDeviceFoldersWithTheirCountAndRefreshes() throws Exception {
        File camera = new File(root, "DCIM/Camera");
        write(camera, "a.jpg", 1);
        write(camera, "b.png", 1);
        write(camera, "notes.txt", 1);
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        FolderPhotoActivity activity = open(FolderPhotoActivity.class, "unused", null, "/hidden/Trip");
        RecyclerView list = activity.findViewById(R.id.recycler);

        assertEquals(Arrays.asList("Camera"), textsAfterScan(list, R.id.text, "Camera"));
        assertEquals(Arrays.asList("2"), texts(list, R.id.text_number));
        write(camera, "c.jpg", 1);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(Arrays.asList("3"), textsAfterScan(list, R.id.text_number, "3"));

        list.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(camera.getPath(), next.getStringExtra("INTENT_KEY_FOLDER_MODEL"));
        assertEquals("/hidden/Trip", next.getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET"));
    }

    @Test
    public void photoPickerSortsHidesTwoSelectedPhotosAndShowsTheResults() throws Exception {
        File camera = new File(root, "DCIM/Camera");
        active(camera, "a.jpg", 3);
        active(camera, "b.jpg", 1);
        active(camera, "c.jpg", 2);
        HideFileOps.createPhotoFolder(hiddenRoot, "Trip", app);
        String trip = HideFileOps.getPhotoFolderPath(hiddenRoot, "Trip");
        PhotoActivity activity = open(PhotoActivity.class, "INTENT_KEY_FOLDER_MODEL", camera.getPath(), trip);
        RecyclerView list = activity.findViewById(R.id.recycler);

        shadowOf(activity).clickMenuItem(R.id.size);
        shadowOf(activity).clickMenuItem(R.id.descending);
        layout(list);
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performClick();
        activity.findViewById(R.id.fab).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog results = runService();

        // Largest first: a.jpg (3 bytes) and c.jpg (2) were the two rows selected.
        assertEquals(2, results.getRecyclerView().getAdapter().getItemCount());
        assertTrue(hidden(trip, "a.jpg").exists() && hidden(trip, "c.jpg").exists());
        assertFalse(new File(camera, "a.jpg").exists() || new File(camera, "c.jpg").exists());
        assertTrue(new File(camera, "b.jpg").exists());
        assertEquals(1, list.getAdapter().getItemCount());
        results.getActionButton(DialogAction.POSITIVE).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HidePhotoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(trip, next.getStringExtra("INTENT_KEY_HIDE_FOLDER_MODEL"));
    }

    @Test
    public void hiddenPhotoFolderUnhidesOneToTheChosenFolderAndDeletesTheOther() throws Exception {
        HideFileOps.createPhotoFolder(hiddenRoot, "Trip", app);
        String trip = HideFileOps.getPhotoFolderPath(hiddenRoot, "Trip");
        write(new File(trip), "b.jpg", 1);
        write(new File(trip), "a.jpg", 2);
        // The Photo tab's listing hides plain photos found in hidden folders and records them.
        HideFileUtils.getPhotoFiles(app);
        File restored = new File(root, "Restored");
        restored.mkdirs();
        HidePhotoActivity activity = open(HidePhotoActivity.class, "INTENT_KEY_HIDE_FOLDER_MODEL", trip, null);
        RecyclerView list = activity.findViewById(R.id.recycler);

        assertEquals(Arrays.asList("a.jpg", "b.jpg"), texts(list, R.id.text));
        list.getChildAt(0).performLongClick();
        actionItem(activity, R.id.unhide);
        RecyclerView chooser = dialog().getRecyclerView();
        texts(chooser, R.id.fileName);
        chooser.getChildAt(0).performClick();
        List<String> folders = texts(chooser, R.id.fileName);
        chooser.getChildAt(folders.indexOf("Restored")).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, runService().getRecyclerView().getAdapter().getItemCount());

        assertTrue(new File(restored, "a.jpg").exists());
        assertFalse(hidden(trip, "a.jpg").exists());
        assertEquals(Arrays.asList("b.jpg"), texts(list, R.id.text));
        list.getChildAt(0).performLongClick();
        actionItem(activity, R.id.delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertFalse(hidden(trip, "b.jpg").exists());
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
        write(movies, "v1.mp4", 1);
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VIDEO");
        FolderVideoActivity activity = open(FolderVideoActivity.class, "unused", null, "/hidden/Clips");
        RecyclerView list = activity.findViewById(R.id.recycler);

        assertEquals(Arrays.asList("1"), textsAfterScan(list, R.id.text_number, "1"));
        write(movies, "v2.mp4", 1);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(Arrays.asList("2"), textsAfterScan(list, R.id.text_number, "2"));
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
        VideoActivity activity = open(VideoActivity.class, "INTENT_KEY_FOLDER_MODEL", movies.getPath(), null);
        RecyclerView list = activity.findViewById(R.id.recycler);

        assertEquals(Arrays.asList("v1.mp4", "v2.mp4"), texts(list, R.id.text));
        list.getChildAt(1).performLongClick();
        activity.findViewById(R.id.fab).performClick();
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        MaterialDialog name = dialog();
        name.getInputEditText().setText("Clips");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog results = runService();

        String clips = HideFileOps.getVideoFolderPath(hiddenRoot, "Clips");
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
        write(new File(clips), "v1.mp4", 1);
        HideFileUtils.getVideoFiles(app);
        HideVideoActivity activity = open(HideVideoActivity.class, "INTENT_KEY_HIDE_FOLDER_MODEL", clips, null);
        RecyclerView list = activity.findViewById(R.id.recycler);

        assertEquals(Arrays.asList("v1.mp4"), texts(list, R.id.text));
        list.getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        File plain = new File(clips, "v1.mp4");
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(plain.exists());
        shadowOf(activity).receiveResult(play, Activity.RESULT_OK, null);
        assertFalse(plain.exists());
        assertTrue(hidden(clips, "v1.mp4").exists());

        list.getChildAt(0).performLongClick();
        actionItem(activity, R.id.delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(hidden(clips, "v1.mp4").exists());
        assertEquals(0, HideFileDbUtils.queryVideoInFolder(app, clips).size());
    }
}
