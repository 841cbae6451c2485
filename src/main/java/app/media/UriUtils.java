/*
 * Each operation tries java.io first and falls back to SAF when that fails. getDocument maps an
 * absolute path to a DocumentFile: it finds a grant whose stored path is a prefix, then walks the
 * remaining names with findFile. Volume questions go through StorageVolumes, and getVolumePath
 * picks the longest volume path that contains the file. moveFiles ties the rest together: it sums
 * the source size, then walks the tree, renaming or copying each file through the same fallback
 * helpers and reporting byte progress to a MoveListener.
 */
package app.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import media.MoveProgress;

/**
 * File access that uses java.io where it works and otherwise the SAF tree URIs the user granted,
 * stored as [uri, path] pairs by AppPreferences.addUri.
 */
public abstract class UriUtils {

    /**
     * Called synchronously from moveFiles: onSizesKnown at the start and after each copied buffer
     * or rename, onFileMoved once per finished file.
     */
    public interface MoveListener {
        void onSizesKnown(MoveProgress progress);

        void onFileMoved(MoveProgress progress);
    }

    /**
     * The document for file inside a granted tree, or null when no grant covers it or it does not
     * exist.
     */
    private static DocumentFile getDocument(File file, Context context) {
        // Each grant is a list with the tree Uri at index 0 and the path it covers at index 1.
        List<List<String>> grants = new AppPreferences(context).getUriList();
        if (grants == null) {
            return null;
        }
        String path = file.getAbsolutePath();
        for (List<String> grant : grants) {
            String root = grant.get(1);
            // Adding the separator to both sides keeps root /storage/1234 from matching
            // /storage/12345, while /storage/1234/DCIM still matches.
            if (root == null || !(path + File.separator).startsWith(root + File.separator)) {
                continue;
            }
            DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(grant.get(0)));
            // The rest after the root, e.g. "/DCIM/x", splits into "", "DCIM" and "x", and the
            // empty part is skipped. Once findFile misses, document stays null.
            for (String name : path.substring(root.length()).split(File.separator)) {
                if (document != null && !name.isEmpty()) {
                    document = document.findFile(name);
                }
            }
            // A grant whose walk fails falls through to the next grant, so overlapping grants are
            // tried in stored order.
            if (document != null) {
                return document;
            }
        }
        return null;
    }

    private static String primaryPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean exists(File file) {
        // Readability stands for existence here, so a file java.io cannot read reports false.
        return file.canRead();
    }

    /**
     * True when java.io can read the file and FileProvider can serve it (primary storage).
     */
    public static boolean canAccessDirectly(File file) {
        // Same separator prefix test as in getDocument, against the primary storage path.
        return file.canRead() && (file.getAbsolutePath() + File.separator).startsWith(primaryPath() + File.separator);
    }

    /**
     * A content Uri another app can read: the SAF document when a grant covers the file, else
     * FileProvider, which throws IllegalArgumentException for a path it does not serve.
     */
    public static Uri getContentUri(Context context, File file) {
        DocumentFile document = getDocument(file, context);
        if (document != null) {
            return document.getUri();
        }
        // The authority is the package name followed by ".provider".
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public static void prepare(File file, Context context) {
        StorageVolumes.getVolumes(context.getApplicationContext());
    }

    public static String getVolumePath(File file, Context context) {
        String path = file.getAbsolutePath() + File.separator;
        String volumePath = null;
        for (StorageVolumes.VolumeInfo volume : StorageVolumes.getVolumes(context.getApplicationContext())) {
            // The longest match wins, so a volume mounted under another volume's path resolves to
            // the inner one; the result is null when no volume contains the file.
            if (path.startsWith(volume.path + File.separator) && (volumePath == null || volume.path.length() > volumePath.length())) {
                volumePath = volume.path;
            }
        }
        return volumePath;
    }

    public static boolean isOnExternalCard(File file, Context context) {
        String volumePath = getVolumePath(file, context);
        for (StorageVolumes.VolumeInfo volume : StorageVolumes.getVolumes(context.getApplicationContext())) {
            // A null volumePath matches no volume, so the result is false.
            if (volume.path.equals(volumePath)) {
                return !volume.internal;
            }
        }
        return false;
    }

    public static boolean hasWriteAccess(File folder, Context context) {
        DocumentFile document = getDocument(folder, context);
        return document != null && document.canWrite();
    }

    /**
     * Creates and deletes probe; an existing probe counts when it is writable.
     */
    public static boolean isWritable(File probe) {
        try {
            if (probe.createNewFile()) {
                // The result is that of delete, so a probe that can be made but not removed counts
                // as not writable.
                return probe.delete();
            }
            return probe.canWrite();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * "1234-ABCD:DCIM/x" in a tree Uri becomes "/storage/1234-ABCD/DCIM/x"; "primary" is the
     * primary storage.
     */
    public static String getPathFromTreeUri(Uri uri, Context context) {
        // Limit 2 keeps any later colons inside the relative part.
        String[] parts = DocumentsContract.getTreeDocumentId(uri).split(":", 2);
        // A first guess; any volume whose path ends in "/" plus the id replaces it, and the last
        // such volume wins.
        String root = "primary".equals(parts[0]) ? primaryPath() : "/storage/" + parts[0];
        for (StorageVolumes.VolumeInfo volume : StorageVolumes.getVolumes(context.getApplicationContext())) {
            if (volume.path.endsWith(File.separator + parts[0])) {
                root = volume.path;
            }
        }
        // "1234-ABCD:" or an id with no colon gives the volume root itself.
        return parts.length < 2 || parts[1].isEmpty() ? root : root + File.separator + parts[1];
    }

    public static Uri getInitialUri(Context context, File file) {
        String volumePath = getVolumePath(file, context);
        if (volumePath == null) {
            volumePath = primaryPath();
        }
        // A non-primary volume's id is its last path element, e.g. /storage/1234-ABCD gives
        // "1234-ABCD".
        String volumeId = volumePath.equals(primaryPath()) ? "primary" : new File(volumePath).getName();
        // File /storage/1234-ABCD/DCIM/x on volume /storage/1234-ABCD gives "DCIM/x"; the volume
        // root itself gives "".
        String relative = file.getAbsolutePath().length() > volumePath.length() ? file.getAbsolutePath().substring(volumePath.length() + 1) : "";
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", volumeId + ":" + relative);
    }

    /**
     * Makes dir and any missing parents; false when it already exists or cannot be made.
     */
    public static boolean createDirectory(File dir, Context context) {
        if (dir.exists()) {
            return false;
        }
        if (dir.mkdirs()) {
            return true;
        }
        File parent = dir.getParentFile();
        // Missing parents are made first by recursion, each level trying mkdirs and then SAF, so
        // the getDocument walk below can reach the parent.
        if (parent != null && !parent.exists()) {
            createDirectory(parent, context);
        }
        DocumentFile document = parent == null ? null : getDocument(parent, context);
        return document != null && document.createDirectory(dir.getName()) != null;
    }

    public static boolean createFile(File file, Context context) throws IOException {
        // The result is ignored, since false also means the parent already exists.
        createDirectory(file.getParentFile(), context);
        try {
            return file.createNewFile();
        } catch (IOException e) {
            DocumentFile parent = getDocument(file.getParentFile(), context);
            if (parent == null) {
                throw e;
            }
            // Through SAF an existing name also gives false, matching createNewFile.
            return parent.findFile(file.getName()) == null && parent.createFile("application/octet-stream", file.getName()) != null;
        }
    }

    public static List<String> listFilePaths(Context context, File dir) {
        List<String> paths = new ArrayList<>();
        // list returns null when java.io cannot read the directory; only then are names taken from
        // SAF. An empty java.io listing is returned as it is.
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                paths.add(dir.getAbsolutePath() + File.separator + name);
            }
            return paths;
        }
        DocumentFile document = getDocument(dir, context);
        if (document != null) {
            for (DocumentFile child : document.listFiles()) {
                // Paths are built from the java.io path and child names, so callers keep working
                // with File objects.
                paths.add(dir.getAbsolutePath() + File.separator + child.getName());
            }
        }
        return paths;
    }

    /**
     * A file or an empty directory.
     */
    public static Boolean deleteFile(File file, Context context) {
        if (file.delete()) {
            return true;
        }
        DocumentFile document = getDocument(file, context);
        // Handles files and empty directories that java.io could not delete.
        return document != null && document.delete();
    }

    /**
     * Renames or moves src to dst without copying; false when dst exists or the rename is not
     * possible (then callers copy). Through SAF only a rename inside the same folder is done.
     */
    public static boolean renameFile(File src, File dst, Context context) {
        // Checked first so that neither route replaces an existing target.
        if (dst.exists()) {
            return false;
        }
        if (src.renameTo(dst)) {
            return true;
        }
        // The SAF route only changes the display name, so moves into another folder give false
        // here.
        DocumentFile document = src.getParent().equals(dst.getParent()) ? getDocument(src, context) : null;
        return document != null && document.renameTo(dst.getName());
    }

    public static InputStream openInputStream(File file, Context context) throws IOException {
        if (file.canRead()) {
            return new FileInputStream(file);
        }
        DocumentFile document = getDocument(file, context);
        if (document == null) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        return context.getContentResolver().openInputStream(document.getUri());
    }

    /**
     * Creates the file when it does not exist.
     */
    public static OutputStream openOutputStream(File file, Context context) throws IOException {
        try {
            // A FileNotFoundException leads to the SAF route through the parent folder's document.
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            DocumentFile parent = getDocument(file.getParentFile(), context);
            if (parent == null) {
                throw e;
            }
            // An existing document is reused rather than a second one being created under the same
            // name.
            DocumentFile document = parent.findFile(file.getName());
            if (document == null) {
                document = parent.createFile("application/octet-stream", file.getName());
            }
            if (document == null) {
                throw e;
            }
            return context.getContentResolver().openOutputStream(document.getUri());
        }
    }

    public static String describeFile(File file, Context context) {
        // One-line diagnostic; saf tells whether a grant resolves the path.
        return file.getAbsolutePath() + " exists=" + file.exists() + " length=" + file.length()
                + " canWrite=" + file.canWrite() + " saf=" + (getDocument(file, context) != null);
    }

    public static void refreshFolder(File folder, Context context) {
        // Both callbacks are null, so the scan's completion is not reported.
        MediaScannerConnection.scanFile(context, new String[]{folder.getAbsolutePath()}, null, null);
    }

    /**
     * Moves the tree src to dst file by file (rename, else copy). A file whose target exists is
     * left where it is. With deleteSource the copied files and emptied folders are removed.
     */
    public static void moveFiles(Context context, File src, File dst, boolean deleteSource, MoveListener listener) {
        // Holds [bytes done, total] and is shared by every recursive call, so progress adds up
        // across files: two 4096-byte files give a total of 8192, and 4096 done after the first.
        long[] copied = {0, sizeOf(src)};
        listener.onSizesKnown(new MoveProgress(src.getAbsolutePath(), 0, copied[1]));
        moveTree(context, src, dst, deleteSource, listener, copied);
    }

    private static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        // An unreadable directory counts as 0 bytes, so folders reachable only through SAF add
        // nothing to the total.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void moveTree(Context context, File src, File dst, boolean deleteSource, MoveListener listener, long[] copied) {
        if (src.isDirectory()) {
            // The result is ignored, so an existing target folder is merged into.
            createDirectory(dst, context);
            for (String child : listFilePaths(context, src)) {
                moveTree(context, new File(child), new File(dst, new File(child).getName()), deleteSource, listener, copied);
            }
            // deleteFile removes only an empty directory, so a folder still holding skipped or
            // failed files stays.
            if (deleteSource) {
                deleteFile(src, context);
            }
            return;
        }
        // An existing target leaves the source in place and adds no progress, so the done count
        // can end below the total.
        if (dst.exists()) {
            return;
        }
        // Read before the move because after a rename src no longer exists.
        long length = src.length();
        // Without deleteSource every file is copied; with it a rename is tried first and copying
        // is the fallback.
        if (!deleteSource || !renameFile(src, dst, context)) {
            try (InputStream in = openInputStream(src, context); OutputStream out = openOutputStream(dst, context)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                    copied[0] += len;
                    // Reported after each buffer of up to 8192 bytes.
                    listener.onSizesKnown(new MoveProgress(src.getAbsolutePath(), copied[0], copied[1]));
                }
            } catch (IOException e) {
                // A partial target is removed on any read or write failure; the source stays and
                // onFileMoved is not called.
                deleteFile(dst, context);
                return;
            }
            // The source is deleted only when the target's length equals the length read before
            // copying.
            if (deleteSource && dst.length() == length) {
                deleteFile(src, context);
            }
        } else {
            // A rename counts the whole file at once.
            copied[0] += length;
            listener.onSizesKnown(new MoveProgress(src.getAbsolutePath(), copied[0], copied[1]));
        }
        // Reached after a rename or a completed copy.
        listener.onFileMoved(new MoveProgress(src.getAbsolutePath(), copied[0], copied[1]));
    }
}
