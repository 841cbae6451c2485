/*
 * Static query and write helpers for HideFile rows. Each call fetches the DAO again from the
 * application's DAO session, so the context's application object must be a MainApplication or the
 * cast throws. Folder lookups match FolderDirect against a folder's full absolute path, the same
 * string fillHideFileInfo stores, not a bare folder name.
 */
package app.hidefile;

import android.content.Context;

import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.db.HideFileDao;
import com.jalrito.utilscommon.MainApplication;

import java.util.List;

public abstract class HideFileDbUtils {

    /**
     * Exact path match; loadFilesByType uses a non-empty result to avoid inserting the same path
     * twice.
     */
    public static List queryByFilePath(final Context context, String filePath) {
        return getHideFileDao(context).queryBuilder().where(HideFileDao.Properties.FilePath.eq(filePath)).list();
    }

    /**
     * Loads the row by id first and then deletes that loaded entity, so it takes two DAO calls.
     */
    public static void deleteById(final Context context, long id) {
        getHideFileDao(context).delete(getById(context, id));
    }

    public static List queryByType(final Context context, String type) {
        return getHideFileDao(context).queryBuilder().where(HideFileDao.Properties.Type.eq(type)).list();
    }

    public static List queryAudioInFolder(final Context context, String folderName) {
        return queryByFolderAndType(context, folderName, FileType.typeAudio);
    }

    public static List queryDocumentInFolder(final Context context, String folderName) {
        return queryByFolderAndType(context, folderName, FileType.typeDocument);
    }

    private static HideFileDao getHideFileDao(Context context) {
        return ((MainApplication) context.getApplicationContext()).getDaoSession().getHideFileDao();
    }

    public static HideFile getById(final Context context, long id) {
        return getHideFileDao(context).load(id);
    }

    /**
     * Filters on folder path and type tag together; loadFilesByType passes the folder's absolute
     * path as folderName.
     */
    public static List queryByFolderAndType(final Context context, String folderName, String type) {
        return getHideFileDao(context).queryBuilder().where(HideFileDao.Properties.FolderDirect.eq(folderName), HideFileDao.Properties.Type.eq(type)).list();
    }

    public static List queryOtherInFolder(final Context context, String folderName) {
        return queryByFolderAndType(context, folderName, FileType.typeOther);
    }

    public static List queryPhotoInFolder(final Context context, String folderName) {
        return queryByFolderAndType(context, folderName, FileType.typePhoto);
    }

    public static List queryVideoInFolder(final Context context, String folderName) {
        return queryByFolderAndType(context, folderName, FileType.typeVideo);
    }

    public static void insertFile(final Context context, HideFile file) {
        getHideFileDao(context).insert(file);
    }


    /**
     * loadFilesByType calls this from background tasks, and only for entities that carry an id.
     */
    public static void updateFile(final Context context, HideFile file) {
        getHideFileDao(context).update(file);
    }
}
