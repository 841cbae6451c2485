package model;

/**
 * The name its callers use for a device folder and its ActiveFile rows.
 */
public class FolderModel extends com.jalrito.lock.hide.file.model.FolderModel {
}
