/*
 * Maintains the hidden storage tree on every storage volume, laid out as volume, hiddenFolderPath,
 * type code, folder, files, and keeps the HideFile table in step with it. scanFolders walks each
 * volume's type-code directory into FolderItem entries and, along the way, turns any plain file of
 * the matching type found there into its encoded ".hf" form. loadFilesByType then reconciles that
 * scan with the database: it deletes rows whose files are gone, reuses rows whose path and
 * modification time still match, inserts new ones, and queues metadata reads that later update
 * rows from a background thread. The create methods set up default folders and ".nomedia" markers
 * on each volume.
 */
package app.hidefile;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.utilscommon.MainApplication;

import app.media.FileNameCodec;
import app.media.StorageVolumes;
import app.media.StorageVolumes.VolumeInfo;
import app.media.UriUtils;
import log.Logger;
import model.FolderItem;
import task.BackgroundTask;
import task.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class HideFileUtils {

    /**
     * Root folder name of the hidden tree; buildHiddenFolderPath places it under each volume root
     * or its Documents directory.
     */
    public static String hiddenFolderName = ".LHF_DoNotDelete";
    /**
     * Computed once at class initialisation. It must stay declared after hiddenFolderName: static
     * fields initialise in text order, and buildHiddenFolderPath reads hiddenFolderName, which
     * would still be null if it were declared later.
     */
    public static String hiddenFolderPath = buildHiddenFolderPath();

    /**
     * Subfolder names for each type under the hidden root; getFolderCode maps FileType tags onto
     * them.
     */
    public static String codeVideo = "1";
    public static String codePhoto = "2";
    public static String codeDocument = "3";
    public static String codeAudio = "4";
    public static String codeOther = "5";

    /**
     * Copies the audio fields one by one; the path, title and id of hideFile stay as they are.
     */
    public static void copyAudioInfo(HideFile hideFile, ActiveFile activeFile) {
        hideFile.setDuration(activeFile.getDuration());
        hideFile.setAlbum(activeFile.getAlbum());
        hideFile.setArtist(activeFile.getArtist());
        hideFile.setGenre(activeFile.getGenre());
    }

    public static void copyVideoInfo(HideFile hideFile, ActiveFile activeFile) {
        hideFile.setDuration(activeFile.getDuration());
        hideFile.setHeight(activeFile.getHeight());
        hideFile.setWidth(activeFile.getWidth());
    }

    /**
     * The extension is the text after the last dot, lowercased before lookup. OTHER accepts
     * anything but "hf", so "notes.txt" matches and "a.HF" does not; the other tags accept only
     * their FileScanner set, and an unknown tag never matches. The last dot may sit in a folder
     * name: "/v/.LHF_DoNotDelete/5/x/readme" yields "lhf_donotdelete/5/x/readme", which OTHER
     * accepts.
     */
    public static boolean matchesType(String path, String type) {
        final String ext = path.substring(path.lastIndexOf(".") + 1);
        if (FileType.typeVideo.equals(type) && FileScanner.VIDEO_EXTENSIONS.contains(ext.toLowerCase())) {
            return true;
        }
        if (FileType.typePhoto.equals(type) && FileScanner.PHOTO_EXTENSIONS.contains(ext.toLowerCase())) {
            return true;
        }
        if (FileType.typeDocument.equals(type) && FileScanner.DOCUMENT_EXTENSIONS.contains(ext.toLowerCase())) {
            return true;
        }
        if (FileType.typeAudio.equals(type) && FileScanner.AUDIO_EXTENSIONS.contains(ext.toLowerCase())) {
            return true;
        }
        if (FileType.typeOther.equals(type)) {
            return !"hf".equals(ext.toLowerCase());
        }
        return false;
    }

    public static java.util.List getAudioFiles(final Context context) {
        return loadFilesByType(context, FileType.typeAudio);
    }

    public static List getDocumentFiles(final Context context) {
        return loadFilesByType(context, FileType.typeDocument);
    }

    /**
     * Returns one type's FolderItem entries with their files listed at once; their HideFile
     * objects may still receive metadata afterwards from the executor thread.
     */
    public static List loadFilesByType(final Context context, final String type) {
        // A full scan with files included; it also renames stray plain files of this type into
        // ".hf" form, so they are counted under their new paths.
        final List<FolderItem> folders = scanFolders(false, type, context);
        final List<HideFile> allHideFileInDb = HideFileDbUtils.queryByType(context, type);
        final List pathExist = new ArrayList<>();
        for (FolderItem folderItem : folders) {
            for (HideFile hideFile : folderItem.getFiles()) {
                pathExist.add(hideFile.getFilePath());
            }
        }
        // Rows of this type whose path the scan did not find are deleted before any insert
        // happens.
        for (HideFile dbFile : allHideFileInDb) {
            if (!pathExist.contains(dbFile.getFilePath())) {
                Logger.i("remove id" + dbFile.getId() + ": " + dbFile.getFilePath());
                HideFileDbUtils.deleteById(context, dbFile.getId());
                Logger.i("size allHideFileInDb" + allHideFileInDb.size());
            }
        }
        for (final FolderItem folderItem : folders) {
            final List<HideFile> file = folderItem.getFiles();
            // Saved rows are matched per folder by the folder's absolute path, which is what
            // fillHideFileInfo stores as FolderDirect.
            final List<HideFile> hideFileSavedInfo = HideFileDbUtils.queryByFolderAndType(context, folderItem.getPath(), type);
            for (int i = 0; i < file.size(); i++) {
                boolean needGetInfo = true;
                for (final HideFile savedFile : hideFileSavedInfo) {
                    // Same path and same lastModified: the saved row replaces the scanned entry,
                    // keeping its stored metadata and skipping a re-read. Same path but a changed
                    // time, e.g. saved 1000 against 2000 on disk: the scanned entry keeps its
                    // fresh values but takes the saved id, so the later update overwrites that
                    // row.
                    if (savedFile.getFilePath().equals(file.get(i).getFilePath())) {
                        if (savedFile.getLastModified().equals(file.get(i).getLastModified())) {
                            needGetInfo = false;
                            file.set(i, savedFile);
                        } else
                            file.get(i).setId(savedFile.getId());
                    }
                }

                final int index = i;
                if (needGetInfo) {
                    // No id means no row in this folder. The path is looked up across all folders
                    // and the entry is inserted only when it is absent; otherwise the duplicate is
                    // reported and the id stays null, so the task below reads metadata but never
                    // writes it back.
                    if (file.get(index).getId() == null) {
                        final List hideFileDb = HideFileDbUtils.queryByFilePath(context, file.get(index).getFilePath());
                        if (hideFileDb.size() <= 0)
                            HideFileDbUtils.insertFile(context, file.get(index));
                        else
                            MainApplication.recordException(new Exception("add hide File 2 twice"));
                        Logger.i("id" + file.get(index).getId() + ": " + file.get(index).getFilePath());
                    }
                    // Queued on TaskExecutor's executor 1, so this method returns before any
                    // metadata is read; the task looks up file.get(index) only when it runs.
                    TaskExecutor.getInstance().getExecutor(1).execute(new BackgroundTask<Integer>() {

                        @Override
                        protected Integer doInBackground() {
                            // Only video and audio read metadata; photo, document and other
                            // entries are just written back when they have an id.
                            if (FileType.typeVideo.equals(type)) {
                                HideFileUtils.readVideoMetadata(context, file.get(index));
                            } else if (FileType.typePhoto.equals(type)) {
                                // no metadata is read for photos
                            } else if (FileType.typeDocument.equals(type)) {
                                // no metadata is read for documents
                            } else if (FileType.typeAudio.equals(type)) {
                                HideFileUtils.readAudioMetadata(context, file.get(index));
                            }
                            if (file.get(index).getId() != null) {
                                HideFileDbUtils.updateFile(context, file.get(index));
                            }
                            return index;
                        }

                        @Override
                        protected void onPostExecute(Integer integer) {
                        }

                    });
                }
            }


        }
        return folders;
    }

    public static List getOtherFiles(final Context context) {
        return loadFilesByType(context, FileType.typeOther);
    }

    public static List getPhotoFiles(final Context context) {
        return loadFilesByType(context, FileType.typePhoto);
    }

    public static List getVideoFiles(final Context context) {
        return loadFilesByType(context, FileType.typeVideo);
    }

    /**
     * Builds "<volume>/<hiddenFolderPath>/<code>" for each volume and scans every direct
     * subdirectory as one folder. A missing or empty code directory makes listFiles return null or
     * nothing and is skipped; plain files lying directly in it are ignored. With ignoreFile true
     * the FolderItems carry no files, which the list*Folders methods use for folder listings.
     */
    private static ArrayList scanFolders(boolean ignoreFile, String type, Context context) {
        final String folderCode = getFolderCode(type);
        ArrayList allFolderHide = new ArrayList<>();
        final List<VolumeInfo> volumes = StorageVolumes.getVolumes(context.getApplicationContext());
        final ArrayList<String> list = new ArrayList<>();
        for (final VolumeInfo volume : volumes) {
            list.add(volume.path + File.separator + hiddenFolderPath + File.separator + folderCode);
        }
        for (final String path : list) {
            final File[] listFiles = new File(path).listFiles();
            int length;

            if (listFiles != null && listFiles.length > 0) {
                length = listFiles.length;
            } else
                length = 0;

            for (int i = 0; i < length; ++i) {
                final File file = listFiles[i];
                if (file.isDirectory())
                    scanFolder(file, allFolderHide, ignoreFile, type, context);
            }
        }
        return allFolderHide;
    }

    /**
     * Example: "AUDIO" gives "4"; null or any unknown tag falls through to the OTHER code "5".
     */
    public static String getFolderCode(String type) {
        if (FileType.typeVideo.equals(type))
            return codeVideo;
        else if (FileType.typePhoto.equals(type)) {
            return codePhoto;
        } else if (FileType.typeDocument.equals(type)) {
            return codeDocument;
        } else if (FileType.typeAudio.equals(type)) {
            return codeAudio;
        }
        return codeOther;
    }

    /**
     * A relative path that callers append to a volume root. From API level R on, the tree sits
     * inside the Documents directory, e.g. "Documents/.LHF_DoNotDelete"; below that it sits
     * directly at the volume root.
     */
    public static String buildHiddenFolderPath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.DIRECTORY_DOCUMENTS + File.separator + hiddenFolderName;
        }
        return hiddenFolderName;
    }

    public static ArrayList listAudioFolders(Context context) {
        return scanFolders(true, FileType.typeAudio, context);
    }

    public static ArrayList listDocumentFolders(Context context) {
        return scanFolders(true, FileType.typeDocument, context);
    }

    public static ArrayList listOtherFolders(Context context) {
        return scanFolders(true, FileType.typeOther, context);
    }

    public static ArrayList listPhotoFolders(Context context) {
        return scanFolders(true, FileType.typePhoto, context);
    }

    public static ArrayList listVideoFolders(Context context) {
        return scanFolders(true, FileType.typeVideo, context);
    }

    /**
     * Drops everything from the last dot on; a title without a dot makes substring(0, -1) throw.
     */
    public static String removeExtension(String title) {
        return title.substring(0, title.lastIndexOf("."));

    }

    /**
     * Places one ".nomedia" marker at the root of the hidden tree on every volume;
     * createNoMediaFile only logs failures.
     */
    public static void createNoMediaFiles(Context context) {
        final List<VolumeInfo> volumes = StorageVolumes.getVolumes(context.getApplicationContext());
        for (final VolumeInfo volume : volumes) {
            if (volume.internal) {
                HideFileOps.createNoMediaFile(volume.path + File.separator + hiddenFolderPath, context);
            } else {
                HideFileOps.createNoMediaFile(volume.path + File.separator + hiddenFolderPath, context);
            }
        }
    }

    /**
     * Internal volumes get two default audio folders, other volumes one; the boolean results are
     * ignored, so a folder that exists already or fails to appear is passed over silently.
     */
    public static void createAudioFolders(Context context) {
        final List<VolumeInfo> volumes = StorageVolumes.getVolumes(context.getApplicationContext());
        for (final VolumeInfo volume : volumes) {
            if (volume.internal) {
                HideFileOps.createAudioFolder(volume.path + File.separator + hiddenFolderPath, "Private Audios", context);
                HideFileOps.createAudioFolder(volume.path + File.separator + hiddenFolderPath, "Record", context);
            } else {
                HideFileOps.createAudioFolder(volume.path + File.separator + hiddenFolderPath,  "Audios in sdcard", context);
            }
        }

    }

    /**
     * Same pattern as the audio folders: two defaults on internal volumes, one elsewhere.
     */
    public static void createDocumentFolders(Context context) {
        final List<VolumeInfo> volumes = StorageVolumes.getVolumes(context.getApplicationContext());
        for (final VolumeInfo volume : volumes) {
            if (volume.internal) {
                HideFileOps.createDocumentFolder(volume.path + File.separator + hiddenFolderPath, "Private Documents", context);
                HideFileOps.createDocumentFolder(volume.path + File.separator + hiddenFolderPath, "Doc", context);
            } else {
                HideFileOps.createDocumentFolder(volume.path + File.separator + hiddenFolderPath, "Documents in sdcard", context);
            }
        }

    }

    /**
     * OTHER gets a single default folder per volume, internal or not.
     */
    public static void createOtherFolders(Context context) {
        final List<VolumeInfo> volumes = StorageVolumes.getVolumes(context.getApplicationContext());
        for (final VolumeInfo volume : volumes) {
            if (volume.internal) {
                HideFileOps.createOtherFolder(volume.path + File.separator + hiddenFolderPath, "Private Others", context);
            } else {
                HideFileOps.createOtherFolder(volume.path + File.separator + hiddenFolderPath, "Others in sdcard", context);
            }
        }

    }

    /**
     * Two default photo folders on internal volumes, one elsewhere.
     */
    public static void createPhotoFolders(Context context) {
        final List<VolumeInfo> volumes = StorageVolumes.getVolumes(context.getApplicationContext());
        for (final VolumeInfo volume : volumes) {
            if (volume.internal) {
                HideFileOps.createPhotoFolder(volume.path + File.separator + hiddenFolderPath, "Private Photos", context);
                HideFileOps.createPhotoFolder(volume.path + File.separator + hiddenFolderPath, "Images", context);
            } else {
                HideFileOps.createPhotoFolder(volume.path + File.separator + hiddenFolderPath, "Photos in sdcard", context);
            }
        }

    }

    /**
     * Two default video folders on internal volumes, one elsewhere.
     */
    public static void createVideoFolders(Context context) {
        final List<VolumeInfo> volumes = StorageVolumes.getVolumes(context.getApplicationContext());
        for (final VolumeInfo volume : volumes) {
            if (volume.internal) {
                HideFileOps.createVideoFolder(volume.path + File.separator + hiddenFolderPath, "Private videos", context);
                HideFileOps.createVideoFolder(volume.path + File.separator + hiddenFolderPath, "Movies", context);
            } else {
                HideFileOps.createVideoFolder(volume.path + File.separator + hiddenFolderPath, "Videos in sdcard", context);
            }
        }

    }

    /**
     * Derives every stored field from the file on disk. Example:
     * "/v/.LHF_DoNotDelete/4/Record/XYZ.hf" gives title decodeName("XYZ") and FolderDirect
     * "/v/.LHF_DoNotDelete/4/Record". Except for OTHER, the type comes from
     * FileScanner.getFileCategory on the decoded title, not from the folder the file was found in.
     */
    public static void fillHideFileInfo(HideFile mediaFile, File file, String type) {
        mediaFile.setFilePath(file.getAbsolutePath());
        mediaFile.setTitle(FileNameCodec.decodeName(removeExtension(mediaFile.getFilePath().substring(mediaFile.getFilePath().lastIndexOf(File.separator) + 1))));
        mediaFile.setLastModified(file.lastModified());
        mediaFile.setSize(file.length());
        if (FileType.typeOther.equals(type))
            mediaFile.setType(FileType.typeOther);
        else
            mediaFile.setType(FileScanner.getFileCategory(mediaFile.getTitle()));
        mediaFile.setFolderDirect(mediaFile.getFilePath().substring(0, mediaFile.getFilePath().lastIndexOf(File.separator)));
    }

    /**
     * A null folder is skipped; otherwise a FolderItem named after the last path segment is always
     * added, even when it lists no files. Subdirectories are not descended into.
     */
    private static void scanFolder(File hideFolder, ArrayList folders, boolean ignoreFile, String type, Context context) {
        if (hideFolder != null) {
            final FolderItem folderItem = new FolderItem();
            folderItem.setPath(hideFolder.getAbsolutePath());
            folderItem.setName(folderItem.getPath().substring(folderItem.getPath().lastIndexOf(File.separator) + 1));
            if (!ignoreFile) {
                for (String volumePath : UriUtils.listFilePaths(context, hideFolder)) {
                    File file = new File(volumePath);
                    if (!file.isDirectory()) {
                        // Already hidden: the ".hf" test ignores case and the entry is listed as
                        // it was found.
                        if (file.getAbsolutePath().toLowerCase().endsWith(".hf")) {
                            final HideFile mediaFile = new HideFile();
                            fillHideFileInfo(mediaFile, file, type);
                            folderItem.getFiles().add(mediaFile);
                        } else if (matchesType(file.getAbsolutePath(), type)) {

                            // A plain file of the matching type is renamed into hidden form first;
                            // files of other types stay where they are and are not listed.
                            String restorePath = HideFileOps.restoreHideFile(file.getAbsolutePath(), context);
                            if ("".equals(restorePath)) {

                                String name = file.getName();
                                String parent = file.getParent();

                                // shorten overly long names before retrying the rename
                                if (name.length() > 100) {
                                    // Keeps the first 48 and the last 52 characters, 100 in all,
                                    // so the extension survives. Example: a 130-character name
                                    // keeps characters 0 to 47 and 78 to 129, and the renamed file
                                    // then goes through restoreHideFile again.
                                    name = parent + File.separator + name.substring(0, 48)
                                            + name.substring(name.length() - 52);

                                    if (UriUtils.renameFile(file, new File(name), context)) {
                                        restorePath = HideFileOps.restoreHideFile(name, context);
                                    }
                                }
                            }

                            // Only a successful rename yields an entry, built from the new ".hf"
                            // path.
                            if (!"".equals(restorePath)) {
                                final HideFile mediaFile = new HideFile();
                                fillHideFileInfo(mediaFile, new File(restorePath), type);
                                folderItem.getFiles().add(mediaFile);
                            }
                        }
                    }
                }
            }
            folders.add(folderItem);
        }
    }

    /**
     * Reads straight from the path when UriUtils allows direct access, otherwise through a content
     * Uri; with no Uri no source is set. Empty values leave fields unchanged. Values are parsed in
     * order, so a non-numeric duration throws, is caught and logged, and album, artist and genre
     * are then left unset.
     */
    public static void readAudioMetadata(Context context, HideFile hideFile) {
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        if (hideFile.getFilePath() != null) {
            long startTime = System.currentTimeMillis();
            try {
                if (UriUtils.canAccessDirectly(new File(hideFile.getFilePath()))) {
                    m.setDataSource(hideFile.getFilePath());
                } else {
                    Uri inputUri = UriUtils.getContentUri(context,
                            new File(hideFile.getFilePath()));
                    if (inputUri != null) {
                        m.setDataSource(context, inputUri);
                    }
                }
                String duration = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String album = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String artist = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String genre = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                if (!TextUtils.isEmpty(duration)) {
                    hideFile.setDuration(Long.valueOf(duration));
                }
                if (!TextUtils.isEmpty(album)) {
                    hideFile.setAlbum(album);
                }
                if (!TextUtils.isEmpty(artist)) {
                    hideFile.setArtist(artist);
                }
                if (!TextUtils.isEmpty(genre)) {
                    hideFile.setGenre(genre);
                }
            } catch (Exception ex) {
                Log.e("com.jalrito.lockhide.file", "ERROR: setInfoHideAudio - " + ex.getMessage());
            } finally {
                try {
                    // Release runs after success or failure; its declared IOException is
                    // swallowed.
                    m.release();
                } catch (IOException ignored) {
                }
            }
            Logger.i("Benmark setInfoHideAudio" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Same access rule as readAudioMetadata. Duration is parsed as Long, then height and width as
     * Integer; a parse failure stops at that field and leaves the later ones unset.
     */
    public static void readVideoMetadata(Context context, HideFile hideFile) {
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        if (hideFile.getFilePath() != null) {
            long startTime = System.currentTimeMillis();
            try {
                if (UriUtils.canAccessDirectly(new File(hideFile.getFilePath()))) {
                    m.setDataSource(hideFile.getFilePath());
                } else {
                    Uri inputUri = UriUtils.getContentUri(context,
                            new File(hideFile.getFilePath()));
                    if (inputUri != null) {
                        m.setDataSource(context, inputUri);
                    }
                }

                String duration = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String height = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

                if (!TextUtils.isEmpty(duration)) {
                    hideFile.setDuration(Long.valueOf(duration));
                }
                if (!TextUtils.isEmpty(height)) {
                    hideFile.setHeight(Integer.valueOf(height));
                }
                if (!TextUtils.isEmpty(width)) {
                    hideFile.setWidth(Integer.valueOf(width));
                }
            } catch (Exception ex) {
                Log.e("com.jalrito.lockhide.file", "ERROR: setInfoHideVideo - " + ex.getMessage());
            } finally {
                try {
                    m.release();
                } catch (IOException ignored) {
                }
            }
            Logger.i("Benmark setInfoHideVideo" + (System.currentTimeMillis() - startTime));
        }
    }
}
