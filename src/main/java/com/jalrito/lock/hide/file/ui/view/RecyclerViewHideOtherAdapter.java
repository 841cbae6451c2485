/*
 * Backs a RecyclerView list of hidden files stored as HideFile rows, binding each row's title,
 * size, type icon and removable-volume badge, and routing clicks and multi-select through a
 * SelectionController. A plain click with no action mode open prepares the file with HideFileOps,
 * builds an ACTION_VIEW intent whose URI form depends on the SDK level, and launches it from
 * HideOtherActivity; if no URI can be built or no app accepts it, the prepared file is handed back
 * to restoreHideFile. Long clicks and clicks in selection mode refresh an "n/m selected"
 * action-mode title. The action-mode menu confirms and deletes, opens the unhide dialog, or
 * selects and deselects all. The context is cast to HideOtherActivity in several places, so the
 * adapter is meant to be built with that activity.
 */
package com.jalrito.lock.hide.file.ui.view;

import app.hidefile.FileScanner;
import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.media.MediaUtils;
import app.media.StorageVolumes;
import app.media.UriUtils;
import app.selection.SelectionController;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.ui.HideOtherActivity;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dialog.DialogFactory;

import adapter.ActionListener;
import adapter.BaseAdapter;
import adapter.BaseViewHolder;

import log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecyclerViewHideOtherAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * Raw list of HideFile objects; adapter positions, selection positions and view tags all index
     * into it, and setFiles swaps it out.
     */
    private List files;
    /**
     * Non-internal storage volumes, read once in the constructor and used only to place the
     * SD-card badge.
     */
    private final List externalVolumes;
    private final Context context;
    private OnHideItemListener hideItemListener;
    private final SelectionController selectionManager;
    private ActionListener actionListener;
    /**
     * Resource id of the theme's selectableItemBackground, resolved once in the constructor
     * through typedValue.
     */
    private final int selectedBackgroundResId;
    private final TypedValue typedValue = new TypedValue();
    /**
     * Maps an adapter position to the value the row view carried under tag_position_with_ad when
     * it was bound; onItemSelectionChanged reports that value instead of the raw position.
     */
    HashMap positionTagMap = new HashMap();

    private SelectionController.ControllerListener itemListener = new SelectionController.ControllerListener() {
        @Override
        public void onItemSelectionChanged(int position) {
            // Only positions that have been bound have an entry, so changes for never-bound
            // positions are not reported.
            if (positionTagMap.get(position) != null)
            {
                actionListener.onItemChanged((Integer) positionTagMap.get(position));
            }
        }

        @Override
        public void onItemClicked(View v, boolean selectionModeActive) {
            if (selectionModeActive) {
                updateSelectionTitle();
            }
            else
            {
                // The file is opened only when no action mode exists, so a plain click during
                // selection never launches anything.
                if (selectionManager.getActionMode() == null)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The position comes from the tag written at the end of bindItem.
                    int position = (Integer) v.getTag(R.id.tag_position);
                    File file = new File(((HideFile)files.get(position)).getFilePath());
                    if (file.getParentFile() != null)
                    {
                        // Opening goes ahead only when checkAccess returns 1 for the parent
                        // folder; any other result silently does nothing.
                        if (((HideOtherActivity)context).getVolumeTreePreference().checkAccess(file.getParentFile(), context.getApplicationContext())
                                == 1)
                        {
                            if (file.exists()) {
                                // The path returned here is what gets launched, stored as
                                // playingFilePath, and passed to restoreHideFile on every failure
                                // path below.
                                String playPath = HideFileOps
                                        .prepareFileForPlay(((HideFile) files.get(position)).getFilePath(), context);
                                File playFile = new File(playPath);
                                String newMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                        MimeTypeMap.getFileExtensionFromUrl(playPath));
                                String mimeType = (newMimeType == null) ? "application/*" : newMimeType;
                                // Three URI forms: on R and later, a file that cannot be read
                                // directly gets a content URI from UriUtils; from N on otherwise,
                                // FileProvider with the authority package name plus ".provider";
                                // below N a plain file URI.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                        && !UriUtils.canAccessDirectly(playFile)) {
                                    try {
                                        // setFlags replaces all existing flags, so it has to run
                                        // before the addFlags call further down or the
                                        // exclude-from-recents flag would be lost.
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setDataAndType(
                                                UriUtils.getContentUri(context,
                                                        playFile), mimeType);
                                    } catch (IllegalArgumentException e) {
                                        // The URI could not be built, so the prepared file is
                                        // restored and the method returns before any launch.
                                        Toast.makeText(context,
                                                R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                                        MainApplication.recordException(e);
                                        HideFileOps.restoreHideFile(playPath, context);
                                        return;
                                    }
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    try {
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setDataAndType(
                                                FileProvider.getUriForFile(context,
                                                        context.getApplicationContext().getPackageName() + ".provider",
                                                        playFile), mimeType);
                                    } catch (IllegalArgumentException e) {
                                        // Same failure handling as the content-URI branch: toast,
                                        // record, restore, and return without launching.
                                        Toast.makeText(context,
                                                R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                                        MainApplication.recordException(e);
                                        HideFileOps.restoreHideFile(playPath, context);
                                        return;
                                    }
                                } else {
                                    intent.setDataAndType(Uri.fromFile(playFile), mimeType);
                                }
                                Logger.i("mimeType : " + mimeType);
                                // The play path travels with the intent as an extra as well as
                                // being stored on the activity.
                                intent.putExtra("INTENT_HIDE_FILE_PLAY", playPath);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                // The launch uses request code 125. The playing path is recorded
                                // only when the context is the activity. With no app for the file,
                                // it is hidden again.
                                if (context != null && context instanceof HideOtherActivity) {
                                    try {
                                        ((HideOtherActivity) context).startActivityForResult(intent,
                                                125);
                                        ((HideOtherActivity) context).playingFilePath = playPath;
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(context,
                                                R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                                        HideFileOps.restoreHideFile(playPath, context);
                                    }
                                }
                            } else {

                                // The record's file is no longer on disk, so only a message is
                                // shown.
                                Toast.makeText(context, R.string.file_processed,
                                        Toast.LENGTH_LONG).show();
                            }

                        }

                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long click. updateSelectionTitle reads the action mode
            // without a null check, so one must be open by the time this runs.
            updateSelectionTitle();
            return true;
        }
    };
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Kept as fields so onActionItemClicked can swap which of the two is visible after
        // select-all or deselect-all.
        public MenuItem selectAllItem, deselectAllItem;

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Lets the selection controller drop its action mode and selection state when the bar
            // closes.
            selectionManager.onActionModeDestroyed();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();

            inflater.inflate(R.menu.list_select_hide_file_menu, menu);



            // The menu starts with select-all shown and deselect-all hidden; the two items are
            // toggled against each other afterwards.
            selectAllItem = menu.findItem(R.id.select_all);
            selectAllItem.setVisible(true);

            deselectAllItem = menu.findItem(R.id.deselect_all);
            deselectAllItem.setVisible(false);

            // 0 is MenuItem.SHOW_AS_ACTION_NEVER, so delete, select-all and deselect-all all go to
            // the overflow menu.
            menu.findItem(R.id.delete).setShowAsAction(0);
           selectAllItem.setShowAsAction(0);
            deselectAllItem.setShowAsAction(0);


            // Return true so that the action mode is shown.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the action mode the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode,  MenuItem item) {


            int i = item.getItemId();
            if (i == R.id.delete) {

                // Nothing is deleted until the user confirms; cancelling just closes the dialog
                // and keeps the selection.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                        .title(R.string.delete)
                        .content(R.string.message_question_sure)
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog,  DialogAction which) {

                                // Selected positions are read when OK is pressed, not when the
                                // delete item was tapped.
                                ArrayList<Integer> selectedPositions = selectionManager.getSelectedPositions();

                                for (Integer position : selectedPositions) {
                                    File file = new File(((HideFile) files.get(position)).getFilePath());
                                    // Files whose folder fails the access check are skipped. The
                                    // database row is removed only when deleteFile returns true,
                                    // so a failed delete keeps its record.
                                    if (((HideOtherActivity)context).getVolumeTreePreference().checkAccess(file.getParentFile(), context)
                                            == 1)
                                    {
                                        if (HideFileOps.deleteFile(((HideFile) files
                                                .get(position)).getFilePath(), context)) {
                                            Log.v(toString(),
                                                    "delete other: " + ((HideFile) files.get(position))
                                                            .getFilePath());
                                            HideFileDbUtils.deleteById(context,
                                                    ((HideFile) files.get(position)).getId());
                                        }
                                    }

                                }
                                // The action mode is closed first, then the activity reloads its
                                // list instead of this adapter editing files in place.
                                mode.finish();
                                if (context != null && context instanceof HideOtherActivity) {
                                    ((HideOtherActivity) context).reloadFiles();
                                }
                            }
                        });
                builder.show();

                return true;
            } else if (i == R.id.unhide) {

                // Unhide only opens the folder-choice dialog tagged "init" with the activity's
                // volume tree preference; no file is changed in this method.
                if (context != null && context instanceof HideOtherActivity)
                new DialogFactory.Builder(((HideOtherActivity)context), ((HideOtherActivity)context).getVolumeTreePreference())
                        .cancelable(true)
                        .chooseButton(R.string.choose)
                        .cancelButton(android.R.string.cancel)
                        .tag("init")
                        .show();
                return true;
            } else if (i == R.id.select_all) {
                // Clearing first makes each toggle a select; with three files and position 1
                // already selected, clearing then toggling 0, 1 and 2 gives "3/3 selected" instead
                // of deselecting 1.
                selectionManager.clearSelections();
                for (int position = 0; position < files.size(); position++) {
                    selectionManager.toggleSelection(position);
                }
                updateSelectionTitle();
                selectAllItem.setVisible(false);
                deselectAllItem.setVisible(true);
                return true;
            } else if (i == R.id.deselect_all) {
                // Toggling each currently selected position turns it off, leaving nothing
                // selected.
                ArrayList<Integer> selectedPositions = selectionManager.getSelectedPositions();

                for (Integer position : selectedPositions) {
                    selectionManager.toggleSelection(position);
                }
                updateSelectionTitle();
                selectAllItem.setVisible(true);
                deselectAllItem.setVisible(false);
                return true;
            }
            // Return false if nothing is done.
            return false;
        }
    };

    /**
     * Marker interface with no methods, held by hideItemListener through setHideItemListener.
     */
    public static interface OnHideItemListener {

    }

    // Index of the removable volume holding the file, or -1 if it is on none of them.
    private int sdCardIndexOf(String filePath)
    {
        // Matching is substring containment and the first matching volume wins; a path
        // "/storage/ABCD-1234/a.txt" matches a volume whose path is "/storage/ABCD-1234" and
        // returns its SD-card index.
        for (Object o : externalVolumes) {
            StorageVolumes.VolumeInfo next = (StorageVolumes.VolumeInfo) o;
            if (filePath.contains(next.path)) {
                return next.getSdCardIndex();
            }
        }
        return -1;
    }

    public RecyclerViewHideOtherAdapter(List files, Context context) {
        super();
        this.context = context;
        // The controller finds a row's position through the tag_position tag that bindItem sets.
        selectionManager = new SelectionController(context, R.id.tag_position);
        selectionManager.setActionModeCallback(actionModeCallback);
        // Passing true resolves references, so resourceId holds the final drawable resource.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
        selectedBackgroundResId = typedValue.resourceId;
        externalVolumes = new ArrayList();
        // Volumes are read once here; a card mounted later does not get a badge until a new
        // adapter is built.
        for (StorageVolumes.VolumeInfo volumeInfo : StorageVolumes.getVolumes(context.getApplicationContext())) {
            if (!volumeInfo.internal) {
                externalVolumes.add(volumeInfo);
            }
        }
        this.files = files;
    }

    public void finishSelection() {
        if (selectionManager.getActionMode() != null) {
            selectionManager.getActionMode().finish();
        }
    }

    /**
     * Returns the selected records' ids as strings, in the order the controller lists the selected
     * positions.
     */
    public List getSelectedIds() {
        List selectedIdList = new ArrayList();
        ArrayList<Integer> selectedPositions = selectionManager.getSelectedPositions();
        for (Integer pos : selectedPositions) {
            final String id = ((HideFile) files.get(pos)).getId().toString();
            selectedIdList.add(id);
        }
        return selectedIdList;
    }

    /**
     * Same walk as getSelectedIds, collecting file paths instead of ids.
     */
    public List getSelectedPaths() {
        List selectedPathList = new ArrayList();
        ArrayList<Integer> selectedPositions = selectionManager.getSelectedPositions();
        for (Integer pos : selectedPositions) {
            final String path = ((HideFile) files.get(pos)).getFilePath();
            selectedPathList.add(path);
        }
        return selectedPathList;
    }

    protected class ViewHolder extends FrameLayout {
        public ImageView imageView;
        public TextView titleText;
        public ImageView sdCardIcon;
        public TextView sdCardNumber;
        public TextView durationText;
        public TextView sizeText;
        public TextView resolutionText;
        public ImageView checkImage;

        public ViewHolder(Context context) {
            super(context);

            View.inflate(context, R.layout.view_file_item_recycler, this);

            imageView = findViewById(R.id.image);
            titleText = findViewById(R.id.text);
            sdCardIcon = findViewById(R.id.sd_card);
            sdCardNumber = findViewById(R.id.number_sdcard);
            durationText = findViewById(R.id.duration);
            sizeText = findViewById(R.id.text2);
            resolutionText = findViewById(R.id.text_resolution);
            checkImage = findViewById(R.id.image_check);

        }
    }


    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public HideFile getItem(int position) {
        return (HideFile) files.get(position);
    }

    public void bindItem(BaseViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder.getContentView();

        // Records the view's tag_position_with_ad value for this position before the row's
        // tag_position is rewritten below.
        positionTagMap.put(position, holder.getTag(R.id.tag_position_with_ad));

        // The check mark follows the controller's selection state, so rebinding a recycled row
        // shows the right state.
        if (selectionManager.isSelected(position)) {
            holder.checkImage.setVisibility(View.VISIBLE);
        } else {

            holder.checkImage.setVisibility(View.GONE);
        }

        HideFile file = (HideFile) files.get(position);

        holder.titleText.setText(file.getTitle());
        // The stored size is unboxed and formatted for the current locale, such as "1.2 MB".
        long size = file.getSize().longValue();
        holder.sizeText.setText(Formatter.formatFileSize(context, size));
        // The type icon is set only for paths that isHfFile accepts; for other paths the image
        // view is not touched here.
        if (MediaUtils
                .isHfFile(file.getFilePath()))
        {
            String typeId = FileScanner.getFileType(file.getTitle());
            int iconID = FileScanner.getFileIconRes(typeId);

            holder.imageView
                    .setImageResource(iconID);


        }
        Integer sdCardIndex = sdCardIndexOf(file.getFilePath());
        // Index 0 shows the card icon without a number, while a higher index adds its number;
        // index 2 shows the icon and "2", and -1 hides both.
        if (sdCardIndex >= 0) {
            holder.sdCardIcon.setVisibility(View.VISIBLE);
            if (sdCardIndex > 0) {
                holder.sdCardNumber.setVisibility(View.VISIBLE);
                holder.sdCardNumber.setText(sdCardIndex.toString());
            } else {
                holder.sdCardNumber.setVisibility(View.GONE);
            }
        } else {
            holder.sdCardIcon.setVisibility(View.GONE);
            holder.sdCardNumber.setVisibility(View.GONE);
        }
        // Set last so the click handlers and the selection controller read this row's current
        // position.
        holder.setTag(R.id.tag_position, position);

    }

    @Override
    public ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(context);
        // Every new row view is registered for click and selection handling; the same listener is
        // set again each time.
        selectionManager.registerView(holder);
        selectionManager.setControllerListener(itemListener);
        return holder;
    }

    public void setFiles(List files) {
        // Replacing the list redraws every row; selected positions are left as they are.
        this.files = files;
        notifyDataSetChanged();
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setHideItemListener(OnHideItemListener hideItemListener) {
        this.hideItemListener = hideItemListener;
    }

    public void onClick(View v) {

    }

    /**
     * With 2 of 5 files selected the title reads "2/5 selected"; the action mode must already
     * exist or this call fails.
     */
    public void updateSelectionTitle() {
        selectionManager.getActionMode().setTitle(
                selectionManager.getSelectedPositions().size() + "/"
                        + files.size() + " selected");
    }

}
