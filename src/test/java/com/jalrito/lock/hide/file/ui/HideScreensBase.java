package com.jalrito.lock.hide.file.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.lock.hide.file.backend.service.ExecuteService;
import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lockhide.file.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.Supplier;

import app.hidefile.ActiveFileQueries;
import app.hidefile.FileScanner;
import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;
import app.hidefile.TestStorage;
import app.media.FileNameCodec;
import app.selection.SelectionController;

/**
 * The hiding flow of one file type through its screens: device folders, the picker, the hidden folder.
 */
public abstract class HideScreensBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private File music;
    private String hidden;

    abstract Class<? extends Activity> folderScreen();

    abstract Class<? extends Activity> pickerScreen();

    abstract Class<? extends Activity> hiddenScreen();

    abstract String type();

    abstract String ext();

    @Before
    public void setUp() throws Exception {
        File root = TestStorage.mount();
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        music = new File(root, "Music");
        for (String name : new String[]{"a", "b", "c"}) {
            write(new File(music, name + "." + ext()));
        }
        String hiddenRoot = root + "/" + HideFileUtils.hiddenFolderPath;
        String code = HideFileUtils.getFolderCode(type());
        HideFileOps.createFolder(hiddenRoot, code, "Mine", app);
        hidden = HideFileOps.getExistingFolder(hiddenRoot, code, "Mine");
        write(new File(hidden, "x." + ext()));
        write(new File(hidden, "y." + ext()));
        // the tab's listing adopts plain files found in a hidden folder
        HideFileUtils.loadFilesByType(app, type());
        new File(root, "Restored").mkdirs();
    }

    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), file.getName().getBytes());
    }

    private static <T> T waitFor(Supplier<T> value) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static View row(RecyclerView list, String text) throws Exception {
        return waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(text.contains("/") ? R.id.fullPath : R.id.text);
                if (title != null && text.equals(title.getText().toString())) {
                    return list.getChildAt(i);
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
            return null;
        });
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the job the screen started on the main thread: Robolectric's ResultReceiver calls back on
     * the sending thread, where the device posts to the screen's handler.
     */
    private void runService() throws Exception {
        Intent job = shadowOf(app).getNextStartedService();
        Method handle = ExecuteService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(ExecuteService.class, job).create().get(), job);
        ShadowLooper.idleMainLooper();
    }

    private Activity hiddenFolder() {
        return Robolectric.buildActivity(hiddenScreen(), new Intent(app, hiddenScreen())
                .putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", hidden)).setup().get();
    }

    private static void selectionMenu(Activity screen, int item) throws Exception {
        Object adapter = field(screen, screen.getClass().getDeclaredField("adapter"));
        for (Field f : adapter.getClass().getDeclaredFields()) {
            if (f.getType() == SelectionController.class) {
                ((SelectionController) field(adapter, f)).getActionMode().getMenu().performIdentifierAction(item, 0);
            }
        }
    }

    private static Object field(Object owner, Field f) throws Exception {
        f.setAccessible(true);
        return f.get(owner);
    }

    private String hiddenName(String name) {
        return FileNameCodec.encodeName(name) + ".hf";
    }

    @Test
    public void deviceFoldersListTheFolderWithItsCountAndOpenThePicker() throws Exception {
        Activity screen = Robolectric.buildActivity(folderScreen(), new Intent(app, folderScreen())
                .putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", hidden)).setup().get();

        View folder = row(screen.findViewById(R.id.recycler), "Music");
        assertEquals("3", ((TextView) folder.findViewById(R.id.text_number)).getText().toString());
        folder.performClick();

        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(pickerScreen().getName(), picker.getComponent().getClassName());
        assertEquals(music.getPath(), picker.getStringExtra("INTENT_KEY_FOLDER_MODEL"));
        assertEquals(hidden, picker.getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET"));
    }

    @Test
    public void pickerHidesTwoSelectedFilesIntoTheTargetAndDoneOpensIt() throws Exception {
        for (File file : music.listFiles()) {
            ActiveFile row = new ActiveFile();
            FileScanner.fillFileInfo(row, file);
            ActiveFileQueries.insertFile(app, row);
        }
        Activity screen = Robolectric.buildActivity(pickerScreen(), new Intent(app, pickerScreen())
                .putExtra("INTENT_KEY_FOLDER_MODEL", music.getPath())
                .putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", hidden)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        row(list, "a." + ext()).performClick();
        row(list, "c." + ext()).performClick();

        screen.findViewById(R.id.fab).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        runService();

        assertEquals(4, HideFileDbUtils.queryByFolderAndType(app, hidden, type()).size());
        assertTrue(new File(hidden, hiddenName("a." + ext())).exists());
        assertTrue(new File(hidden, hiddenName("c." + ext())).exists());
        assertEquals("[b." + ext() + "]", java.util.Arrays.toString(music.list()));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(hiddenScreen().getName(), next.getComponent().getClassName());
        assertEquals(hidden, next.getStringExtra("INTENT_KEY_HIDE_FOLDER_MODEL"));
    }

    @Test
    public void openedFileIsShownInAViewerAndHiddenAgainWhenItReturns() throws Exception {
        Activity screen = hiddenFolder();
        File plain = new File(hidden, "x." + ext());

        row(screen.findViewById(R.id.recycler), "x." + ext()).performClick();

        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(plain.getPath(), viewer.getStringExtra("INTENT_HIDE_FILE_PLAY"));
        assertTrue(plain.exists());
        shadowOf(screen).receiveResult(viewer, Activity.RESULT_OK, null);
        assertFalse(plain.exists());
        assertTrue(new File(hidden, hiddenName("x." + ext())).exists());
        // back returns to the screen below, it starts nothing
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void hiddenFolderUnhidesOneToAChosenFolderAndDeletesTheOther() throws Exception {
        Activity screen = hiddenFolder();
        RecyclerView list = screen.findViewById(R.id.recycler);
        File restored = new File(music.getParentFile(), "Restored");

        row(list, "x." + ext()).performLongClick();
        selectionMenu(screen, R.id.unhide);
        RecyclerView chooser = dialog().getRecyclerView();
        row(chooser, music.getParent()).performClick();
        row(chooser, restored.getPath()).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        runService();

        assertEquals("x." + ext(), new String(Files.readAllBytes(new File(restored, "x." + ext()).toPath())));
        row(list, "y." + ext()).performLongClick();
        selectionMenu(screen, R.id.delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(0, HideFileDbUtils.queryByFolderAndType(app, hidden, type()).size());
        assertEquals(0, new File(hidden).list((dir, name) -> name.endsWith(".hf")).length);
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.recyclerview).getVisibility());
    }
}
