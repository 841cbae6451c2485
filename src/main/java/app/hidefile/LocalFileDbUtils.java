/*
 * Static helpers over the LocalFile table, reached through the DAO session of the application
 * object, which must be a MainApplication. Reads filter by FileType tag; deleteAllLocalFiles
 * empties the table and insertLocalFiles writes a whole list in one insertInTx call.
 */
package app.hidefile;

import android.content.Context;

import com.jalrito.lock.hide.file.db.LocalFileDao;
import com.jalrito.utilscommon.MainApplication;

import java.util.List;

public abstract class LocalFileDbUtils {

    public static void deleteAllLocalFiles(final Context context) {
        getLocalFileDao(context).deleteAll();
    }

    public static List queryAudioFiles(final Context context) {
        return queryByType(context, FileType.typeAudio);
    }

    public static List queryDocumentFiles(final Context context) {
        return queryByType(context, FileType.typeDocument);
    }

    /**
     * Private; reached only through the four typed wrappers, each matching its tag exactly.
     */
    private static List queryByType(final Context context, String type) {
        return getLocalFileDao(context).queryBuilder().where(LocalFileDao.Properties.Type.eq(type)).list();
    }

    private static  LocalFileDao getLocalFileDao(Context context) {
        return ((MainApplication) (context.getApplicationContext())).getDaoSession().getLocalFileDao();
    }

    public static List queryPhotoFiles(final Context context) {
        return queryByType(context, FileType.typePhoto);
    }

    public static List queryVideoFiles(final Context context) {
        return queryByType(context, FileType.typeVideo);
    }

    public static void insertLocalFiles(final Context context, List localFileList) {
        getLocalFileDao(context).insertInTx(localFileList);
    }
}
