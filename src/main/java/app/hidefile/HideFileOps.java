/*
 * Performs file-system work inside the hidden tree, laid out as volume root, then type code, then
 * folder name, handing each create, delete, list and rename to UriUtils with a Context. Hidden
 * items carry an encoded name plus an ".hf" suffix: restoreHideFile encodes a readable file name
 * and renames the file into that form, while prepareFileForPlay strips the suffix, decodes the
 * stem and renames the file back so it can be opened. The string-returning renames report failure
 * with an empty string, the folder lookups with null.
 */
package app.hidefile;

import android.content.Context;
import android.util.Log;

import app.media.FileNameCodec;
import app.media.MediaUtils;
import app.media.UriUtils;
import log.Logger;

import java.io.File;

public abstract class HideFileOps {

    public static boolean createAudioFolder(String volumePath, String folderName, Context context) {
        return createFolder(volumePath, HideFileUtils.codeAudio, folderName, context);
    }

    public static boolean createDocumentFolder(String volumePath, String folderName, Context context) {
        return createFolder(volumePath, HideFileUtils.codeDocument, folderName, context);
    }

    /**
     * Example: volumePath "/v/.LHF_DoNotDelete", code "4" and folder "Record" give
     * "/v/.LHF_DoNotDelete/4/Record"; the per-type create methods only supply the code.
     */
    public static boolean createFolder(String volumePath, String typeFolderCode, String folderName, Context context) {
        File f = new File(volumePath + File.separator + typeFolderCode + File.separator + folderName);
        return UriUtils.createDirectory(f, context);
    }

    /**
     * A ".nomedia" file tells Android's media scanner to skip the directory, keeping its content
     * out of media listings. Any exception is logged and reported as false.
     */
    public static boolean createNoMediaFile(String folderPath, Context context) {
        File locationFile = new File(folderPath + File.separator + ".nomedia");
        try {
            return UriUtils.createFile(locationFile, context);
        } catch (Exception e) {
            Logger.e("ERROR" + "createHideNoMedia" + folderPath + " : " + MediaUtils.stackTraceToString(e));
        }
        return false;
    }

    public static boolean createOtherFolder(String volumePath, String folderName, Context context) {
        return createFolder(volumePath, HideFileUtils.codeOther, folderName, context);
    }

    public static boolean createPhotoFolder(String volumePath, String folderName, Context context) {
        return createFolder(volumePath, HideFileUtils.codePhoto, folderName, context);
    }

    public static boolean createVideoFolder(String volumePath, String folderName, Context context) {
        return createFolder(volumePath, HideFileUtils.codeVideo, folderName, context);
    }

    /**
     * Depth-first: each child, and the contents of each subfolder, are deleted before the folder
     * itself. A missing path or a plain file is left untouched, so deleteFolder does nothing when
     * given a file path.
     */
    public static void deleteRecursively(File folder, Context context) {
        if (folder.exists() && folder.isDirectory()) {
            for (String volumePath : UriUtils.listFilePaths(context, folder)) {
                File eachFile = new File(volumePath);
                if (eachFile.isDirectory()) {
                    deleteRecursively(eachFile, context);
                }
                UriUtils.deleteFile(eachFile, context);
            }

            UriUtils.deleteFile(folder, context);
        }
    }

    public static Boolean deleteFile(String filePath, Context context) {
        return UriUtils.deleteFile(new File(filePath), context);
    }

    public static void deleteFolder(String s, Context context) {
        deleteRecursively(new File(s), context);
    }

    public static String getAudioFolderPath(String volumePath, String folderName) {
        return getExistingFolder(volumePath, HideFileUtils.codeAudio, folderName);
    }

    public static String getDocumentFolderPath(String volumePath, String folderName) {
        return getExistingFolder(volumePath, HideFileUtils.codeDocument, folderName);
    }

    /**
     * Returns the joined path only when it already exists as a directory, otherwise null; nothing
     * is created, so callers must check for null.
     */
    public static String getExistingFolder(String volumePath, String subFolderCode, String folderName) {
        String folderPath = volumePath + File.separator + subFolderCode + File.separator + folderName;
        if (new File(folderPath).isDirectory()) {
            return folderPath;
        }
        return null;
    }

    public static String getOtherFolderPath(String volumePath, String folderName) {
        return getExistingFolder(volumePath, HideFileUtils.codeOther, folderName);
    }

    public static String getPhotoFolderPath(String volumePath, String folderName) {
        return getExistingFolder(volumePath, HideFileUtils.codePhoto, folderName);
    }

    public static String getVideoFolderPath(String volumePath, String folderName) {
        return getExistingFolder(volumePath, HideFileUtils.codeVideo, folderName);
    }

    /**
     * The path needs a separator and the file name a dot, or substring throws. Example:
     * "/a/b/XYZ.hf" gives folder "/a/b", stem "XYZ" and extension "hf"; the file is renamed to
     * "/a/b/" plus FileNameCodec.decodeName("XYZ"), and that absolute path is returned. A
     * different extension is only logged and the rename still happens. A missing file or a failed
     * rename yields "".
     */
    public static String prepareFileForPlay(String filePathHide, Context context) {

        String fileName = filePathHide.substring(filePathHide.lastIndexOf(File.separator) + 1);
        String folder = filePathHide.substring(0, filePathHide.lastIndexOf(File.separator));
        String name = fileName.substring(0, fileName.lastIndexOf("."));
        final String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (!"hf".equals(ext)) {
            Log.e("com.jalrito.lockhide.file", "ERROR INCORRECT EXTENSION : " + fileName.substring(fileName.lastIndexOf(".") + 1));
        }
        String displayName = FileNameCodec.decodeName(name);
        File hideFile = new File(filePathHide);
        File deCodeFile = new File(folder + File.separator + displayName);
        if (hideFile.exists()) {
            if (UriUtils.renameFile(hideFile, deCodeFile, context)) {
                Logger.i("renameHideFile to play : \n" + hideFile.getAbsolutePath() + " \nTo : " + deCodeFile.getAbsolutePath());
                return deCodeFile.getAbsolutePath();
            } else Logger.e("ERROR nameHideFile to play : \n" + hideFile.getAbsolutePath() + " \nTo : " + deCodeFile.getAbsolutePath());
        }
        return "";
    }

    /**
     * Both arguments are full paths, not bare names. Returns true only after a successful rename,
     * false when the old path is missing or the rename fails.
     */
    public static boolean renameHideFolder(String oldname, String newname, Context context) {
        File hideFolder = new File(oldname);
        File deCodeFolder = new File(newname);
        if (hideFolder.exists()) {
            if (UriUtils.renameFile(hideFolder, deCodeFolder, context)) {
                Logger.i("renameHideFolder : \n" + hideFolder.getAbsolutePath() + " \nTo : " + deCodeFolder.getAbsolutePath());
                return true;
            } else
                Log.e("com.jalrito.lockhide.file", "ERROR renameHideFolder : \n" + hideFolder.getAbsolutePath() + " \nTo : " + deCodeFolder.getAbsolutePath());
        }
        return false;
    }

    /**
     * Counterpart of prepareFileForPlay: here the whole file name, extension included, is encoded
     * before ".hf" is appended, while prepareFileForPlay decodes only the stem left after removing
     * ".hf". Example: "/a/b/Clip.MP4" is checked as "mp4" against FileScanner.ALL_EXTENSIONS,
     * which is only logged if absent, and renamed to "/a/b/" plus encodeName("Clip.MP4") plus
     * ".hf". Returns the new path, or "" if the source is missing or the rename fails.
     */
    public static String restoreHideFile(String filePathDecode, Context context) {

        String fileName = filePathDecode.substring(filePathDecode.lastIndexOf(File.separator) + 1);
        String folder = filePathDecode.substring(0, filePathDecode.lastIndexOf(File.separator));
        final String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        if (!FileScanner.ALL_EXTENSIONS.contains(ext)) {
            Log.e("com.jalrito.lockhide.file", "ERROR INCORRECT EXTENSION : " + fileName.substring(fileName.lastIndexOf(".") + 1));
        }
        String displayName = FileNameCodec.encodeName(fileName);
        File deCodeFile = new File(filePathDecode);
        File hideFile = new File(folder + File.separator + displayName + ".hf");
        if (deCodeFile.exists()) {
            if (UriUtils.renameFile(deCodeFile, hideFile, context)) {
                Logger.i("renameHideFile to restore : \n" + deCodeFile.getAbsolutePath() + " \nTo : " + hideFile.getAbsolutePath());
                return hideFile.getAbsolutePath();
            } else {
                Logger.e("ERROR nameHideFile to restore : \n" + deCodeFile.getAbsolutePath() + " \nTo : " + hideFile.getAbsolutePath());
            }
        }
        return "";
    }
}
