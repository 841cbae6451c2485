/*
 * Lists hidden document folders in a RecyclerView. Each FolderItem row shows its name, its file
 * count, a fixed document-folder icon and an SD-card badge for paths on non-internal volumes.
 * Binding puts the item in the tags of the row and of its overflow button. A row tap then starts
 * HideDocumentActivity with the folder path. The button opens a popup offering delete, unhide and
 * rename through the host MainActivity. Delete and rename proceed only when the host's storage
 * access check on the folder's parent returns 1, and after success they reload the current
 * fragment. selectedPath remembers which folder's popup was opened last.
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

import com.jalrito.lock.hide.file.ui.HideDocumentActivity;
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

public class HideDocumentFolderAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Raw list whose elements are cast to FolderItem on bind. setItems swaps the whole reference.
     */
    private List items;
    private final Context context;
    /**
     * Set whenever a popup opens, and null before the first one. Read back through either getter.
     */
    private String selectedPath;
    /**
     * Filled only in the constructor with volumes not flagged internal. A volume added later is
     * not seen by this adapter.
     */
    private final List externalVolumes;


    public HideDocumentFolderAdapter(List items, Context context) {
        this.context = context;
        this.items = items;
        externalVolumes = new ArrayList<>();
        // The volumes are queried with the application context. The original context stays in use
        // for UI work.
        for (StorageVolumes.VolumeInfo volume : (List<StorageVolumes.VolumeInfo>) StorageVolumes.getVolumes(context.getApplicationContext())) {
            if (!volume.internal) externalVolumes.add(volume);
        }
    }

    // Returns the index of the external volume holding the path, or -1 if none does.
    private int sdCardIndexOf(String folderPath) {
        for (StorageVolumes.VolumeInfo volume : (List<StorageVolumes.VolumeInfo>) externalVolumes) {
            // Uses contains rather than startsWith, and the earliest matching volume in list order
            // decides the index. A path such as /storage/0A1B-2C3D/Docs matches the volume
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
        // Row clicks come back to this adapter's onClick, which depends on the tag set during
        // binding.
        view.setOnClickListener(this);
        return new FolderViewHolder(view);
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    /**
     * Returns the same value as getSelectedPath.
     */
    public String getFolderSelect() { return selectedPath; }

    public void showPopupMenu(View view) {
        // The tag is available because onBindViewHolder set the overflow button's tag to its item.
        final FolderItem item = (FolderItem) view.getTag();
        // Saved as soon as the popup appears, so it holds this folder even when no action is
        // picked.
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
                                        // A checkAccess result other than 1 ends the action
                                        // silently. The cast requires the context to be a
                                        // MainActivity.
                                        if (((MainActivity) context).getStorageAccess().checkAccess(new File(item.getPath()).getParentFile(), context) == 1) {
                                            HideFileOps.deleteFolder(item.getPath(), context);
                                            // The fragment reload runs only when a current
                                            // fragment exists, and only after the delete call.
                                            if (context instanceof MainActivity && ((MainActivity) context).getCurrentFragment() != null) {
                                                ((MainActivity) context).getCurrentFragment().reload();
                                            }
                                        }
                                    }
                                }).show();
                        // Showing the confirm dialog is enough to handle the menu click. The
                        // deletion waits for the positive button.
                        return true;
                    case R.id.action_unhide_folder:
                        // The chooser only opens from MainActivity, and the choice goes to its
                        // onFileSelected. The folder picked in this menu stays available through
                        // getSelectedPath.
                        if (context instanceof MainActivity) {
                            new DialogFactory.Builder((MainActivity) context, ((MainActivity) context).getStorageHelper())
                                    .cancelable(true)
                                    .chooseButton(R.string.choose)
                                    .cancelButton(android.R.string.cancel)
                                    .tag("init")
                                    .show();
                        }
                        return true;

                    case R.id.action_rename_folder:
                        // The dialog starts from the current name and expects 1 to 50 characters.
                        // The error color flags input outside that range.
                        new MaterialDialog.Builder(context)
                                .title(R.string.rename_folder)
                                .inputRangeRes(1, 50, R.color.error_color)
                                .input(null, item.getName(), new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        final String renamedTitle = input.toString();
                                        final String currentTitle = item.getPath();
                                        // Cuts the path at its last separator and appends the
                                        // typed name. For example, /x/Docs/Old renamed to New
                                        // yields /x/Docs/New. A path with no separator makes
                                        // lastIndexOf return -1, and substring then throws.
                                        final String fixedPath = currentTitle.substring(0, item.getPath().lastIndexOf(File.separator)) + File.separator + renamedTitle;

                                        if (((MainActivity) context).getStorageAccess().checkAccess(new File(item.getPath()).getParentFile(), context) == 1) {
                                            // On a false result the user sees a long toast and the
                                            // list is not reloaded.
                                            if (!HideFileOps.renameHideFolder(item.getPath(), fixedPath, context)) {
                                                Toast.makeText(context, context.getString(R.string.message_rename_folder_error), Toast.LENGTH_LONG).show();
                                            }else{
                                                // Only a successful rename reloads the visible
                                                // fragment.
                                                if (context instanceof MainActivity) {
                                                    if (((MainActivity) context).getCurrentFragment()!=null) ((MainActivity) context).getCurrentFragment().reload();
                                                }
                                            }
                                        }
                                    }
                                }).show();

                        return true;
                    default:
                        // Ids not handled above still count as consumed.
                        return true;
                }
            }
        });
        popup.show();
    }

    public void setItems(List data) {
        // Keeps the given list as is, without copying. notifyDataSetChanged then rebinds every
        // row.
        items = data;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        FolderItem selectedItem = (FolderItem) v.getTag();
        Logger.i("folderPath" + selectedItem.getPath());
        Intent intent = new Intent(context, HideDocumentActivity.class);
        // The path travels as a String extra under this key.
        intent.putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", selectedItem.getPath());
        context.startActivity(intent);

    }

    @Override
    public int getItemCount() {
        // Throws if items is null, because size is called directly.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof FolderViewHolder) {
            // Any element that is not a FolderItem fails at this cast.
            FolderItem item = (FolderItem) items.get(position);
            ImageLoader.load(context, ((FolderViewHolder) viewHolder).moreButton);
            ((FolderViewHolder) viewHolder).titleText.setText(item.getName());
            ((FolderViewHolder) viewHolder).countText.setText(String.valueOf(item.getFiles().size()));
            ((FolderViewHolder) viewHolder).thumbnail.setImageResource(R.drawable.init_hide_folder_document);
            ((FolderViewHolder) viewHolder).moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebinding attaches a new listener, replacing any from the row's previous
                    // item.
                    showPopupMenu(v);
                }
            });

            // Holds -1 when the path is on no external volume; otherwise it holds the matching
            // volume's index.
            Integer sdCardIndex = sdCardIndexOf(item.getPath());
            // An index of -1 hides the icon and the number, 0 shows only the icon, and an index
            // such as 3 shows the icon with the text 3. Both views are set in every branch, so
            // recycled rows drop the badge of their earlier item.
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
     * Looks up the row's views once when the row is inflated, and binding reuses them.
     */
    protected class FolderViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView sdCardIcon;
        /**
         * Shown only for volume indexes above 0.
         */
        public TextView sdCardNumber;
        public TextView titleText;
        /**
         * Displays how many files the item holds.
         */
        public TextView countText;
        /**
         * Its tag carries the row's FolderItem, which showPopupMenu reads.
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
