/*
 * Tests the main screen once unlocked with PIN 1234: creating folders with the fab and the
 * rewarded gate, opening a folder, the hide-file permission answer, renaming, deleting and
 * unhiding on the Other tab, the overflow menu's screens and dialogs, and back handling. Folder
 * lists fill from background scans, so tests wait with waitFor or row before reading a grid.
 * Dialogs are taken from dialog(), which idles the looper and returns the latest one, so each step
 * acts on whichever dialog the previous tap raised.
 */
package com.jalrito.lock.hide.file.ui;

import static app.hidefile.TestStorage.*;
import static com.jalrito.lock.hide.file.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.advertisement.About;
import com.jalrito.advertisement.Help;
import com.jalrito.lockhide.file.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;
import common.PremiumLauncher;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The current tab's fragment must already have a view, which is why tests wait for it before
     * calling this.
     */
    private static RecyclerView grid(MainActivity main) {
        return main.getCurrentFragment().getView().findViewById(R.id.recycler);
    }

    /**
     * Fills and confirms whichever name dialog is showing; the Other tab test reuses it for
     * renaming.
     */
    private static void createFolder(MainActivity main, String name) {
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Opens a folder's overflow menu and picks an item of it. */
    private static void folderMenu(RecyclerView grid, String folder, int itemId) throws InterruptedException {
        // The popup only appears after the looper runs; its content is a list whose adapter items
        // are the menu items.
        row(grid, R.id.text, folder).findViewById(R.id.more_vert).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        // Every item is checked and each one with the wanted id is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void twoFoldersThenAThirdBehindTheRewardedGate() throws Exception {
        // The hidden root is created before launch so the main screen starts with it on storage.
        new File(mount(), HideFileUtils.hiddenFolderPath).mkdirs();
        MainActivity main = unlockedMain();
        // The fragment's view appears after an asynchronous load.
        waitFor(() -> main.getCurrentFragment().getView() != null);
        for (String name : new String[]{"Trips", "Family"}) {
            main.findViewById(R.id.fab).performClick();
            createFolder(main, name);
            // After each creation the folder count must reach the number made so far: 1 after
            // Trips, 2 after Family.
            int count = name.equals("Trips") ? 1 : 2;
            waitFor(() -> main.getCurrentFragment().getFolderCount() == count);
        }
        // A third folder first shows the gate with the watching-ad message; its positive button
        // lets the name dialog follow.
        main.findViewById(R.id.fab).performClick();
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.watching_ad_create), ((TextView) gate.findViewById(android.R.id.message)).getText().toString());
        ShadowLooper.idleMainLooper();
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        createFolder(main, "Work");
        waitFor(() -> main.getCurrentFragment().getFolderCount() == 3);

        RecyclerView grid = grid(main);
        // The grid lists folders by name, not by creation order.
        assertEquals(Arrays.asList("Family", "Trips", "Work"), texts(grid, R.id.text));
        // The first tab holds video folders, so tapping one starts HideVideoActivity with a path
        // ending in the video code folder and the name.
        row(grid, R.id.text, "Trips").performClick();
        Intent open = nextIntent();
        assertEquals(HideVideoActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("INTENT_KEY_HIDE_FOLDER_MODEL").endsWith(HideFileUtils.hiddenFolderPath + "/" + HideFileUtils.codeVideo + "/Trips"));
    }

    @Test
    public void hideFileOnTheVideoTabOpensTheDeviceFoldersWithAccessToSelectedVideosOnly() throws Exception {
        // Created directly on storage so the Video tab has exactly one folder to hide into.
        HideFileOps.createVideoFolder(mount() + "/" + HideFileUtils.hiddenFolderPath, "Clips", app());
        MainActivity main = unlockedMain();
        waitFor(() -> main.getCurrentFragment().getFolderCount() == 1);
        main.findViewById(R.id.hide_file).performClick();

        // Android 14's answer when the user allows only the videos picked
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Partial access counts as enough: the device video folders open with Clips as the target.
        Intent open = nextIntent();
        assertEquals(FolderVideoActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("INTENT_KEY_HIDE_FOLDER_TARGET").endsWith("/Clips"));
    }

    @Test
    public void otherTabRenamesDeletesAndUnhidesAFolder() throws Exception {
        File root = mount();
        String hidden = root + "/" + HideFileUtils.hiddenFolderPath;
        // Two Other folders, Notes holding one file whose content is "zip".
        HideFileOps.createOtherFolder(hidden, "Notes", app());
        HideFileOps.createOtherFolder(hidden, "Old", app());
        File notes = new File(HideFileOps.getOtherFolderPath(hidden, "Notes"));
        write(new File(notes, "a.zip"), "zip".getBytes());
        File restored = new File(root, "Restored");
        // The destination for the unhide step.
        restored.mkdirs();
        MainActivity main = unlockedMain();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        waitFor(() -> main.getCurrentFragment().getFolderCount() == 2 && texts(grid(main), R.id.text).size() == 2);
        RecyclerView grid = grid(main);

        // Renaming uses the same input dialog as creating; the folder is renamed in place beside
        // the old path.
        folderMenu(grid, "Notes", R.id.action_rename_folder);
        createFolder(main, "Letters");
        waitFor(() -> texts(grid, R.id.text).contains("Letters"));
        File letters = new File(notes.getParent(), "Letters");
        assertTrue(letters.isDirectory() && !notes.exists());

        // Deleting needs a confirmation before the folder goes.
        folderMenu(grid, "Old", R.id.action_delete_folder);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> texts(grid, R.id.text).size() == 1);
        assertFalse(new File(notes.getParent(), "Old").exists());

        folderMenu(grid, "Letters", R.id.action_unhide_folder);
        // The unhide chooser needs its first row tapped before the Restored row can be picked.
        RecyclerView chooser = dialog().getRecyclerView();
        chooser.getChildAt(0).performClick();
        row(chooser, R.id.fileName, "Restored").performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming starts ExecuteService with the OTHER file type; runService runs that job on
        // the test thread.
        Intent job = shadowOf(app()).getNextStartedService();
        assertEquals("OTHER", job.getStringExtra("TYPE_FILE"));
        runService(job);
        assertEquals("zip", read(new File(restored, "a.zip")));
    }

    @Test
    public void menuOpensItsScreensAndDialogs() throws Exception {
        MainActivity main = unlockedMain();
        // The two arrays pair by index: each menu item must start the screen at the same position.
        int[] items = {R.id.help_feedback, R.id.action_about, R.id.action_settings, R.id.go_premium};
        Class<?>[] screens = {Help.class, About.class, SettingActivity.class, PremiumLauncher.class};
        Activity[] opened = new Activity[items.length];
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            opened[i] = open(nextIntent());
            assertEquals(screens[i], opened[i].getClass());
        }
        // Help shows the help_text string in its text view.
        assertEquals(app().getString(R.string.help_text), ((TextView) opened[0].findViewById(R.id.text)).getText().toString());

        // Rate-us and important-note open dialogs, not screens.
        shadowOf(main).clickMenuItem(R.id.rate_us);
        assertTrue(dialog().getCustomView().findViewById(R.id.ratingBar) != null);
        shadowOf(main).clickMenuItem(R.id.important_note);
        assertEquals(app().getString(R.string.important_note), dialog().getTitleView().getText().toString());
    }

    @Test
    public void backClosesTheFabMenuThenAsksBeforeLeaving() throws Exception {
        MainActivity main = unlockedMain();
        // The menu label opens the fab menu with its backdrop; the first back only hides the
        // backdrop.
        main.findViewById(R.id.menu_label).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fabBGLayout).getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.fabBGLayout).getVisibility());
        // Kept so the exit dialog can be told apart from any earlier one.
        Dialog before = ShadowDialog.getLatestDialog();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        MaterialDialog exit = dialog();
        assertTrue(exit != before && exit.isShowing());
        assertEquals(app().getString(R.string.exit), exit.getTitleView().getText().toString());
        assertFalse(main.isFinishing());
        // Only confirming the exit dialog finishes the screen.
        exit.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());
    }
}
