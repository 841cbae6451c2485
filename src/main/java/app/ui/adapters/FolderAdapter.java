/*
 * Shows hidden folders in a RecyclerView, one row per FolderItem with its name, its file count, a
 * fixed folder icon and an SD-card badge when the folder's path lies on a non-internal storage
 * volume. Binding stores each item as the tag of its row and of its overflow button. A row click
 * reads that tag and opens HideOtherActivity with the folder path. The button opens a popup whose
 * delete, unhide and rename actions go through the hosting MainActivity. Delete and rename first
 * need the host's storage access check to return 1, then call HideFileOps and reload the current
 * fragment.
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
import app.media.StorageVolumes;

import com.jalrito.lock.hide.file.ui.HideOtherActivity;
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

public class FolderAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Raw list of FolderItem elements. setItems replaces it as a whole, and each element is cast
     * when a row is bound.
     */
    private List items;
    private final Context context;
    /**
     * Folder path of the last popup that was opened. It is null until the first popup and is never
     * cleared afterwards.
     */
    private String selectedPath;
    /**
     * Non-internal volumes, read only once in the constructor. Volumes mounted later go unseen
     * until a new adapter is built.
     */
    private final List externalVolumes;

    public FolderAdapter(List items, Context context) {

        this.context = context;
        this.items = items;
        externalVolumes = new ArrayList<>();
        // The volume query gets the application context, while the context passed in is kept for
        // dialogs, toasts and activity starts.
        for (StorageVolumes.VolumeInfo volume : (List<StorageVolumes.VolumeInfo>) StorageVolumes.getVolumes(context.getApplicationContext())) {
            if (!volume.internal) externalVolumes.add(volume);
        }
    }

    // Returns the index of the external volume holding the path, or -1 if none does.
    private int sdCardIndexOf(String folderPath) {
        for (StorageVolumes.VolumeInfo volume : (List<StorageVolumes.VolumeInfo>) externalVolumes) {
            // This is a substring match, not a prefix test, so the first volume in list order
            // whose path appears anywhere in folderPath wins. For example,
            // /storage/0A1B-2C3D/Hidden/Trips matches a volume path of /storage/0A1B-2C3D.
            if (folderPath.contains(volume.path)) {
                return volume.getSdCardIndex();
            }
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hide_folders_video_item_recycler, parent, false);
        // The adapter itself handles every row click. It relies on onBindViewHolder having set the
        // row's tag to its FolderItem.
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
        // The view here is the overflow button, whose tag was set to the row's item during
        // binding.
        final FolderItem item = (FolderItem) view.getTag();
        // Recorded as soon as the menu opens, before any action is picked, so it stays set even if
        // the popup is dismissed.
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
                                        // Deletion runs only when the access check on the folder's
                                        // parent returns 1. Any other result drops the action
                                        // without a message. The host must be a MainActivity for
                                        // this cast to succeed.
                                        if (((MainActivity) context).getStorageAccess().checkAccess(new File(item.getPath()).getParentFile(), context) == 1) {
                                            HideFileOps.deleteFolder(item.getPath(), context);
                                            if (context instanceof MainActivity) {
                                                // Reloading the visible fragment removes the deleted
                                                // folder from the list. This step is skipped when no
                                                // fragment is current.
                                                if (((MainActivity) context).getCurrentFragment() != null) ((MainActivity) context).getCurrentFragment().reload();
                                            }
                                        }
                                    }
                                }).show();
                        return true;
                    case R.id.action_unhide_folder:
                        if (context instanceof MainActivity) {
                            // This opens only when hosted by MainActivity, and the result goes to
                            // its onFileSelected. The folder picked here remains readable through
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
                        // The rename dialog is prefilled with the current name and expects 1 to 50
                        // characters. It marks out-of-range input in the error color.
                        new MaterialDialog.Builder(context)
                                .title(R.string.rename_folder)
                                .inputRangeRes(1, 50, R.color.error_color)
                                .input(null, item.getName(), new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        final String renamedTitle = input.toString();
                                        final String currentTitle = item.getPath();
                                        // Keeps the path up to its last separator and appends the
                                        // new name. For example, /x/Hidden/Old with input New
                                        // becomes /x/Hidden/New. The path needs at least one
                                        // separator, since lastIndexOf returning -1 makes
                                        // substring throw.
                                        final String fixedPath = currentTitle.substring(0, item.getPath().lastIndexOf(File.separator)) + File.separator + renamedTitle;

                                        if (((MainActivity) context).getStorageAccess().checkAccess(new File(item.getPath()).getParentFile(), context) == 1) {
                                            // A false result from renameHideFolder shows a long
                                            // toast and leaves the list as is. Only a successful
                                            // rename triggers the reload.
                                            if (!HideFileOps.renameHideFolder(item.getPath(), fixedPath, context)) {
                                                Toast.makeText(context, context.getString(R.string.message_rename_folder_error), Toast.LENGTH_LONG).show();
                                            }else{
                                                if (context instanceof MainActivity && ((MainActivity) context).getCurrentFragment() != null) {
                                                    ((MainActivity) context).getCurrentFragment().reload();
                                                }
                                            }
                                        }
                                    }
                                }).show();

                        return true;
                    // Unknown menu ids are also reported as handled.
                    default:
                        return true;
                }
            }
        });
        popup.show();
    }

    public void setItems(List data) {
        // Stores the caller's list reference without copying it. notifyDataSetChanged then rebinds
        // every visible row.
        items = data;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        FolderItem selectedItem = (FolderItem) v.getTag();
        Logger.i("folderPath" + selectedItem.getPath());
        Intent intent = new Intent(context, HideOtherActivity.class);
        // The folder path is passed as a String extra under this key.
        intent.putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", selectedItem.getPath());
        context.startActivity(intent);

    }

    @Override
    public int getItemCount() {
        // items must not be null, because its size is read directly.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof FolderViewHolder) {
            // Elements must be FolderItem instances, or this cast throws ClassCastException.
            FolderItem item = (FolderItem) items.get(position);
            ImageLoader.load(context, ((FolderViewHolder) viewHolder).moreButton);
            ((FolderViewHolder) viewHolder).titleText.setText(item.getName());
            ((FolderViewHolder) viewHolder).countText.setText(String.valueOf(item.getFiles().size()));
            ((FolderViewHolder) viewHolder).thumbnail.setImageResource(R.drawable.init_hide_folder_other);
            ((FolderViewHolder) viewHolder).moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh listener is attached on each bind, replacing the one left from the
                    // row's earlier item.
                    showPopupMenu(v);
                }
            });

            // Holds -1 when no external volume matches; otherwise it holds that volume's index.
            Integer sdCardIndex = sdCardIndexOf(item.getPath());
            // There are three cases: -1 hides both badge views, 0 shows the SD icon alone, and a
            // larger index such as 2 shows the icon with the text 2. Each branch sets both views
            // because recycled rows keep the visibility of their previous item.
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
     * Caches the row's views, so each inflated row runs findViewById only once.
     */
    protected class FolderViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView sdCardIcon;
        /**
         * Visible only when the volume index is above 0.
         */
        public TextView sdCardNumber;
        public TextView titleText;
        /**
         * Shows the size of the item's file list.
         */
        public TextView countText;
        /**
         * Overflow button. Its tag carries the row's FolderItem to showPopupMenu.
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
