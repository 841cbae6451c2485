/*
 * Category tags stored as a file's type and matched with equals in queries.
 */
package app.hidefile;

public abstract class FileType {
    public static String typeVideo = "VIDEO";
    public static String typePhoto = "PHOTO";
    public static String typeDocument = "DOCUMENT";
    public static String typeAudio = "AUDIO";
    public static String typeOther = "OTHER";
}
