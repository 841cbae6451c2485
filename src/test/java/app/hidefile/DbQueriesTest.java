/*
 * Robolectric tests of the helpers for three tables: HideFile rows for hidden files, ActiveFile
 * rows for device files, and LocalFile rows for a scan. Each test inserts rows with made-up paths
 * under /s and then checks one behaviour. These are lookup by path, type and folder; replacement
 * of a changed row; grouping of rows into their parent folders; and clearing and refilling of the
 * scan table. The expected counts assume the tables are empty when each test starts.
 */
package app.hidefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.db.LocalFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import model.FolderModel;

@RunWith(RobolectricTestRunner.class)
public class DbQueriesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The folder column is cut from the path at its last '/', so "/s/DCIM/a.jpg" gets the folder
     * "/s/DCIM". The path must contain a '/'.
     */
    private static ActiveFile active(String path, String type, long size) {
        ActiveFile file = new ActiveFile();
        file.setFilePath(path);
        file.setFolderDirect(path.substring(0, path.lastIndexOf('/')));
        file.setType(type);
        file.setSize(size);
        return file;
    }

    @Test
    public void hideFileQueriesFindByPathTypeAndFolder() {
        HideFile file = new HideFile();
        file.setFilePath("/s/.hidden/1/Trip/a.hf");
        file.setFolderDirect("/s/.hidden/1/Trip");
        file.setType(FileType.typePhoto);
        HideFileDbUtils.insertFile(context, file);
        HideFile other = new HideFile();
        other.setFilePath("/s/.hidden/2/Songs/b.hf");
        other.setFolderDirect("/s/.hidden/2/Songs");
        other.setType(FileType.typeAudio);
        HideFileDbUtils.insertFile(context, other);

        // insertFile sets the id on the object passed in, and the path lookup must return the row
        // with that id.
        assertEquals(file.getId(), ((HideFile) HideFileDbUtils.queryByFilePath(context, "/s/.hidden/1/Trip/a.hf").get(0)).getId());
        assertEquals(1, HideFileDbUtils.queryByType(context, FileType.typeAudio).size());
        // Folder queries also filter by type: the Trip folder holds one photo and no video.
        assertEquals(1, HideFileDbUtils.queryPhotoInFolder(context, "/s/.hidden/1/Trip").size());
        assertEquals(0, HideFileDbUtils.queryVideoInFolder(context, "/s/.hidden/1/Trip").size());

        HideFileDbUtils.deleteById(context, file.getId());
        // After the delete, getById returns null for that id.
        assertNull(HideFileDbUtils.getById(context, file.getId()));
    }

    @Test
    public void insertOrReplaceOfAChangedFileKeepsOneRow() {
        // Both rows share a path but differ in size. The second insert replaces the first rather
        // than adding a row, so rows with the same path count as one.
        ActiveFileQueries.insertOrReplaceAll(context, Arrays.asList(active("/s/DCIM/a.jpg", FileType.typePhoto, 1)));
        ActiveFileQueries.insertOrReplaceAll(context, Arrays.asList(active("/s/DCIM/a.jpg", FileType.typePhoto, 2)));

        List<ActiveFile> rows = ActiveFileQueries.getFilesByPath(context, "/s/DCIM/a.jpg");
        assertEquals(1, rows.size());
        // The size left is the one from the later insert.
        assertEquals(Long.valueOf(2), rows.get(0).getSize());
        ActiveFileQueries.deleteById(context, rows.get(0).getId());
        // Deleting the only row leaves no photos.
        assertEquals(0, ActiveFileQueries.getPhotos(context).size());
    }

    @Test
    public void groupByFolderPutsFilesIntoTheirParentFolders() {
        ActiveFileQueries.insertOrReplaceAll(context, Arrays.asList(
                active("/s/DCIM/a.jpg", FileType.typePhoto, 1),
                active("/s/Pics/b.jpg", FileType.typePhoto, 1),
                active("/s/DCIM/c.jpg", FileType.typePhoto, 1),
                active("/s/Music/d.mp3", FileType.typeAudio, 1)));

        // getPhotoFolders groups only photo rows, so the audio file shows up only in
        // getAudioFolders.
        List<FolderModel> folders = ActiveFileQueries.getPhotoFolders(context);

        assertEquals(2, folders.size());
        // DCIM comes first and holds both a.jpg and c.jpg, even though b.jpg was inserted between
        // them. A folder's name is the last part of its path.
        assertEquals("DCIM", folders.get(0).getName());
        assertEquals("/s/DCIM", folders.get(0).getPath());
        assertEquals(2, folders.get(0).getFiles().size());
        assertEquals("Pics", folders.get(1).getName());
        assertEquals(1, folders.get(1).getFiles().size());
        assertEquals(1, ActiveFileQueries.getAudioFolders(context).size());
    }

    @Test
    public void scanTableIsClearedAndRefilled() {
        LocalFile photo = new LocalFile();
        // The scan table keeps the full path in its name column.
        photo.setName("/s/DCIM/a.jpg");
        photo.setType(FileType.typePhoto);
        LocalFile video = new LocalFile();
        video.setName("/s/Movies/b.mp4");
        video.setType(FileType.typeVideo);
        LocalFileDbUtils.insertLocalFiles(context, Arrays.asList(photo, video));
        // The photo query leaves out the video row.
        assertEquals(1, LocalFileDbUtils.queryPhotoFiles(context).size());

        // Clearing the table and then inserting only the video removes the photo.
        LocalFileDbUtils.deleteAllLocalFiles(context);
        LocalFileDbUtils.insertLocalFiles(context, Arrays.asList(video));

        assertEquals(0, LocalFileDbUtils.queryPhotoFiles(context).size());
        assertEquals(1, LocalFileDbUtils.queryVideoFiles(context).size());
    }
}
