/*
 * Builds a MaterialDialog over one mutable FileItem list and its adapter. show creates the dialog
 * and lists the volumes. Each row tap goes to open, which rebuilds the list through browse. The
 * choose button sends the folder on screen through the helper's access check before calling back
 * the host. The field current holds the folder on screen and is shared by browse, open and choose.
 * Auto-dismiss is off so that row taps and access prompts leave the dialog up.
 */
package dialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.lockhide.file.R;

import app.hidefile.FileScanner;
import app.media.StorageAccessHelper;
import app.media.StorageVolumes;
import app.ui.adapters.FileItem;
import app.ui.adapters.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The folder chooser for "unhide to ...": it starts at the storage volumes, browses their
 * folders, and hands the chosen writable folder to the host.
 */
public class DialogFactory {

    public interface SelectionListener {
        void onFileSelected(File dir);
    }

    /**
     * The host activity must implement SelectionListener.
     */
    public static class Builder {
        private final AppCompatActivity host;
        private final StorageAccessHelper helper;
        private final List<FileItem> items = new ArrayList<>();
        /**
         * The adapter reports taps by row position, and open maps that position back into the
         * items list.
         */
        private final FileListAdapter adapter = new FileListAdapter(items, this::open);
        private boolean cancelable;
        /**
         * These hold string resource ids, which show passes to positiveText and negativeText.
         */
        private int chooseButton;
        private int cancelButton;
        private String tag;
        private MaterialDialog dialog;
        // null while the volumes are listed
        private File current;

        public Builder(AppCompatActivity host, StorageAccessHelper helper) {
            this.host = host;
            this.helper = helper;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder chooseButton(int chooseButton) {
            this.chooseButton = chooseButton;
            return this;
        }

        public Builder cancelButton(int cancelButton) {
            this.cancelButton = cancelButton;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public MaterialDialog show() {
            dialog = new MaterialDialog.Builder(host)
                    .title(R.string.select_folder)
                    .adapter(adapter, new LinearLayoutManager(host))
                    .positiveText(chooseButton)
                    .negativeText(cancelButton)
                    .cancelable(cancelable)
                    .autoDismiss(false)
                    .onPositive((d, which) -> choose())
                    .onNegative((d, which) -> d.dismiss())
                    .show();
            dialog.getView().setTag(tag);
            // browse runs only after the dialog exists, because it sets the dialog's title and
            // positive button.
            browse(null);
            return dialog;
        }

        /**
         * The volumes are fetched again on each call, so a volume mounted or removed while the
         * dialog is open shows up at the next volume list or up step.
         */
        private List<StorageVolumes.VolumeInfo> volumes() {
            return StorageVolumes.getVolumes(host.getApplicationContext());
        }

        /**
         * Lists the volumes when dir is null; else the folder's up row, then its folders by name.
         */
        private void browse(File dir) {
            current = dir;
            items.clear();
            if (dir == null) {
                for (StorageVolumes.VolumeInfo volume : volumes()) {
                    // Internal volumes get the phone icon; all others get the SD card icon.
                    items.add(item(volume.describe(host), volume.path, volume.internal ? "I_TYPE_PHONE" : "I_TYPE_SDCARD"));
                }
            } else {
                items.add(item("..", dir.getAbsolutePath(), "I_TYPE_UP"));
                // listFiles returns null for a folder that can't be read, which leaves only the up
                // row.
                File[] folders = dir.listFiles(File::isDirectory);
                if (folders != null) {
                    // Names are compared without case, so "apps" sorts before "Books".
                    Arrays.sort(folders, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName()));
                    for (File folder : folders) {
                        items.add(item(folder.getName(), folder.getAbsolutePath(), "I_TYPE_FOLDER"));
                    }
                }
            }
            adapter.updateItems(items);
            dialog.setTitle(dir == null ? host.getString(R.string.select_folder) : dir.getAbsolutePath());
            // Choose is disabled while the volume list shows, so choose only runs while a folder,
            // and so a non-null current, is on screen.
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(dir != null);
        }

        private FileItem item(String name, String path, String type) {
            FileItem item = new FileItem();
            item.setName(name);
            item.setPath(path);
            item.setIconRes(FileScanner.getFileIconRes(type));
            return item;
        }

        /**
         * Up from a volume's root goes back to the volume list.
         */
        private void open(int position) {
            // While a folder is shown, row 0 is always the up row. On the volume list every row,
            // row 0 included, opens its volume.
            if (current != null && position == 0) {
                boolean root = false;
                for (StorageVolumes.VolumeInfo volume : volumes()) {
                    // For example, if current is /storage/emulated/0 and that equals a volume's
                    // path, up returns to the volume list. From /storage/emulated/0/DCIM, up goes
                    // to /storage/emulated/0.
                    root |= volume.path.equals(current.getAbsolutePath());
                }
                browse(root ? null : current.getParentFile());
            } else {
                browse(new File(items.get(position).getPath()));
            }
        }

        /**
         * A folder that needs access first shows the helper's prompt and stays open.
         */
        private void choose() {
            // Only a return of 1 dismisses the dialog and calls the host. Any other value leaves
            // the dialog open on the same folder.
            if (helper.checkFolderAccess(current, host) == 1) {
                dialog.dismiss();
                ((SelectionListener) host).onFileSelected(current);
            }
        }
    }
}
