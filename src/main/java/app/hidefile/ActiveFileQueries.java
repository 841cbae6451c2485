/*
 * Wraps the data-access calls for ActiveFile records. Each method gets the DAO from the
 * application-wide session through the passed Context and runs one query, insert, update or
 * delete. The type-specific getters pass a FileType constant to shared helpers: queryByType
 * filters on type, and queryByFolderAndType also matches the folder path. groupByFolder turns one
 * type's records into FolderModel groups for folder listings.
 */
package app.hidefile;

import android.content.Context;

import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.db.ActiveFileDao;
import com.jalrito.utilscommon.MainApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import log.Logger;
import model.FolderModel;

public abstract class ActiveFileQueries {

    /**
     * Matches records whose FilePath equals path exactly and returns every match, possibly an
     * empty list.
     */
    public static List getFilesByPath(Context context, String path) {
        return getActiveFileDao(context)
                .queryBuilder().where(ActiveFileDao.Properties.FilePath.eq(path)).list();
    }

    /**
     * Loads the entity by primary key first and then passes that entity to delete, so this makes
     * two DAO calls.
     */
    public static void deleteById(Context context, long id) {
        getActiveFileDao(context).delete(getById(context, id));
    }

    /**
     * Deletes all the given entities inside one transaction.
     */
    public static void deleteAll(Context context, List files) {
        getActiveFileDao(context).deleteInTx(files);
    }

    /**
     * The context's application object must be MainApplication, or the cast throws
     * ClassCastException. Every public method calls this again instead of keeping the DAO.
     */
    private static ActiveFileDao getActiveFileDao(Context context) {
        return ((MainApplication) context.getApplicationContext()).getDaoSession().getActiveFileDao();
    }

    public static List getAudioFiles(Context context) {
        return queryByType(context, FileType.typeAudio);
    }

    public static List getAudioFilesInFolder(Context context, String folder) {
        return queryByFolderAndType(context, folder, FileType.typeAudio);
    }

    public static List getDocuments(Context context) {
        return queryByType(context, FileType.typeDocument);
    }

    public static List getDocumentsInFolder(Context context, String folder) {
        return queryByFolderAndType(context, folder, FileType.typeDocument);
    }

    public static ActiveFile getById(Context context, long id) {
        return getActiveFileDao(context).load(id);
    }

    private static List queryByType(Context context, String type) {
        return getActiveFileDao(context).queryBuilder().where(ActiveFileDao.Properties.Type.eq(type)).list();
    }

    /**
     * A record matches only when both hold: its FolderDirect equals folder and its Type equals
     * type.
     */
    public static List queryByFolderAndType(Context context, String folder, String type) {
        return getActiveFileDao(context).queryBuilder().where(ActiveFileDao.Properties.FolderDirect.eq(folder), ActiveFileDao.Properties.Type.eq(type)).list();
    }

    public static ArrayList getAudioFolders(Context context) {
        return groupByFolder(context, FileType.typeAudio);
    }

    public static ArrayList getDocumentFolders(Context context) {
        return groupByFolder(context, FileType.typeDocument);
    }

    /**
     * Builds one FolderModel per distinct FolderDirect value among records of the given type, in
     * the order each folder first appears in the query result. Example: records in /a/x, /a/y and
     * /a/x give two models, "x" with two files and "y" with one.
     */
    public static ArrayList groupByFolder(Context context, String type) {
        List<ActiveFile> files = queryByType(context, type);
        if (files == null) return null;
        int size = files.size();
        Logger.i("size" + size);
        // The TreeSet records the folder paths already seen. add returns false for a repeat path,
        // which sends that record to the existing model through tempMap.
        Set<String> folders = new TreeSet<String>();
        ArrayList<FolderModel> folderModels = new ArrayList<FolderModel>();
        Map<String, FolderModel> tempMap = new HashMap<String, FolderModel>();
        FolderModel folderModel;
        for (int i = 0; i < size; i++) {
            ActiveFile file = files.get(i);
            String folderPath = file.getFolderDirect();
            if (folders.add(folderPath)) {
                folderModel = new FolderModel();
                // The name is the text after the last separator, e.g. "/sdcard/Pictures" gives
                // "Pictures". With no separator, lastIndexOf returns -1 and the whole path is
                // kept.
                folderModel.setName(folderPath.substring(folderPath.lastIndexOf(File.separator) + 1));
                folderModel.setPath(folderPath);
                folderModel.getFiles().add(file);
                folderModels.add(folderModel);
                tempMap.put(folderPath, folderModel);
            } else if (folders.contains(folderPath)) {
                FolderModel temp = tempMap.get(folderPath);
                temp.getFiles().add(file);
            }
        }
        return folderModels;
    }

    public static ArrayList getPhotoFolders(Context context) {
        return groupByFolder(context, FileType.typePhoto);
    }

    public static ArrayList getVideoFolders(Context context) {
        return groupByFolder(context, FileType.typeVideo);
    }

    public static List getPhotos(Context context) {
        return queryByType(context, FileType.typePhoto);
    }

    public static List getPhotosInFolder(Context context, String folder) {
        return queryByFolderAndType(context, folder, FileType.typePhoto);
    }

    public static List getVideos(Context context) {
        return queryByType(context, FileType.typeVideo);
    }

    public static List getVideosInFolder(Context context, String folder) {
        return queryByFolderAndType(context, folder, FileType.typeVideo);
    }

    public static void insertFile(Context context, ActiveFile Activefile) {
        getActiveFileDao(context)
                .insert(Activefile);
    }

    /**
     * Runs in one transaction, and a row with the same key is replaced instead of raising a
     * conflict.
     */
    public static void insertOrReplaceAll(Context context, List activefiles) {
        getActiveFileDao(context).insertOrReplaceInTx(activefiles);
    }

    public static void updateFile(Context context, ActiveFile file) {
        // Writes the entity's fields to the existing row found by its key.
        getActiveFileDao(context).update(file);
    }
}
