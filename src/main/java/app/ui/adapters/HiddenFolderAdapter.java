/*
 * RecyclerView adapter for hidden-folder rows. Each row shows the folder name and its item count,
 * plus an SD-card badge when the path lies on a non-internal storage volume. Tapping a row opens
 * HideAudioActivity for that folder's path, and the overflow button opens a popup with unhide,
 * rename and delete actions. The FolderItem for each row travels through view tags set during
 * binding, and showFolderMenu records the chosen folder's path. The rename and delete dialogs use
 * MainActivity's storage helper for an access check, then call HideFileOps and ask the current
 * fragment to reload.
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

import com.jalrito.lock.hide.file.ui.HideAudioActivity;
import com.jalrito.lock.hide.file.ui.MainActivity;
import com.jalrito.lockhide.file.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dialog.DialogFactory;

import util.ImageLoader;

import log.Logger;

import model.FolderItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HiddenFolderAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private final Context context;
    private List folders;
    /**
     * Non-internal volumes are captured once in the constructor; volumes mounted later are not
     * seen until a new adapter is built.
     */
    private final List externalVolumes;
    /**
     * Path of the folder whose menu was opened last; null until showFolderMenu runs.
     */
    private String selectedFolderPath;

    public HiddenFolderAdapter(List folders, Context context) {
        this.context = context;
        this.folders = folders;

        externalVolumes = new ArrayList();

        // Volumes are looked up through the application context, and internal ones are dropped, so
        // only external volumes can mark a row.
        List<StorageVolumes.VolumeInfo> volumes = StorageVolumes.getVolumes(context.getApplicationContext());
        for (StorageVolumes.VolumeInfo volume : volumes) {
            if (!volume.internal) {
                externalVolumes.add(volume);
            }
        }
    }

    /**
     * Returns the SD-card index of the first external volume whose path occurs anywhere in the
     * given path, or -1 when none match. Because matching is by substring, with volumes at
     * /storage/AB12 and /storage/AB12-x, the path /storage/AB12-x/f matches both, and whichever is
     * listed first wins.
     */
    private int sdCardIndexOf(String path) {
        for (Object object : externalVolumes) {
            StorageVolumes.VolumeInfo volume = (StorageVolumes.VolumeInfo)object;
            if (path.contains(volume.path)) {
                return volume.getSdCardIndex();
            }
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hide_folders_video_item_recycler, parent, false);
        // The adapter itself is every row's click listener; onClick reads the FolderItem from the
        // tag that onBindViewHolder puts on the row view.
        v.setOnClickListener(this);
        return new FolderViewHolder(v);
    }

    public String getSelectedFolderPath() {
        return selectedFolderPath;
    }

    /**
     * Returns the same value as getSelectedFolderPath.
     */
    public String getFolderSelect() { return selectedFolderPath; }

    public void showFolderMenu(View view) {
        // The FolderItem tag is set on the more button during binding, so the view passed in must
        // carry such a tag.
        FolderItem folder = (FolderItem) view.getTag();
        selectedFolderPath = folder.getPath();
        // A new popup is built on every call, and its callbacks close over folder, so each dialog
        // acts on the tapped folder rather than on selectedFolderPath.
        final PopupMenu folderMenu = new PopupMenu(context, view);
        folderMenu.getMenuInflater().inflate(R.menu.popup_hide_folder, folderMenu.getMenu());
        folderMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_unhide_folder) {
                    // Unhide only opens the folder chooser, and only with a MainActivity context.
                    // The choice is handled by its onFileSelected.
                    if (context instanceof MainActivity) {
                        MainActivity activity = (MainActivity) context;
                        new DialogFactory.Builder(activity, ((MainActivity) context).getStorageHelper())
                                .cancelable(Boolean.TRUE)
                                .chooseButton(R.string.choose)
                                .cancelButton(android.R.string.cancel)
                                .tag("init")
                                .show();
                    }
                } else if (id == R.id.action_rename_folder) {
                    // Input is limited to 1 to 50 characters, shown in the error color when out of
                    // range, and starts filled with the current folder name.
                    new MaterialDialog.Builder(context)
                            .title(R.string.rename_folder)
                            .inputRangeRes(1, 50, R.color.error_color)
                            .input(null, folder.getName(), new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    String newName = input.toString();
                                    String folderPath = folder.getPath();
                                    // Keeps everything up to the last separator and appends the
                                    // new name, e.g. /storage/x/Hidden/Old renamed to New gives
                                    // /storage/x/Hidden/New. A path with no separator makes
                                    // lastIndexOf return -1, and substring then throws.
                                    String newPath = folderPath.substring(0, folder.getPath().lastIndexOf(File.separator)) + File.separator + newName;
                                    // The rename runs only when checkAccess on the folder's parent
                                    // directory returns 1; any other result ends the callback with
                                    // no message.
                                    if (((MainActivity) context).getStorageHelper()
                                            .checkAccess(new File(folder.getPath()).getParentFile(), context) == 1) {
                                        boolean valid = HideFileOps.renameHideFolder(folder.getPath(), newPath, context);
                                        // A failed rename shows a long toast and skips the reload,
                                        // so the list stays as it was.
                                        if (!valid) {
                                            Toast.makeText(context, context.getString(R.string.message_rename_folder_error), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        if (context instanceof MainActivity) {
                                            if (((MainActivity) context).getCurrentFragment() != null) {
                                                ((MainActivity) context).getCurrentFragment().reload();
                                            }
                                        }
                                    }
                                }
                            })
                            .show();
                } else if (id == R.id.action_delete_folder) {
                    new MaterialDialog.Builder(context)
                            .title(R.string.delete_folder)
                            .content(R.string.message_question_sure)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Deletion is gated by the same parent-directory access check
                                    // as rename.
                                    if (((MainActivity) context).getStorageHelper()
                                            .checkAccess(new File(folder.getPath()).getParentFile(), context) == 1) {
                                        HideFileOps.deleteFolder(folder.getPath(), context);
                                    }
                                    // The reload runs whether or not the access check passed and
                                    // the delete ran.
                                    if (context instanceof MainActivity && ((MainActivity) context).getCurrentFragment() != null) {
                                        ((MainActivity) context).getCurrentFragment().reload();
                                    }
                                }
                            })
                            .show();
                }
                // Returns true for every menu item, so each click is reported as handled.
                return true;
            }
        });
        folderMenu.show();
    }

    public void setFolders(List folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        FolderItem folderItem = (FolderItem) v.getTag();
        Logger.i("folderPath" + folderItem.getPath());
        Intent intent = new Intent(context, HideAudioActivity.class);
        // The activity receives only the path string, not the FolderItem.
        intent.putExtra("INTENT_KEY_HIDE_FOLDER_MODEL", folderItem.getPath());
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of other types are skipped, though onCreateViewHolder only creates
        // FolderViewHolder.
        if (holder instanceof FolderViewHolder) {
            FolderItem folderItem = (FolderItem) folders.get(position);

            ImageLoader.load(context, ((FolderViewHolder) holder).moreButton);

            ((FolderViewHolder) holder).folderName.setText(folderItem.getName());
            ((FolderViewHolder) holder).itemCount.setText(String.valueOf(folderItem.getItems().size()));
            ((FolderViewHolder) holder).folderIcon.setImageResource(R.drawable.init_hide_folder_audio);
            ((FolderViewHolder) holder).moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFolderMenu(v);
                }
            });

            // An index of 0 shows only the SD-card icon, a positive index also shows its number
            // (index 2 shows the icon and "2"), and -1 hides both views.
            int sdCardIndex = sdCardIndexOf(folderItem.getPath());
            if (sdCardIndex >= 0) {
                ((FolderViewHolder) holder).sdCardIcon.setVisibility(View.VISIBLE);
                if (sdCardIndex > 0) {
                    ((FolderViewHolder) holder).sdCardCount.setVisibility(View.VISIBLE);
                    ((FolderViewHolder) holder).sdCardCount.setText(String.valueOf(sdCardIndex));
                } else {
                    ((FolderViewHolder) holder).sdCardCount.setVisibility(View.GONE);
                }
            } else {
                ((FolderViewHolder) holder).sdCardIcon.setVisibility(View.GONE);
                ((FolderViewHolder) holder).sdCardCount.setVisibility(View.GONE);
            }

            ((FolderViewHolder) holder).moreButton.setTag(folderItem);
            ((FolderViewHolder) holder).itemView.setTag(folderItem);
        }
    }

    /**
     * Looks up each row's views once when the holder is created, so binding does not call
     * findViewById again.
     */
    protected class FolderViewHolder extends RecyclerView.ViewHolder {
        public ImageView folderIcon;
        public ImageView sdCardIcon;
        public TextView sdCardCount;
        public TextView folderName;
        public TextView itemCount;
        public ImageButton moreButton;

        public FolderViewHolder(View view) {
            super(view);
            folderIcon = (ImageView) view.findViewById(R.id.image);
            sdCardIcon = (ImageView) view.findViewById(R.id.sd_card);
            sdCardCount = (TextView) view.findViewById(R.id.number_sdcard);
            folderName = (TextView) view.findViewById(R.id.text);
            itemCount = (TextView) view.findViewById(R.id.text_number);
            moreButton = (ImageButton) view.findViewById(R.id.more_vert);
        }
    }
}
