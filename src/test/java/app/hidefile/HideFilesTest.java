/*
 * Exercises the hidden-folder operations against Robolectric storage. Each test starts from a
 * fresh photo folder "Trip" that setUp makes under the hidden root. It writes raw files into that
 * folder through write, calls HideFileOps, HideFileUtils and HideFileDbUtils, and then checks both
 * the files on disk and the database rows. restoreHideFile hides a plain file and returns its
 * hidden path, and prepareFileForPlay turns a hidden file back into its plain name.
 */
package app.hidefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalrito.lock.hide.file.db.HideFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.media.FileNameCodec;
import model.FolderItem;

@RunWith(RobolectricTestRunner.class)
public class HideFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String hiddenRoot;
    private File trip;

    @Before
    public void setUp() throws Exception {
        // mount() returns the storage root as a File, and the hidden root is built as a path
        // string under it.
        hiddenRoot = TestStorage.mount() + "/" + HideFileUtils.hiddenFolderPath;
        // The create must succeed here, because the second test relies on a repeat create of the
        // same name returning false.
        assertTrue(HideFileOps.createPhotoFolder(hiddenRoot, "Trip", context));
        trip = new File(HideFileOps.getPhotoFolderPath(hiddenRoot, "Trip"));
    }

    /**
     * Writes straight into Trip, so the file starts out plain, with its content as bytes in the
     * default charset.
     */
    private File write(String name, String content) throws Exception {
        File file = new File(trip, name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void photoListingShowsHiddenFoldersWithTheirFilesAndDropsRowsOfGoneFiles() throws Exception {
        // Hiding "a b.png" first gives the folder one already hidden file, while plain.jpg stays
        // plain until the listing runs.
        HideFileOps.restoreHideFile(write("a b.png", "a").getPath(), context);
        write("plain.jpg", "p");
        // A photo row for a file that never exists on disk, so the listing has to drop it.
        HideFile gone = new HideFile();
        gone.setFilePath(trip + "/gone.hf");
        gone.setType(FileType.typePhoto);
        HideFileDbUtils.insertFile(context, gone);

        List<FolderItem> folders = HideFileUtils.getPhotoFiles(context);

        // One folder with two files is expected: the hidden "a b.png" and plain.jpg, and no entry
        // for the missing file.
        assertEquals(1, folders.size());
        assertEquals("Trip", folders.get(0).getName());
        assertEquals(2, folders.get(0).getFiles().size());
        assertEquals(2, HideFileDbUtils.queryPhotoInFolder(context, trip.getPath()).size());
        assertEquals(0, HideFileDbUtils.queryByFilePath(context, gone.getFilePath()).size());
        // A photo found in a hidden folder is hidden on the spot.
        assertTrue(new File(trip, FileNameCodec.encodeName("plain.jpg") + ".hf").exists());
        assertFalse(new File(trip, "plain.jpg").exists());
    }

    @Test
    public void hiddenFolderIsCreatedRenamedAndDeleted() throws Exception {
        // Trip already exists from setUp, so creating it again returns false.
        assertFalse(HideFileOps.createPhotoFolder(hiddenRoot, "Trip", context));
        write("x.hf", "x");
        String holiday = trip.getParent() + "/Holiday";

        // The rename must carry the folder's contents with it, which x.hf at the new path
        // confirms.
        assertTrue(HideFileOps.renameHideFolder(trip.getPath(), holiday, context));
        assertTrue(new File(holiday, "x.hf").exists());
        HideFileOps.deleteFolder(holiday, context);

        assertFalse(new File(holiday).exists());
        assertFalse(trip.exists());
    }

    @Test
    public void fileOpenedForViewingIsHiddenAgainAfterwards() throws Exception {
        // restoreHideFile returns the path of the hidden file it produced.
        String hidden = HideFileOps.restoreHideFile(write("Beach day.jpg", "sea").getPath(), context);

        // The hidden file comes back under its plain name in the same folder with the same bytes,
        // and the hidden copy is gone.
        String plain = HideFileOps.prepareFileForPlay(hidden, context);
        assertEquals(new File(trip, "Beach day.jpg").getPath(), plain);
        assertEquals("sea", new String(Files.readAllBytes(new File(plain).toPath())));
        assertFalse(new File(hidden).exists());

        // Hiding the plain copy again yields the same hidden path, so encoding a name gives the
        // same result every time.
        assertEquals(hidden, HideFileOps.restoreHideFile(plain, context));
        assertFalse(new File(plain).exists());
    }
}
