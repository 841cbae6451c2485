/*
 * Binds a list of FolderItem rows to a grid or list, casting each untyped element to FolderItem
 * when it is bound and when it is clicked. Both the row view and its overflow button carry the
 * bound FolderItem as their tag, so the shared click handler and the popup menu read the folder
 * from the tapped view, not from a position. The popup stores the folder path in folderSelect and
 * then runs delete, unhide or rename. Delete and rename first need checkFolderAccess on the
 * folder's parent to return 1, and both then ask the current fragment of the hosting MainActivity
 * to reload. The context must be that MainActivity, since the menu casts it.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalrito.lock.hide.file.ui.HideVideoActivity;
import com.jalrito.lock.hide.file.ui.MainActivity;
import com.jalrito.lockhide.file.R;

import dialog.DialogFactory;

import java.io.File;
import java.util.List;

import model.FolderItem;
import util.ImageLoader;

/**
 * Lists hidden video folders, the video twin of app.ui.adapters.PhotoAdapter: a row tap opens
 * HideVideoActivity for that folder, the overflow button opens delete, unhide and rename.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> implements View.OnClickListener {
    /**
     * Raw list: every element must be a FolderItem or binding throws ClassCastException.
     * setFolders keeps the caller's list itself.
     */
    private List folders;
    private final Context context;
    /**
     * Null until a popup menu is first opened; it keeps the last opened folder even after the menu
     * is dismissed.
     */
    private String folderSelect;

    public FolderAdapter(List folders, Context context) {
        this.folders = folders;
        this.context = context;
    }

    /** The folder whose menu was opened last. */
    public String getFolderSelect() {
        return folderSelect;
    }

    public void setFolders(List folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hide_folders_video_item_recycler, parent, false);
        // One listener serves every row: onClick finds the folder through the tag set in
        // onBindViewHolder.
        view.setOnClickListener(this);
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        FolderItem item = (FolderItem) folders.get(position);
        ImageLoader.load(context, holder.moreButton);
        holder.titleText.setText(item.getName());
        holder.countText.setText(String.valueOf(item.getFiles().size()));
        // An empty folder has no first file, so first stays null and the default folder drawable
        // is shown.
        String first = item.getFiles().isEmpty() ? null : item.getFiles().get(0).getFilePath();
        if (first != null && (MediaUtils.isHfFile(first) || MediaUtils.isVideoFile(first))) {
            MediaUtils.loadThumbnail(context, first, holder.thumbnail);
        } else {
            Glide.with(context).load(R.drawable.init_hide_folder_video).apply(new RequestOptions().centerCrop()).into(holder.thumbnail);
        }
        // -1 means the path lies on no non-internal volume. Index 0 shows the card icon with no
        // number, and index 2 shows the icon and "2".
        int sdCardIndex = -1;
        for (StorageVolumes.VolumeInfo volume : StorageVolumes.getVolumes(context.getApplicationContext())) {
            // A substring test: the first non-internal volume whose path appears anywhere in the
            // folder path wins.
            if (!volume.internal && item.getPath().contains(volume.path)) {
                sdCardIndex = volume.getSdCardIndex();
                break;
            }
        }
        holder.sdCardIcon.setVisibility(sdCardIndex >= 0 ? View.VISIBLE : View.GONE);
        holder.sdCardNumber.setVisibility(sdCardIndex > 0 ? View.VISIBLE : View.GONE);
        holder.sdCardNumber.setText(String.valueOf(sdCardIndex));
        holder.moreButton.setOnClickListener(this::showPopupMenu);
        // Tags are reset on every bind because holders are recycled; a stale tag would make a tap
        // act on another folder.
        holder.moreButton.setTag(item);
        holder.itemView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(context, HideVideoActivity.class);
        // Sends the folder path, not the model, under this extra key.
        intent.putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", ((FolderItem) v.getTag()).getPath());
        context.startActivity(intent);
    }

    private void showPopupMenu(View view) {
        final FolderItem item = (FolderItem) view.getTag();
        folderSelect = item.getPath();
        // Throws ClassCastException if the adapter was built with any other context.
        final MainActivity main = (MainActivity) context;
        // Delete and rename check access on this parent, and rename builds the new path inside it.
        final File parent = new File(item.getPath()).getParentFile();
        PopupMenu popup = new PopupMenu(context, view);
        popup.getMenuInflater().inflate(R.menu.popup_hide_folder, popup.getMenu());
        popup.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            if (id == R.id.action_delete_folder) {
                new MaterialDialog.Builder(context)
                        .title(R.string.delete_folder)
                        .content(R.string.message_question_sure)
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .onPositive((dialog, which) -> {
                            // Only result 1 lets the delete run; the reload happens either way.
                            if (main.getStorageHelper().checkFolderAccess(parent, context) == 1) {
                                HideFileOps.deleteFolder(item.getPath(), context);
                            }
                            if (main.getCurrentFragment() != null) main.getCurrentFragment().reload();
                        }).show();
            } else if (id == R.id.action_unhide_folder) {
                // This dialog is not handed the folder; the chosen path stays readable through
                // getFolderSelect.
                new DialogFactory.Builder(main, main.getStorageHelper())
                        .cancelable(true)
                        .chooseButton(R.string.choose)
                        .cancelButton(android.R.string.cancel)
                        .tag("init")
                        .show();
            } else if (id == R.id.action_rename_folder) {
                new MaterialDialog.Builder(context)
                        .title(R.string.rename_folder)
                        .inputRangeRes(1, 50, R.color.error_color)
                        .input(null, item.getName(), (dialog, input) -> {
                            // New path is the parent path plus the input, e.g. parent
                            // /storage/emulated/0/x and input Trips give
                            // /storage/emulated/0/x/Trips.
                            if (main.getStorageHelper().checkFolderAccess(parent, context) != 1) return;
                            if (!HideFileOps.renameHideFolder(item.getPath(), parent.getPath() + File.separator + input, context)) {
                                Toast.makeText(context, R.string.message_rename_folder_error, Toast.LENGTH_LONG).show();
                            } else if (main.getCurrentFragment() != null) {
                                main.getCurrentFragment().reload();
                            }
                        }).show();
            }
            // Every menu item counts as handled, including ids that match no branch.
            return true;
        });
        popup.show();
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does no findViewById.
     */
    static class FolderViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final ImageView sdCardIcon;
        final TextView sdCardNumber;
        final TextView titleText;
        final TextView countText;
        final ImageButton moreButton;

        FolderViewHolder(View itemView) {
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
