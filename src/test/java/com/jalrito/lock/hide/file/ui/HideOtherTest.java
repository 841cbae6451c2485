/*
 * Drives the screens of the "Other" tab with Robolectric. ExploreActivity browses the volumes and
 * hides the chosen files into a target hidden folder. HideOtherActivity lists a hidden folder's
 * files and opens, unhides or deletes them. setUp mounts storage and makes the hidden folder
 * "Stuff". hiddenFolder writes plain files into that folder and runs getOtherFiles so they are
 * hidden and recorded before the screen opens. Screens, dialogs and the service are driven through
 * the Screens helpers.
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
import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lockhide.file.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;

@RunWith(RobolectricTestRunner.class)
public class HideOtherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;
    private String folder;

    @Before
    public void setUp() throws Exception {
        root = mount();
        String hidden = root + "/" + HideFileUtils.hiddenFolderPath;
        HideFileOps.createOtherFolder(hidden, "Stuff", app);
        folder = HideFileOps.getOtherFolderPath(hidden, "Stuff");
    }

    private HideOtherActivity hiddenFolder(String... plainFiles) throws Exception {
        for (String name : plainFiles) {
            // Each file's content is its own name, so a later read shows which file ended up
            // where.
            write(new File(folder, name), name.getBytes());
        }
        // The Other tab's listing hides the plain files found in hidden folders and records them.
        HideFileUtils.getOtherFiles(app);
        return open(new Intent(app, HideOtherActivity.class).putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", folder));
    }

    @Test
    public void explorerOpensAFolderAndGoesUpToTheVolumes() throws Exception {
        write(new File(root, "Download/b.apk"), "b.apk".getBytes());
        write(new File(root, "Download/A.zip"), "A.zip".getBytes());
        // The target extra names the hidden folder that the chosen files go into.
        ExploreActivity activity = open(new Intent(app, ExploreActivity.class).putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", folder));
        RecyclerView list = activity.findViewById(R.id.recycler);

        // The explorer opens on the volume list, which holds one entry because mount sets up a
        // single volume.
        assertEquals(Arrays.asList(app.getString(R.string.internal_storage)), texts(list, R.id.fileName));
        list.getChildAt(0).performClick();
        assertTrue(texts(list, R.id.fileName).containsAll(Arrays.asList("..", "Documents", "Download")));
        row(list, R.id.fileName, "Download").performClick();
        // Inside a folder, ".." comes first, followed by the entries in name order.
        assertEquals(Arrays.asList("..", "A.zip", "b.apk"), texts(list, R.id.fileName));
        // The hide button stays hidden while nothing is selected.
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        row(list, R.id.fileName, "..").performClick();
        assertTrue(texts(list, R.id.fileName).contains("Download"));
        // Back from the top of a volume returns to the volume list, and back again finishes the
        // screen.
        activity.onBackPressed();
        assertEquals(Arrays.asList(app.getString(R.string.internal_storage)), texts(list, R.id.fileName));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void explorerHidesTheSelectedFilesIntoTheTargetFolder() throws Exception {
        File download = new File(root, "Download");
        File zip = write(new File(download, "a.zip"), "a.zip".getBytes());
        File apk = write(new File(download, "b.apk"), "b.apk".getBytes());
        write(new File(download, "c.txt"), "c.txt".getBytes());
        ExploreActivity activity = open(new Intent(app, ExploreActivity.class).putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", folder));
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        row(list, R.id.fileName, "Download").performClick();
        // c.txt is clicked twice, which toggles it off again and leaves only a.zip and b.apk
        // selected.
        for (String name : new String[]{"a.zip", "c.txt", "b.apk", "c.txt"}) {
            row(list, R.id.fileName, name).performClick();
        }

        activity.findViewById(R.id.fab).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The results dialog has one row per hidden file.
        MaterialDialog results = runService();

        assertEquals(2, results.getRecyclerView().getAdapter().getItemCount());
        assertFalse(zip.exists() || apk.exists());
        assertTrue(hidden(folder, "a.zip").exists() && hidden(folder, "b.apk").exists());
        // Hidden files drop out of the explorer's listing once the service finishes.
        assertEquals(Arrays.asList("..", "c.txt"), texts(list, R.id.fileName));
        assertEquals(2, HideFileDbUtils.queryOtherInFolder(app, folder).size());
        // Confirming the results opens the target hidden folder in HideOtherActivity.
        results.getActionButton(DialogAction.POSITIVE).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HideOtherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(folder, next.getStringExtra("INTENT_KEY_HIDE_FOLDER_MODEL"));
    }

    @Test
    public void hiddenFolderListsItsFilesSortedAsChosen() throws Exception {
        HideOtherActivity activity = hiddenFolder("b.apk", "a.zip");
        RecyclerView list = activity.findViewById(R.id.recycler);

        // Only the end of the list is compared, and by default a.zip comes before b.apk.
        assertTrue(String.join(",", texts(list, R.id.text)).endsWith("a.zip,b.apk"));
        shadowOf(activity).clickMenuItem(R.id.descending);
        assertTrue(String.join(",", texts(list, R.id.text)).endsWith("b.apk,a.zip"));
    }

    @Test
    public void fileOpenedInAnotherAppIsHiddenAgainOnReturn() throws Exception {
        HideOtherActivity activity = hiddenFolder("a.zip");
        // Opening a file turns it back into its plain name and starts ACTION_VIEW with that path
        // in INTENT_HIDE_FILE_PLAY.
        row(activity.findViewById(R.id.recycler), R.id.text, "a.zip").performClick();

        Intent view = shadowOf(activity).getNextStartedActivity();
        File plain = new File(folder, "a.zip");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(plain.getPath(), view.getStringExtra("INTENT_HIDE_FILE_PLAY"));
        assertTrue(plain.exists());
        // The viewer's result hides the plain copy again.
        shadowOf(activity).receiveResult(view, Activity.RESULT_OK, null);
        assertFalse(plain.exists());
        assertTrue(hidden(folder, "a.zip").exists());
    }

    @Test
    public void fileNoAppCanOpenIsHiddenAgain() throws Exception {
        // With checkActivities on, Robolectric fails a startActivity that nothing resolves, so the
        // view intent can't be handled.
        shadowOf(app).checkActivities(true);
        HideOtherActivity activity = hiddenFolder("a.zip");
        row(activity.findViewById(R.id.recycler), R.id.text, "a.zip").performClick();

        // The toast is shown, and the plain copy is hidden again instead of being left exposed.
        assertEquals(app.getString(R.string.do_not_support_to_play), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder, "a.zip").exists());
        assertTrue(hidden(folder, "a.zip").exists());
    }

    @Test
    public void unhideMovesTheSelectedFileToTheChosenFolder() throws Exception {
        File restored = new File(root, "Restored");
        restored.mkdirs();
        HideOtherActivity activity = hiddenFolder("a.zip", "b.apk");
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A long click starts selection, and actionItem then picks unhide from the action mode.
        row(list, R.id.text, "a.zip").performLongClick();
        actionItem(activity, R.id.unhide);
        RecyclerView chooser = dialog().getRecyclerView();
        // The first chooser row is the volume, and Restored is chosen inside it.
        chooser.getChildAt(0).performClick();
        row(chooser, R.id.fileName, "Restored").performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        runService();

        assertEquals("a.zip", read(new File(restored, "a.zip")));
        assertFalse(hidden(folder, "a.zip").exists());
        List<HideFile> left = HideFileDbUtils.queryOtherInFolder(app, folder);
        // Only b.apk's row remains in the folder.
        assertEquals("b.apk", left.get(0).getTitle());
        assertFalse(texts(list, R.id.text).contains("a.zip"));
    }

    @Test
    public void deleteRemovesTheSelectedFileAndItsRecord() throws Exception {
        HideOtherActivity activity = hiddenFolder("a.zip", "b.apk");
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Delete asks for confirmation, and only the selected file and its row are removed.
        row(list, R.id.text, "b.apk").performLongClick();
        actionItem(activity, R.id.delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertFalse(hidden(folder, "b.apk").exists());
        assertTrue(hidden(folder, "a.zip").exists());
        assertEquals(1, HideFileDbUtils.queryOtherInFolder(app, folder).size());
        assertFalse(texts(list, R.id.text).contains("b.apk"));
    }
}
