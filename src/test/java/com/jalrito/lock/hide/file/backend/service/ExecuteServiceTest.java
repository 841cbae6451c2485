/*
 * Runs ExecuteService the way the screens do. The intent carries the file type, the ids, the
 * target folder and a ResultReceiver, and Robolectric starts the service. The test then idles the
 * main looper until the receiver gets result code 1232, whose bundle holds the FileResult list.
 * Photos to hide are first written under DCIM and recorded as ActiveFile rows. Hiding moves them
 * into the hidden Trip folder, and unhiding moves them to a chosen folder.
 */
package com.jalrito.lock.hide.file.backend.service;

import static app.hidefile.TestStorage.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.db.HideFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.hidefile.ActiveFileQueries;
import app.hidefile.FileScanner;
import app.hidefile.FileType;
import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.hidefile.HideFileUtils;

@RunWith(RobolectricTestRunner.class)
public class ExecuteServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every result code received across all runs in a test, not only the final one.
     */
    private final List<Integer> codes = new ArrayList<>();
    private File root;
    private String hideFolder;
    /**
     * Set by the receiver when code 1232 arrives, and null while the run is still going.
     */
    private Bundle finished;

    @Before
    public void setUp() throws Exception {
        root = mount();
        HideFileOps.createPhotoFolder(root + "/" + HideFileUtils.hiddenFolderPath, "Trip", context);
        // Built by hand, so it has to match where createPhotoFolder put Trip.
        hideFolder = root + "/" + HideFileUtils.hiddenFolderPath + "/" + HideFileUtils.codePhoto + "/Trip";
    }

    private ActiveFile photo(String name, String content) throws Exception {
        ActiveFile activeFile = new ActiveFile();
        // fillFileInfo fills the row from the written file, and insertFile gives it the id that
        // hide later sends.
        FileScanner.fillFileInfo(activeFile, write(new File(root, "DCIM/" + name), content.getBytes()));
        ActiveFileQueries.insertFile(context, activeFile);
        return activeFile;
    }

    /** Starts the service as the screens do and waits for its final message. */
    private ArrayList<FileResult> run(Intent intent) throws Exception {
        // Cleared so that a second run in the same test can't return the first run's bundle.
        finished = null;
        intent.putExtra("TYPE_FILE", FileType.typePhoto);
        intent.putExtra("INTENT_RECEIVER", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
                // Other codes, such as 1231 during a hide, are only recorded.
                if (resultCode == 1232) {
                    finished = resultData;
                }
            }
        });
        // cancelled is static and so keeps its value between runs, which is why it is cleared
        // before each start.
        ExecuteService.cancelled = false;
        Robolectric.buildService(ExecuteService.class, intent).create().startCommand(0, 1);
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper so the receiver's
        // handler delivers. If nothing arrives, finished stays null and the next line fails.
        for (int i = 0; i < 500 && finished == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return finished.getParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT");
    }

    private ArrayList<FileResult> hide(ActiveFile... files) throws Exception {
        ArrayList<String> ids = new ArrayList<>();
        for (ActiveFile file : files) {
            // The service takes the ids as strings.
            ids.add(file.getId().toString());
        }
        Intent intent = new Intent(context, ExecuteService.class).putExtra("HIDE_OR_UNHIDE", "HIDE")
                .putStringArrayListExtra("INTENT_FILES_ID", ids).putExtra("INTENT_TARGET_HIDE_FOLDER", hideFolder);
        return run(intent);
    }

    @Test
    public void hideMovesPhotosIntoTheHiddenFolderAndKeepsAnExistingTarget() throws Exception {
        ActiveFile first = photo("My photo 1.jpg", "one");
        ActiveFile second = photo("b.jpg", "two");
        ActiveFile taken = photo("c.jpg", "three");
        // A hidden file for c.jpg already holds the target name before the hide runs.
        File takenTarget = write(hidden(hideFolder, "c.jpg"), "old".getBytes());

        ArrayList<FileResult> results = hide(first, second, taken);

        assertTrue(results.get(0).isSuccess());
        assertTrue(results.get(1).isSuccess());
        // Results come in the order of the ids, so the third one is c.jpg, whose target was taken.
        assertFalse(results.get(2).isSuccess());
        assertTrue(codes.contains(1231));
        for (ActiveFile file : new ActiveFile[]{first, second}) {
            File hidden = hidden(hideFolder, file.getTitle());
            assertFalse(new File(file.getFilePath()).exists());
            assertEquals(file == first ? "one" : "two", read(hidden));
            // The hidden file's row keeps the original name as its title.
            assertEquals(file.getTitle(), ((HideFile) HideFileDbUtils.queryByFilePath(context, hidden.getPath()).get(0)).getTitle());
            // A hidden photo no longer has its ActiveFile row.
            assertNull(ActiveFileQueries.getById(context, file.getId()));
        }
        // Neither the source nor the existing target is overwritten when the name clashes.
        assertEquals("three", read(new File(taken.getFilePath())));
        assertEquals("old", read(takenTarget));
    }

    @Test
    public void unhideMovesThemBackToTheChosenFolder() throws Exception {
        hide(photo("My photo 1.jpg", "one"), photo("b.jpg", "two"));
        ArrayList<String> ids = new ArrayList<>();
        // Collects the ids of the rows that the hide just created.
        for (Object row : HideFileDbUtils.queryPhotoInFolder(context, hideFolder)) {
            ids.add(((HideFile) row).getId().toString());
        }
        File target = new File(root, "Restored");
        target.mkdirs();

        // A second job right after the first one must run too.
        ArrayList<FileResult> results = run(new Intent(context, ExecuteService.class).putExtra("HIDE_OR_UNHIDE", "UNHIDE")
                .putStringArrayListExtra("INTENT_HIDE_FILES_ID", ids).putExtra("INTENT_TARGET_FOLDER", target.getPath()));

        assertEquals(2, results.size());
        assertTrue(results.get(0).isSuccess() && results.get(1).isSuccess());
        assertEquals("one", read(new File(target, "My photo 1.jpg")));
        assertEquals("two", read(new File(target, "b.jpg")));
        // Unhiding empties the hidden folder on disk and in the database.
        assertEquals(0, new File(hideFolder).list().length);
        assertEquals(0, HideFileDbUtils.queryPhotoInFolder(context, hideFolder).size());
        // The restored file is recorded again as an ActiveFile at its new path.
        assertEquals(1, ActiveFileQueries.getFilesByPath(context, new File(target, "b.jpg").getPath()).size());
    }
}
