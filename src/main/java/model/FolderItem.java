package model;

import com.jalrito.lock.hide.file.model.HideFolderModel;

/**
 * The name its callers use for a hidden folder and its HideFile rows.
 */
public class FolderItem extends HideFolderModel {
}
