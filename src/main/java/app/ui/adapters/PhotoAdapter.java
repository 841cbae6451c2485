/*
 * Shows hidden photo folders in a RecyclerView. Each FolderItem row has its name, its file count,
 * a thumbnail taken from its first file or a placeholder, and an SD-card badge for paths on
 * non-internal volumes. Binding stores the item in the tags of the row and of its overflow button.
 * A row tap opens HidePhotoActivity with the folder path, and the button opens a popup with
 * delete, unhide and rename actions run through the host MainActivity. Delete and rename depend on
 * the host's storage access check returning 1 and then reload the current fragment; the delete
 * action reloads even when that check fails. Volumes are read once at construction.
 */
package app.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.hidefile.HideFileOps;
import app.media.MediaUtils;
import app.media.StorageVolumes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.ui.HidePhotoActivity;
import com.jalrito.lock.hide.file.ui.MainActivity;
import com.jalrito.lockhide.file.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dialog.DialogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import log.Logger;
import model.FolderItem;
import util.ImageLoader;

public class PhotoAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Raw list of FolderItem elements. setItems replaces it whole.
     */
    private List items;
    private final Context context;
    /**
     * Folder of the last opened popup, and null until one opens.
     */
    private String selectedPath;
    /**
     * Built once from the volumes not flagged internal. Volumes mounted afterwards are not picked
     * up.
     */
    private final List externalVolumes;

    public PhotoAdapter(List items, Context context) {
        this.context = context;
        this.items = items;
        externalVolumes = new ArrayList<>();
        // The volume query uses the application context, while the kept context serves dialogs and
        // activity starts.
        for (StorageVolumes.VolumeInfo volume : (List<StorageVolumes.VolumeInfo>) StorageVolumes.getVolumes(context.getApplicationContext())) {
            if (!volume.internal) externalVolumes.add(volume);
        }
    }

    // Returns the index of the external volume holding the path, or -1 if none does.
    private int sdCardIndexOf(String folderPath) {
        for (StorageVolumes.VolumeInfo volume : (List<StorageVolumes.VolumeInfo>) externalVolumes) {
            // Substring match: the first volume in list order whose path appears in folderPath
            // supplies the index. For example, /storage/0A1B-2C3D/Pics matches the volume
            // /storage/0A1B-2C3D.
            if (folderPath.contains(volume.path)) {
                return volume.getSdCardIndex();
            }
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hide_folders_video_item_recycler, parent, false);
        // Row taps reach this adapter's onClick, which reads the tag set during binding.
        view.setOnClickListener(this);
        return new FolderViewHolder(view);
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    /**
     * Returns the same field as getSelectedPath.
     */
    public String getFolderSelect() { return selectedPath; }

    public void showPopupMenu(View view) {

        // The view is the overflow button, tagged with its row's FolderItem during binding.
        final FolderItem item = (FolderItem) view.getTag();
        // Stored before any menu action is picked, so it stays set after a dismissed popup.
        selectedPath = item.getPath();
        PopupMenu popup = new PopupMenu(context, view);
        popup.getMenuInflater().inflate(R.menu.popup_hide_folder, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_delete_folder:
                        new MaterialDialog.Builder(context)
                                .title(R.string.delete_folder)
                                .content(R.string.message_question_sure)
                                .positiveText(android.R.string.ok)
                                .negativeText(android.R.string.cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // The delete call runs only when the access check on the
                                        // parent folder returns 1. The cast requires a
                                        // MainActivity host.
                                        if (((MainActivity) context).getStorageAccess().checkAccess(new File(item.getPath()).getParentFile(), context) == 1) {
                                            HideFileOps.deleteFolder(item.getPath(), context);
                                        }
                                        // The reload sits outside the access check, so the list
                                        // refreshes whether or not the folder was deleted.
                                        if (context instanceof MainActivity) {
                                            if (((MainActivity) context).getCurrentFragment() != null)
                                                ((MainActivity) context).getCurrentFragment().reload();
                                        }
                                    }
                                }).show();
                        return true;
                    case R.id.action_unhide_folder:
                        if (context instanceof MainActivity) {
                            // The chooser opens only from MainActivity and reports to its
                            // onFileSelected. The folder picked here stays available through
                            // getSelectedPath.
                            new DialogFactory.Builder((MainActivity) context, ((MainActivity) context).getStorageHelper())
                                    .cancelable(true)
                                    .chooseButton(R.string.choose)
                                    .cancelButton(android.R.string.cancel)
                                    .tag("init")
                                    .show();
                        }
                        return true;

                    case R.id.action_rename_folder:
                        // The dialog is prefilled with the folder's name and expects 1 to 50
                        // characters, flagging other lengths in the error color.
                        new MaterialDialog.Builder(context)
                                .title(R.string.rename_folder)
                                .inputRangeRes(1, 50, R.color.error_color)
                                .input(null, item.getName(), new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        final String renamedTitle = input.toString();
                                        final String currentTitle = item.getPath();
                                        // Replaces the part after the last separator with the new
                                        // name. For example, /x/Pics/Old with input New gives
                                        // /x/Pics/New. If the path has no separator, lastIndexOf
                                        // returns -1 and substring throws.
                                        final String fixedPath = currentTitle.substring(0, item.getPath().lastIndexOf(File.separator)) + File.separator + renamedTitle;


                                        // Here the access check and the rename receive the
                                        // application context, while the error toast below still
                                        // uses the stored context.
                                        if (((MainActivity) context).getStorageAccess().checkAccess(new File(item.getPath()).getParentFile(), context.getApplicationContext()) == 1) {

                                            // A false result only shows the toast. The reload
                                            // happens on success alone.
                                            if (!HideFileOps.renameHideFolder(item.getPath(), fixedPath, context.getApplicationContext())) {
                                                Toast.makeText(context, context.getString(R.string.message_rename_folder_error), Toast.LENGTH_LONG).show();
                                            } else {
                                                if (context instanceof MainActivity && ((MainActivity) context).getCurrentFragment() != null) {
                                                    ((MainActivity) context).getCurrentFragment().reload();
                                                }
                                            }

                                        }
                                    }
                                }).show();

                        return true;
                    default:
                        // Any other menu id is still reported as handled.
                        return true;
                }
            }
        });
        popup.show();
    }

    public void setItems(List data) {
        // Keeps the caller's list reference and redraws every row through notifyDataSetChanged.
        items = data;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        FolderItem selectedItem = (FolderItem) v.getTag();
        Logger.i("folderPath" + selectedItem.getPath());
        Intent intent = new Intent(context, HidePhotoActivity.class);
        // The folder path is sent as a String extra under this key.
        intent.putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", selectedItem.getPath());
        context.startActivity(intent);

    }

    @Override
    public int getItemCount() {
        // items must not be null here.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof FolderViewHolder) {
            // The cast fails for any element that is not a FolderItem.
            FolderItem item = (FolderItem) items.get(position);
            ImageLoader.load(context, ((FolderViewHolder) viewHolder).moreButton);
            ((FolderViewHolder) viewHolder).titleText.setText(item.getName());
            ((FolderViewHolder) viewHolder).countText.setText(String.valueOf(item.getFiles().size()));
            // Only the first file decides the thumbnail. It is loaded when that file passes
            // isHfFile or isImageFile. A null or empty file list shows the photo folder
            // placeholder through Glide instead.
            if (item.getFiles() != null && item.getFiles().size() != 0) {
                // Both branches make the same loadThumbnail call. A first file matching neither
                // check gets no image in this bind, so the view shows whatever it held before.
                if (MediaUtils.isHfFile(((HideFile) item.getFiles().get(0)).getFilePath())) {
                    MediaUtils.loadThumbnail(context, ((HideFile) item.getFiles().get(0)).getFilePath(), ((FolderViewHolder) viewHolder).thumbnail);
                } else if (MediaUtils.isImageFile(((HideFile) item.getFiles().get(0)).getFilePath())) {
                    MediaUtils.loadThumbnail(context, ((HideFile) item.getFiles().get(0)).getFilePath(), ((FolderViewHolder) viewHolder).thumbnail);
                }
            } else {
                // Center-cropped placeholder, which replaces any image left from the row's
                // previous item.
                Glide.with(context).load(R.drawable.init_hide_folder_photo).apply(new RequestOptions().centerCrop()).into(((FolderViewHolder) viewHolder).thumbnail);
            }

            ((FolderViewHolder) viewHolder).moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each bind installs a new listener, replacing the previous one.
                    showPopupMenu(v);
                }
            });

            // Holds -1 off the external volumes; otherwise it holds the matching volume's index.
            Integer sdCardIndex = sdCardIndexOf(item.getPath());
            // An index of -1 hides both badge views, 0 shows the icon only, and 2 shows the icon
            // with the text 2. Every branch sets both views, so recycled rows lose the badge of
            // their earlier item.
            if (sdCardIndex>=0) {
                ((FolderViewHolder) viewHolder).sdCardIcon.setVisibility(View.VISIBLE);
                if (sdCardIndex>0) {
                    ((FolderViewHolder) viewHolder).sdCardNumber.setVisibility(View.VISIBLE);
                    ((FolderViewHolder) viewHolder).sdCardNumber.setText(sdCardIndex.toString());
                } else {
                    ((FolderViewHolder) viewHolder).sdCardNumber.setVisibility(View.GONE);
                }
            } else {
                ((FolderViewHolder) viewHolder).sdCardIcon.setVisibility(View.GONE);
                ((FolderViewHolder) viewHolder).sdCardNumber.setVisibility(View.GONE);
            }

            ((FolderViewHolder) viewHolder).moreButton.setTag(item);
            ((FolderViewHolder) viewHolder).itemView.setTag(item);

        }

    }

    /**
     * Caches the row's views after inflation, so binding skips repeated lookups.
     */
    protected class FolderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Gets either a thumbnail of the first file or the photo-folder placeholder.
         */
        public ImageView thumbnail;
        public ImageView sdCardIcon;
        /**
         * Visible only for volume indexes above 0.
         */
        public TextView sdCardNumber;
        public TextView titleText;
        public TextView countText;
        /**
         * Overflow button whose tag carries the row's FolderItem for showPopupMenu.
         */
        public ImageButton moreButton;

        public FolderViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image);
            sdCardIcon = itemView.findViewById(R.id.sd_card);
            sdCardNumber = itemView.findViewById(R.id.number_sdcard);
            titleText = itemView.findViewById(R.id.text);
            countText = itemView.findViewById(R.id.text_number);
            moreButton = itemView.findViewById(R.id.more_vert);
        }
    }
}
