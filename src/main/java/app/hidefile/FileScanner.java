/*
 * Finds files on storage with a fixed number of worker threads and sorts them by file extension.
 * scan seeds a shared concurrent queue with root paths, then starts one ScanWorker per thread slot
 * and a watcher thread. Workers pull entries and expand directories into their children, queuing
 * only files with a known extension. Each file becomes a LocalFile in foundFiles. Workers use the
 * shared busy flags to see when the queue is drained and all of them are idle; each then writes
 * its count into progress. The watcher polls until no slot holds -1 and then passes foundFiles to
 * the listener. Static helpers map a path to a category, a display type or an icon, and fill
 * ActiveFile fields and media metadata.
 */
package app.hidefile;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.db.LocalFile;
import com.jalrito.lockhide.file.R;

import app.media.StorageVolumes;
import app.media.UriUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import log.Logger;

public class FileScanner {

    public static final List<String> VIDEO_EXTENSIONS = buildVideoExtensions();
    public static final List<String> PHOTO_EXTENSIONS = buildPhotoExtensions();
    public static final List<String> DOCUMENT_EXTENSIONS = buildDocumentExtensions();
    public static final List<String> AUDIO_EXTENSIONS = buildAudioExtensions();

    /**
     * Static fields are initialized in textual order, so the four lists above are already built
     * when buildAllExtensions runs. Declared earlier, it would pass null to addAll and throw
     * NullPointerException.
     */
    public static final List<String> ALL_EXTENSIONS = buildAllExtensions();

    /**
     * Every worker thread adds to this list through the synchronized wrapper, and the same list is
     * handed to the listener.
     */
    public List<LocalFile> foundFiles = java.util.Collections.synchronizedList(new ArrayList<LocalFile>());
    /**
     * Work queue shared by all workers. It holds root paths, subdirectories and files that already
     * passed the extension filter.
     */
    private final Queue<File> pendingDirs = new ConcurrentLinkedQueue<>();
    private final Context context;
    /**
     * One slot per worker. -1 means the worker has not finished, and markDone replaces it with the
     * worker's file count.
     */
    private int[] progress;
    /**
     * One flag per worker, true while that worker handles a queue entry. isIdle reads the flags to
     * decide when scanning is over.
     */
    private boolean[] busy;
    private long startTime = 0L;
    private ScanListener listener;

    /**
     * threadCount sets the size of both arrays and so the number of workers scan starts. busy
     * starts all false, and progress is set to -1 below.
     */
    public FileScanner( int threadCount,  Context context) {
        this.context = context;
        progress = new int[threadCount];
        busy = new boolean[threadCount];
        for (int i=0; i< progress.length;i++){
            progress[i] = -1;
        }
    }

    private static List<String> buildAllExtensions() {
        List<String> res = new ArrayList<>();
        res.addAll(VIDEO_EXTENSIONS);
        res.addAll(PHOTO_EXTENSIONS);
        res.addAll(DOCUMENT_EXTENSIONS);
        res.addAll(AUDIO_EXTENSIONS);
        return res;
    }

    private static List<String> buildAudioExtensions() {
        List<String> res = new ArrayList<>();

        res.add("mp3");
        res.add("m4a");
        res.add("flac");
        res.add("ape");
        res.add("amr");
        res.add("wav");
        res.add("wma");
        res.add("tta");
        res.add("ogg");
        res.add("oga");
        res.add("aac");
        res.add("aiff");
        return res;
    }

    private static List<String> buildVideoExtensions() {
        List<String> res = new ArrayList<>();
        res.add("mov");
        res.add("264");
        res.add("3g2");
        res.add("3gp");
        res.add("3gp2");
        res.add("3gpp");
        res.add("3gpp2");
        res.add("asf");
        res.add("avi");
        res.add("divx");
        res.add("dv");
        res.add("f4v");
        res.add("hdmov");
        res.add("m2ts");
        res.add("m4v");
        res.add("mkv");
        res.add("mov");
        res.add("movie");
        res.add("mp4");
        res.add("mp4v");
        res.add("mpe");
        res.add("mpeg");
        res.add("mpeg4");
        res.add("mpg");
        res.add("mts");
        res.add("nsv");
        res.add("ogv");
        res.add("qt");
        res.add("rm");
        res.add("tod");
        res.add("ts");
        res.add("vob");
        res.add("wmv");
        res.add("xvid");
        res.add("flv");
        res.add("webm");
        return res;
    }

    private static List<String> buildPhotoExtensions() {
        List<String> res = new ArrayList<>();
        res.add("jpeg");
        res.add("jpg");
        res.add("png");
        res.add("gif");
        res.add("bmp");
        return res;
    }

    private static List<String> buildDocumentExtensions() {
        List<String> res = new ArrayList<>();
        res.add("chm");
        res.add("epub");
        res.add("fb2");
        res.add("htm");
        res.add("html");
        res.add("mobi");
        res.add("odp");
        res.add("pps");
        res.add("ppt");
        res.add("pptx");
        res.add("ppx");
        res.add("rtf");
        res.add("xla");
        res.add("xlc");
        res.add("xlm");
        res.add("xls");
        res.add("xlsb");
        res.add("xlsm");
        res.add("xlsx");
        res.add("xlt");
        res.add("xlt");
        res.add("doc");
        res.add("docx");
        res.add("pdf");
        res.add("text");
        res.add("txt");
        return res;
    }

    /**
     * The extension is the text after the last dot, lower-cased; with no dot, lastIndexOf gives -1
     * and the whole name is used. The media lists are checked first, then fixed groups. For
     * example, "Report.PDF" gives "pdf" and then I_TYPE_PDF, "a.zip" gives I_TYPE_ZIP, and
     * "notes.rtf" matches no group, so it falls through to I_TYPE_FILE.
     */
    public static String getFileType(String file){
        String extension = file.substring(file.lastIndexOf(".")+1).toLowerCase();
        if (FileScanner.VIDEO_EXTENSIONS.contains(extension)) {
            return "I_TYPE_VIDEO";
        } else if (FileScanner.PHOTO_EXTENSIONS.contains(extension)) {
            return  "I_TYPE_PHOTO";
        } else if (FileScanner.AUDIO_EXTENSIONS.contains(extension)) {
            return  "I_TYPE_AUDIO";
        }
        if (Arrays.asList("pdf").contains(extension)) {
            return  "I_TYPE_PDF";
        } else if (Arrays.asList("zip", "rar").contains(extension)) {
            return  "I_TYPE_ZIP";
        } else if (Arrays.asList("doc", "docx").contains(extension)) {
            return  "I_TYPE_WORD";
        } else if (Arrays.asList("text", "txt").contains(extension)) {
            return  "I_TYPE_TEXT";
        } else if (Arrays.asList("ppt", "pptx").contains(extension)) {
            return  "I_TYPE_PPT";
        } else if (Arrays.asList("xlsx", "xls").contains(extension)) {
            return  "I_TYPE_EXCEL";
        } else if (Arrays.asList("html", "htm").contains(extension)) {
            return  "I_TYPE_HTML";
        } else if (Arrays.asList("chm").contains(extension)) {
            return  "I_TYPE_CHM";
        } else if (Arrays.asList("epub", "fb2", "mobi").contains(extension)) {
            return  "I_TYPE_EBOOK";
        }
        return "I_TYPE_FILE";
    }
    /**
     * Maps a display type string to a drawable, and any unmatched string keeps format_unkown. It
     * also covers types that getFileType never returns. A null type throws NullPointerException,
     * because switching on a String dereferences it.
     */
    public static int getFileIconRes(String type) {
        int iconRes = R.drawable.format_unkown;
        switch (type) {
            case "I_TYPE_UP":
                iconRes = R.drawable.ic_arrow_upward_white_24dp;
                break;
            case "I_TYPE_GRANT_READ":
                iconRes = R.drawable.ic_security_24;
                break;
            case "I_TYPE_FOLDER":
                iconRes = R.drawable.ic_folder_white_24dp;
                break;
            case "I_TYPE_ROOT":
                iconRes = R.drawable.ic_folder_white_24dp;
                break;
            case "I_TYPE_AUDIO":
                iconRes = R.drawable.format_audio;
                break;
            case "I_TYPE_VIDEO":
                iconRes = R.drawable.format_video;
                break;
            case "I_TYPE_PDF":
                iconRes = R.drawable.format_pdf;
                break;
            case "I_TYPE_PHOTO":
                iconRes = R.drawable.format_photo;
                break;
            case "I_TYPE_CHM":
                iconRes = R.drawable.format_chm;
                break;
            case "I_TYPE_TEXT":
                iconRes = R.drawable.format_text;
                break;
            case "I_TYPE_WORD":
                iconRes = R.drawable.format_word;
                break;
            case "I_TYPE_HTML":
                iconRes = R.drawable.format_html;
                break;
            case "I_TYPE_EXCEL":
                iconRes = R.drawable.format_excel;
                break;
            case "I_TYPE_PPT":
                iconRes = R.drawable.format_ppt;
                break;
            case "I_TYPE_ZIP":
                iconRes = R.drawable.format_zip;
                break;
            case "I_TYPE_EBOOK":
                iconRes = R.drawable.format_ebook;
                break;
            case "I_TYPE_PHONE":
                iconRes = R.drawable.ic_phone_android_white_24dp;
                break;
            case "I_TYPE_SDCARD":
                iconRes = R.drawable.ic_sd_storage_white_24dp;
                break;
            case "I_TYPE_DOWNLOAD":
                iconRes = R.drawable.ic_file_download_white_24dp;
                break;
            case "I_TYPE_DCIM":
                iconRes = R.drawable.ic_photo_library_white_24dp;
                break;
        }
        return iconRes;
    }

    /**
     * Uses the same extension rule as getFileType. The first matching list wins, in the order
     * video, photo, document, audio. For example, "song.MP3" gives typeAudio and "archive.zip"
     * gives typeOther.
     */
    public static String getFileCategory(String file) {
        String extension = file.substring(file.lastIndexOf(".")+1).toLowerCase();
        if (FileScanner.VIDEO_EXTENSIONS.contains(extension)) {
            return FileType.typeVideo;
        } else if (FileScanner.PHOTO_EXTENSIONS.contains(extension)) {
            return  FileType.typePhoto;
        } else if (FileScanner.DOCUMENT_EXTENSIONS.contains(extension)) {
            return  FileType.typeDocument;
        } else if (FileScanner.AUDIO_EXTENSIONS.contains(extension)) {
            return  FileType.typeAudio;
        }
        return FileType.typeOther;
    }

    /**
     * FilePath is set first because the title and folder are read back from it. For
     * "/sdcard/Music/a.mp3" the title is "a.mp3" and FolderDirect is "/sdcard/Music".
     */
    public static void fillFileInfo(ActiveFile activefile, File file) {
        activefile.setFilePath(file.getAbsolutePath());
        activefile.setTitle(activefile.getFilePath().substring(activefile.getFilePath().lastIndexOf(File.separator) + 1));
        activefile.setLastModified(file.lastModified());
        activefile.setSize(file.length());
        activefile.setType(getFileCategory(file.getAbsolutePath()));
        activefile.setFolderDirect(activefile.getFilePath().substring(0, activefile.getFilePath().lastIndexOf(File.separator)));
    }

    /**
     * Reads tags from the file itself, and a field is set only when its tag is non-empty, so
     * missing tags leave earlier values in place. Any exception, including NumberFormatException
     * from parsing the duration, is logged, and the fields set before it remain. Nothing happens
     * when the path is null.
     */
    public static void setAudioInfo(ActiveFile activefile) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String durationStr;
        String album;
        String artist;
        String genre;
        if (activefile.getFilePath() != null) {
            long startTime = System.currentTimeMillis();
            try {
                retriever.setDataSource(activefile.getFilePath());

                // The duration tag is text holding milliseconds, parsed below with Long.valueOf.
                durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

                if (!TextUtils.isEmpty(durationStr)) {
                    activefile.setDuration(Long.valueOf(durationStr));
                }
                if (!TextUtils.isEmpty(album)) {
                    activefile.setAlbum(album);
                }
                if (!TextUtils.isEmpty(artist)) {
                    activefile.setArtist(artist);
                }
                if (!TextUtils.isEmpty(genre)) {
                    activefile.setGenre(genre);
                }

            } catch (Exception e) {
                Logger.i("ERROR: setInfoAudio - " + e.getMessage());
            } finally {
                try {
                    // release is declared to throw IOException; it is ignored so cleanup cannot
                    // hide the result.
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
            Logger.i("Benmark each Audio" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Follows the same pattern as setAudioInfo for duration, height and width. Height and width
     * are parsed as integers, and a parse failure stops the remaining fields.
     */
    public static void setVideoInfo(ActiveFile activefile) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String durationStr;
        String heightStr;
        String widthStr;

        if (activefile.getFilePath() != null) {
            long startTime = System.currentTimeMillis();
            try {
                retriever.setDataSource(activefile.getFilePath());
                durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

                if (!TextUtils.isEmpty(durationStr)) {
                    activefile.setDuration(Long.valueOf(durationStr));
                }
                if (!TextUtils.isEmpty(heightStr)) {
                    activefile.setHeight(Integer.valueOf(heightStr));
                }
                if (!TextUtils.isEmpty(widthStr)) {
                    activefile.setWidth(Integer.valueOf(widthStr));
                }
            } catch (Exception e) {
                Log.e("com.jalrito.lockhide.file", "ERROR: setInfoVideo - " + e.getMessage());
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
            Logger.i("Benmark each video" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Copies the stored metadata without opening the file. Every field is overwritten, including
     * with null values.
     */
    public static void copyAudioInfo(ActiveFile activeFile, HideFile hideFile){
        activeFile.setDuration(hideFile.getDuration());
        activeFile.setAlbum(hideFile.getAlbum());
        activeFile.setArtist(hideFile.getArtist());
        activeFile.setGenre(hideFile.getGenre());
    }

    public static void copyVideoInfo(ActiveFile activeFile, HideFile hideFile){
        activeFile.setDuration(hideFile.getDuration());
        activeFile.setHeight(hideFile.getHeight());
        activeFile.setWidth(hideFile.getWidth());
    }

    /**
     * Returns true only when no worker slot is busy, and a null busy array counts as idle.
     */
    public Boolean isIdle(){
        if (busy == null)
            return true;
        for (int i = 0; i < busy.length; i++) {
            if (busy[i]) return false;
        }
        return true;
    }

    /**
     * Any value other than -1 tells the watcher this slot is done, so a worker that found no files
     * writes 0 and still counts as finished.
     */
    public void markDone(int index, int files){
        Logger.i("done of "+ Integer.toString(index) + "files : " + Integer.toString(files));
        progress[index] = files;
    }

    /**
     * Returns one "<volume path>/Android" entry per storage volume and builds the list anew on
     * every call.
     */
    public List getAndroidDataDirs() {
        List res = new ArrayList();
        Collection<StorageVolumes.VolumeInfo> volumes = StorageVolumes.getVolumes(this.context);
        for (StorageVolumes.VolumeInfo item : volumes) {
            res.add(item.path + File.separator + "Android");
        }
        return res;
    }

    /**
     * A worker loop that runs until the shared queue is empty and no worker is busy, then reports
     * its own count of indexed files.
     */
    class ScanWorker implements Runnable{

        public FileScanner owner;
        private int workerIndex;
        public int fileCount = 0;

        public ScanWorker( int workerIndex, FileScanner owner) {
            this.workerIndex = workerIndex;
            this.owner = owner;
        }

        @Override
        public void run() {
            Boolean whileCond = true;
            while (whileCond){
                // if queue is empty, check if all threads are idle or not
                if (owner.pendingDirs.isEmpty()) {
                    owner.busy[workerIndex] = false;
                    if (owner.isIdle()) {
                        // Stop while loop
                        whileCond = false;
                        break;
                    }
                    else {
                        try{
                            Thread.sleep(2);
                        }
                        catch (InterruptedException e){
                            e.printStackTrace();
                        }
                        continue;
                    }
                } else {
                    owner.busy[workerIndex] = true;
                    try{
                        // Another worker can take the last entry between the isEmpty check and
                        // this call, and then remove throws. The catch below absorbs that and the
                        // loop checks again.
                        File f = owner.pendingDirs.remove();
                        // Entries whose name starts with "." are skipped, which also drops
                        // everything under a hidden directory. Files reaching this point were
                        // filtered by extension when queued, except root paths given to scan,
                        // which are indexed whatever their extension.
                        if (f.exists() && !f.getName().startsWith(".")) {
                            if (!f.isDirectory()) {
                                indexFile(f);
                                continue;
                            }

                            // The Android folder at the root of each volume is skipped by exact
                            // absolute-path match, so nothing beneath it is scanned.
                            if (owner.getAndroidDataDirs().contains(f.getAbsolutePath()))
                                continue;

                            for(String child : UriUtils.listFilePaths(owner.context,f)) {
                                File childFile = new File(child);
                                if (!childFile.isDirectory()) {
                                    // The extension is taken from the lower-cased absolute path,
                                    // after its last dot. "/DCIM/IMG.JPG" gives "jpg", which is
                                    // queued. "/a.b/readme" gives "b/readme", which matches no
                                    // extension and is dropped.
                                    String extension = childFile.getAbsolutePath().toLowerCase();
                                    extension = extension.substring(extension.lastIndexOf(".") + 1);
                                    if (ALL_EXTENSIONS.contains(extension)) { // filter files by extension
                                        owner.pendingDirs.add(childFile);
                                    }
                                } else {
                                    owner.pendingDirs.add(childFile);
                                }
                            }
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            // Runs only after the loop ends, and its value other than -1 releases the watcher's
            // wait for this slot.
            owner.markDone(workerIndex, fileCount);
        }

        /**
         * Name holds the full absolute path, not just the file name. fileCount is this worker's
         * own total, later passed to markDone.
         */
        private void indexFile(File file) {
            LocalFile localFile = new LocalFile();
            localFile.setName(file.getAbsolutePath());
            localFile.setLastModified(file.lastModified());
            localFile.setSize(file.length());
            localFile.setType(FileScanner.getFileCategory(file.getAbsolutePath()));
            foundFiles.add(localFile);
            fileCount++;
        }
    }

    /**
     * Roots are queued before any worker starts. Otherwise a worker could find the queue empty
     * with every flag false and exit at once. The method returns immediately, and results arrive
     * later through the listener.
     */
    public void scan(List<String> paths){
        final long startTime = System.currentTimeMillis();
        for (String path : paths) {
            File f = new File(path);
            pendingDirs.add(f);
        }

        for (int i = 0; i < progress.length; i++) {
            Runnable worker = new ScanWorker(i,this);
            new Thread(worker).start();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Boolean whileCond = true;
                while (whileCond){
                    whileCond = false;
                    // Stays in the loop while any slot still holds -1 and rechecks every 2 ms. The
                    // loop exits once all slots hold counts.
                    for(int i=0; i< progress.length; i++) {
                        if (progress[i] == -1) {// if==-1, still working
                            whileCond = true;
                            break;
                        }else{
                            whileCond = false;
                        }
                    }
                    try{
                        Thread.sleep(2);
                    }
                    catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
                Logger.i("total time (ms) : " + Long.toString(System.currentTimeMillis()-startTime));
                Logger.i("total file  : " + Integer.toString(foundFiles.size()));
                // The listener runs on the watcher thread, not the caller's. It is read only at
                // this point, so it must be set before scanning finishes.
                if (listener != null){
                    listener.onScanFinished(foundFiles);
                }
            }
        }).start();
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public interface ScanListener{
        void onScanFinished(List<LocalFile> foundFiles);
    }
}
