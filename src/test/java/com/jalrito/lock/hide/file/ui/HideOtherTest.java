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
import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lockhide.file.R;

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

import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;
import app.hidefile.TestStorage;
import app.media.FileNameCodec;
import app.selection.SelectionController;

@RunWith(RobolectricTestRunner.class)
public class HideOtherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;
    private String folder;

    @Before
    public void setUp() throws Exception {
        root = TestStorage.mount();
        String hidden = root + "/" + HideFileUtils.hiddenFolderPath;
        HideFileOps.createOtherFolder(hidden, "Stuff", app);
        folder = HideFileOps.getOtherFolderPath(hidden, "Stuff");
    }

    private static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    private static List<String> names(RecyclerView list, int textId) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            names.add(text == null ? null : text.getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView list, int textId, String name) {
        return list.getChildAt(names(list, textId).indexOf(name));
    }

    private static MaterialDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the job the screen handed to ExecuteService on this thread (Robolectric delivers its
     * results on the sending thread) and returns the results dialog.
     */
    private MaterialDialog runService() {
        Dialog progress = dialog();
        Intent job = shadowOf(app).getNextStartedService();
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(ExecuteService.class, job).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, job));
        assertNotSame(progress, dialog());
        return dialog();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Taps an item of the selection's action mode, as its menu does. */
    private static void actionItem(HideOtherActivity activity, int id) throws Exception {
        SelectionController selection = (SelectionController) field(field(activity, "adapter"), "selectionManager");
        MenuBuilder menu = (MenuBuilder) selection.getActionMode().getMenu();
        menu.performItemAction(menu.findItem(id), 0);
    }

    private HideOtherActivity hiddenFolder(String... plainFiles) throws Exception {
        for (String name : plainFiles) {
            write(new File(folder), name);
        }
        // The Other tab's listing hides the plain files found in hidden folders and records them.
        HideFileUtils.getOtherFiles(app);
        return Robolectric.buildActivity(HideOtherActivity.class,
                new Intent(app, HideOtherActivity.class).putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", folder)).setup().get();
    }

    private static File hidden(String folder, String name) {
        return new File(folder, FileNameCodec.encodeName(name) + ".hf");
    }

    @Test
    public void explorerOpensAFolderAndGoesUpToTheVolumes() throws Exception {
        write(new File(root, "Download"), "b.apk");
        write(new File(root, "Download"), "A.zip");
        ExploreActivity activity = Robolectric.buildActivity(ExploreActivity.class,
                new Intent(app, ExploreActivity.class).putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", folder)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);

        assertEquals(Arrays.asList(app.getString(R.string.internal_storage)), names(list, R.id.fileName));
        list.getChildAt(0).performClick();
        assertTrue(names(list, R.id.fileName).containsAll(Arrays.asList("..", "Documents", "Download")));
        row(list, R.id.fileName, "Download").performClick();
        assertEquals(Arrays.asList("..", "A.zip", "b.apk"), names(list, R.id.fileName));
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        row(list, R.id.fileName, "..").performClick();
        assertTrue(names(list, R.id.fileName).contains("Download"));
        activity.onBackPressed();
        assertEquals(Arrays.asList(app.getString(R.string.internal_storage)), names(list, R.id.fileName));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void explorerHidesTheSelectedFilesIntoTheTargetFolder() throws Exception {
        File download = new File(root, "Download");
        File zip = write(download, "a.zip");
        File apk = write(download, "b.apk");
        write(download, "c.txt");
        ExploreActivity activity = Robolectric.buildActivity(ExploreActivity.class,
                new Intent(app, ExploreActivity.class).putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", folder)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        row(list, R.id.fileName, "Download").performClick();
        for (String name : new String[]{"a.zip", "c.txt", "b.apk", "c.txt"}) {
            row(list, R.id.fileName, name).performClick();
        }

        activity.findViewById(R.id.fab).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog results = runService();

        assertEquals(2, results.getRecyclerView().getAdapter().getItemCount());
        assertFalse(zip.exists() || apk.exists());
        assertTrue(hidden(folder, "a.zip").exists() && hidden(folder, "b.apk").exists());
        assertEquals(Arrays.asList("..", "c.txt"), names(list, R.id.fileName));
        assertEquals(2, HideFileDbUtils.queryOtherInFolder(app, folder).size());
        results.getActionButton(DialogAction.POSITIVE).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HideOtherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(folder, next.getStringExtra("INTENT_KEY_HIDE_FOLDER_MODEL"));
    }

    @Test
    public void hiddenFolderListsItsFilesSortedAsChosen() throws Exception {
        HideOtherActivity activity = hiddenFolder("b.apk", "a.zip");
        RecyclerView list = activity.findViewById(R.id.recycler);

        assertTrue(String.join(",", names(list, R.id.text)).endsWith("a.zip,b.apk"));
        shadowOf(activity).clickMenuItem(R.id.descending);
        assertTrue(String.join(",", names(list, R.id.text)).endsWith("b.apk,a.zip"));
    }

    @Test
    public void fileOpenedInAnotherAppIsHiddenAgainOnReturn() throws Exception {
        HideOtherActivity activity = hiddenFolder("a.zip");
        row(activity.findViewById(R.id.recycler), R.id.text, "a.zip").performClick();

        Intent view = shadowOf(activity).getNextStartedActivity();
        File plain = new File(folder, "a.zip");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(plain.getPath(), view.getStringExtra("INTENT_HIDE_FILE_PLAY"));
        assertTrue(plain.exists());
        shadowOf(activity).receiveResult(view, Activity.RESULT_OK, null);
        assertFalse(plain.exists());
        assertTrue(hidden(folder, "a.zip").exists());
    }

    @Test
    public void unhideMovesTheSelectedFileToTheChosenFolder() throws Exception {
        File restored = new File(root, "Restored");
        restored.mkdirs();
        HideOtherActivity activity = hiddenFolder("a.zip", "b.apk");
        RecyclerView list = activity.findViewById(R.id.recycler);
        row(list, R.id.text, "a.zip").performLongClick();
        actionItem(activity, R.id.unhide);
        RecyclerView chooser = dialog().getRecyclerView();
        chooser.getChildAt(0).performClick();
        row(chooser, R.id.fileName, "Restored").performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        runService();

        assertEquals("a.zip", new String(Files.readAllBytes(new File(restored, "a.zip").toPath())));
        assertFalse(hidden(folder, "a.zip").exists());
        List<HideFile> left = HideFileDbUtils.queryOtherInFolder(app, folder);
        assertEquals("b.apk", left.get(0).getTitle());
        assertFalse(names(list, R.id.text).contains("a.zip"));
    }

    @Test
    public void deleteRemovesTheSelectedFileAndItsRecord() throws Exception {
        HideOtherActivity activity = hiddenFolder("a.zip", "b.apk");
        RecyclerView list = activity.findViewById(R.id.recycler);
        row(list, R.id.text, "b.apk").performLongClick();
        actionItem(activity, R.id.delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertFalse(hidden(folder, "b.apk").exists());
        assertTrue(hidden(folder, "a.zip").exists());
        assertEquals(1, HideFileDbUtils.queryOtherInFolder(app, folder).size());
        assertFalse(names(list, R.id.text).contains("b.apk"));
    }
}
