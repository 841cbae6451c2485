/*
 * A shared test body for the hiding flow of one file type. Subclasses supply the three screen
 * classes, the type code and an extension, and JUnit runs every test once per subclass. setUp
 * mounts storage, writes a, b and c into Music, and makes the type's hidden folder "Mine" with
 * plain files x and y. It then runs loadFilesByType so x and y are hidden and recorded before any
 * screen opens. The tests go from the device-folder list to the picker, hide two picked files
 * through the service, open a hidden file in a viewer, and unhide and delete from the hidden
 * folder.
 */
package com.jalrito.lock.hide.file.ui;

import static app.hidefile.TestStorage.*;
import static com.jalrito.lock.hide.file.ui.Screens.*;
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
import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lockhide.file.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.hidefile.ActiveFileQueries;
import app.hidefile.FileScanner;
import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;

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
        File root = mount();
        // The media-audio read permission is granted for every subclass, whichever type it tests.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        music = new File(root, "Music");
        for (String name : new String[]{"a", "b", "c"}) {
            // Each file's content is its own name, so a read shows which file ended up where.
            write(new File(music, name + "." + ext()), (name + "." + ext()).getBytes());
        }
        String hiddenRoot = root + "/" + HideFileUtils.hiddenFolderPath;
        // The type's folder code picks the hidden subfolder, and getExistingFolder returns the
        // path of "Mine" inside it.
        String code = HideFileUtils.getFolderCode(type());
        HideFileOps.createFolder(hiddenRoot, code, "Mine", app);
        hidden = HideFileOps.getExistingFolder(hiddenRoot, code, "Mine");
        write(new File(hidden, "x." + ext()), ("x." + ext()).getBytes());
        write(new File(hidden, "y." + ext()), ("y." + ext()).getBytes());
        // the tab's listing adopts plain files found in a hidden folder
        HideFileUtils.loadFilesByType(app, type());
        // Restored is the folder that the unhide test chooses as its target.
        new File(root, "Restored").mkdirs();
    }

    private Activity hiddenFolder() throws Exception {
        return open(new Intent(app, hiddenScreen()).putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", hidden));
    }

    @Test
    public void deviceFoldersListTheFolderWithItsCountAndOpenThePicker() throws Exception {
        Activity screen = open(new Intent(app, folderScreen()).putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", hidden));

        View folder = row(screen.findViewById(R.id.recycler), R.id.text, "Music");
        // The count shows the three sample files in Music.
        assertEquals("3", ((TextView) folder.findViewById(R.id.text_number)).getText().toString());
        folder.performClick();

        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(pickerScreen().getName(), picker.getComponent().getClassName());
        // The picker receives both the device folder and the hidden target.
        assertEquals(music.getPath(), picker.getStringExtra("INTENT_KEY_FOLDER_MODEL"));
        assertEquals(hidden, picker.getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET"));
    }

    @Test
    public void pickerHidesTwoSelectedFilesIntoTheTargetAndDoneOpensIt() throws Exception {
        // Records each Music file as an ActiveFile row, since the hide service takes files by row
        // id.
        for (File file : music.listFiles()) {
            ActiveFile row = new ActiveFile();
            FileScanner.fillFileInfo(row, file);
            ActiveFileQueries.insertFile(app, row);
        }
        Activity screen = open(new Intent(app, pickerScreen()).putExtra("INTENT_KEY_FOLDER_MODEL", music.getPath())
                .putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", hidden));
        RecyclerView list = screen.findViewById(R.id.recycler);
        row(list, R.id.text, "a." + ext()).performClick();
        row(list, R.id.text, "c." + ext()).performClick();

        screen.findViewById(R.id.fab).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        runService(shadowOf(app).getNextStartedService());

        // Four rows are expected: x and y from setUp, plus a and c.
        assertEquals(4, HideFileDbUtils.queryByFolderAndType(app, hidden, type()).size());
        assertTrue(hidden(hidden, "a." + ext()).exists());
        assertTrue(hidden(hidden, "c." + ext()).exists());
        // Only the unpicked b is left in Music.
        assertEquals("[b." + ext() + "]", java.util.Arrays.toString(music.list()));
        // Confirming the results dialog opens the hidden folder screen on the same folder.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(hiddenScreen().getName(), next.getComponent().getClassName());
        assertEquals(hidden, next.getStringExtra("INTENT_KEY_HIDE_FOLDER_MODEL"));
    }

    @Test
    public void openedFileIsShownInAViewerAndHiddenAgainWhenItReturns() throws Exception {
        Activity screen = hiddenFolder();
        File plain = new File(hidden, "x." + ext());

        // Clicking turns x back into its plain name for the viewer.
        row(screen.findViewById(R.id.recycler), R.id.text, "x." + ext()).performClick();

        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(plain.getPath(), viewer.getStringExtra("INTENT_HIDE_FILE_PLAY"));
        assertTrue(plain.exists());
        // The viewer's result hides the plain copy again.
        shadowOf(screen).receiveResult(viewer, Activity.RESULT_OK, null);
        assertFalse(plain.exists());
        assertTrue(hidden(hidden, "x." + ext()).exists());
        // back returns to the screen below, it starts nothing
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fileNoAppCanOpenStaysHidden() throws Exception {
        shadowOf(app).checkActivities(true);
        Activity screen = hiddenFolder();

        row(screen.findViewById(R.id.recycler), R.id.text, "x." + ext()).performClick();

        // No viewer starts, and x is hidden again, not left as a plain file.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(hidden, "x." + ext()).exists());
        assertTrue(hidden(hidden, "x." + ext()).exists());
    }

    @Test
    public void hiddenFolderUnhidesOneToAChosenFolderAndDeletesTheOther() throws Exception {
        Activity screen = hiddenFolder();
        RecyclerView list = screen.findViewById(R.id.recycler);
        File restored = new File(music.getParentFile(), "Restored");

        row(list, R.id.text, "x." + ext()).performLongClick();
        actionItem(screen, R.id.unhide);
        RecyclerView chooser = dialog().getRecyclerView();
        // The chooser is walked by full path: first the volume root, which is Music's parent, then
        // Restored.
        row(chooser, R.id.fullPath, music.getParent()).performClick();
        row(chooser, R.id.fullPath, restored.getPath()).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        runService(shadowOf(app).getNextStartedService());

        assertEquals("x." + ext(), read(new File(restored, "x." + ext())));
        row(list, R.id.text, "y." + ext()).performLongClick();
        actionItem(screen, R.id.delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();

        // Once x is unhidden and y deleted, the folder has no rows and no .hf files left.
        assertEquals(0, HideFileDbUtils.queryByFolderAndType(app, hidden, type()).size());
        assertEquals(0, new File(hidden).list((dir, name) -> name.endsWith(".hf")).length);
        // An empty folder hides the list view.
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.recyclerview).getVisibility());
    }
}
