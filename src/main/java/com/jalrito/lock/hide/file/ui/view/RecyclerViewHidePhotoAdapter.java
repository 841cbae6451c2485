/*
 * Shows hidden photos in a RecyclerView grid and lets the user open, select, unhide or delete
 * them. onCreateItemView registers each new item view with a SelectionController, which reports
 * clicks, long clicks and selection changes back through selectionListener; bindPhotoItem fills a
 * view from the HideFile list and tags it with its position, and the click path reads that tag to
 * pick the file. Selection mode runs as an ActionMode whose menu is handled by actionModeCallback,
 * and the selection title, the selected ids and the selected paths are all derived from the
 * controller's selected positions. The item list is shared by every method and is swapped only
 * through setItems, which then redraws the whole list.
 */
package com.jalrito.lock.hide.file.ui.view;

import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;

import app.selection.SelectionController;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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
import com.jalrito.lock.hide.file.ui.HidePhotoActivity;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.media.UriUtils;
import app.media.StorageVolumes;
import app.media.MediaUtils;

import dialog.DialogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import adapter.ActionListener;
import adapter.BaseAdapter;
import adapter.BaseViewHolder;

import log.Logger;

public class RecyclerViewHidePhotoAdapter extends BaseAdapter implements View.OnClickListener{
    private final int selectedBackground;
    /**
     * Maps an adapter position to the value stored under R.id.tag_position_with_ad on the view
     * bound there; it is filled in bindPhotoItem and read when a selection change is reported.
     */
    HashMap positionMap = new HashMap();
    private List items;
    private ItemListener listener;
    /**
     * Receives onItemChanged for selection changes; it must be set through setItemCallback before
     * a selection change is reported, because the listener calls it without a null check.
     */
    private ActionListener itemCallback;
    private final Context context;
    private final TypedValue tempValue = new TypedValue();
    private final SelectionController selectionManager;
    private SelectionController.ControllerListener selectionListener = new SelectionController.ControllerListener() {
        @Override
        public void onItemSelectionChanged(int index) {
            // Positions never bound have no entry, so their selection changes are not forwarded.
            if (positionMap.get(index) != null) {
                itemCallback.onItemChanged((Integer) positionMap.get(index));
            }
        }

        @Override
        public void onItemClicked(View view, boolean inSelectionMode) {
            // In selection mode a click only updates the count in the title; outside it, a click
            // opens the file, but not while an action mode is still attached.
            if (inSelectionMode) {
                updateSelectionTitle();
            } else if (selectionManager.getActionMode() == null) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // This tag is written as the last step of bindPhotoItem, so it holds the position
                // the view currently shows.
                int position = (int) view.getTag(R.id.tag_position);

                File f = new File(((HideFile) items.get(position)).getFilePath());
                // only open files whose folder passes the storage access check
                if (f.getParentFile() == null || ((HidePhotoActivity)context).getStorageAccessHelper().checkAccess(f.getParentFile(), context.getApplicationContext()) != 1) {
                    return;
                }

                if (f.exists()) {
                    // The file is opened through the path returned here, not its stored path, and
                    // every failure branch below passes this same path back to restoreHideFile.
                    String playPath = HideFileOps.prepareFileForPlay(((HideFile) items.get(position)).getFilePath(), context);
                    File temp = new File(playPath);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(playPath));
                    if (mimeType == null) {
                        mimeType = "image/*";
                    }
                    // On Android 11 and later a file that cannot be read directly is shared as a
                    // content URI from UriUtils; a file that can be read directly falls through to
                    // the FileProvider branch, since that check is also true on those versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !UriUtils.canAccessDirectly(temp)) {
                        try {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(UriUtils.getContentUri(context,temp), mimeType);
                        } catch (IllegalArgumentException illegalArgumentException) {
                            Toast.makeText(context,R.string.do_not_support_to_play,
                                    Toast.LENGTH_LONG).show();
                            MainApplication.recordException(illegalArgumentException);
                            HideFileOps.restoreHideFile(playPath, context);
                            return;
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The authority is the package name plus ".provider", so it must match
                            // the provider declared for this app. Files outside its configured
                            // paths throw IllegalArgumentException, which is reported and shown as
                            // a toast, and the file is hidden again.
                            intent.setDataAndType(FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".provider",temp),
                                    mimeType);
                        } catch (IllegalArgumentException illegalArgumentException) {
                            Toast.makeText(context,R.string.do_not_support_to_play,
                                    Toast.LENGTH_LONG).show();
                            MainApplication.recordException(illegalArgumentException);
                            HideFileOps.restoreHideFile(playPath, context);
                            return;
                        }
                    } else {
                        // Below Android 7 a plain file URI is used and no read permission flag is
                        // set.
                        intent.setDataAndType(Uri.fromFile(temp), mimeType);
                    }

                    intent.putExtra("INTENT_HIDE_FILE_PLAY", playPath);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    // With no app for the file, it is hidden again.
                    if (context instanceof HidePhotoActivity) {
                        try {
                            ((HidePhotoActivity) context).startActivityForResult(intent, 125);
                            ((HidePhotoActivity) context).playingFilePath = playPath;
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                            HideFileOps.restoreHideFile(playPath, context);
                        }
                    }
                } else {
                    Toast.makeText(context,R.string.file_processed,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            updateSelectionTitle();

            // Returning true consumes the long click.
            return true;
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        public MenuItem selectAllItem;
        public MenuItem deselectAllItem;

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Ending the action mode, by the user or through finishActionMode, clears the
            // controller's selection.
            selectionManager.finishSelection();
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater menuInflater = actionMode.getMenuInflater();
            menuInflater.inflate(R.menu.list_select_hide_file_menu, menu);
            selectAllItem = menu.findItem(R.id.select_all);
            // The menu starts with select all shown and deselect all hidden; the two items swap
            // visibility in onActionItemClicked and stay in the overflow menu with delete.
            selectAllItem.setVisible(true);
            deselectAllItem = menu.findItem(R.id.deselect_all);
            deselectAllItem.setVisible(false);
            menu.findItem(R.id.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            selectAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            deselectAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returns false so the menu is not changed when the action mode is refreshed;
            // visibility changes are made directly on the stored items.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.unhide:
                    if (context instanceof HidePhotoActivity) {
                       // The unhide dialog reports back through the activity's unhideCallback, so
                       // the unhide work is done there and not in this adapter.
                       new DialogFactory.Builder((HidePhotoActivity)context, ((HidePhotoActivity)context).unhideCallback)
                                .cancelable(Boolean.TRUE).chooseButton(R.string.choose)
                                .cancelButton(android.R.string.cancel)
                                .tag("init").show();
                    }
                    return true;
                case R.id.delete :
                    new MaterialDialog.Builder(context)
                            .title(R.string.delete)
                            .content(R.string.message_question_sure)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    for (Integer position : selectionManager.getSelectedPositions()) {
                                        // Because of short-circuit evaluation deleteFile runs only
                                        // when the access check gives 1, and the database row is
                                        // removed only when the file delete also returns true;
                                        // items that fail either step keep their row.
                                        if (((HidePhotoActivity)context).getStorageAccessHelper().checkAccess(new File(((HideFile) items.get(position)).getFilePath()).getParentFile(), context) == 1 && HideFileOps.deleteFile(((HideFile) items.get(position)).getFilePath(), context)) {
                                            Logger.i("delete photo: " + ((HideFile) items.get(position)).getFilePath());
                                            HideFileDbUtils.deleteById(context, ((HideFile) items.get(position)).getId());
                                        }
                                    }
                                    // The action mode is finished only after the loop, because
                                    // finishing it clears the selected positions the loop reads.
                                    actionMode.finish();
                                    if (context instanceof HidePhotoActivity) {
                                        ((HidePhotoActivity)context).reloadFiles();
                                    }
                                }
                            })
                            .show();

                    return true;
                case R.id.select_all:
                    // The selection is cleared first because toggleSelection flips a position:
                    // with 10 items and 3 already selected, toggling all 10 without clearing would
                    // leave 7 selected, while clearing first leaves 10 of 10.
                    selectionManager.clearSelections();
                    for(int position=0; position <items.size(); position++) {
                        selectionManager.toggleSelection(position);
                    }
                    updateSelectionTitle();
                    selectAllItem.setVisible(false);
                    deselectAllItem.setVisible(true);
                    return true;
                case R.id.deselect_all:
                    // Toggling each selected position once turns it off, leaving no position
                    // selected.
                    for (Integer position : selectionManager.getSelectedPositions()) {
                        selectionManager.toggleSelection(position);
                    }
                    updateSelectionTitle();
                    selectAllItem.setVisible(true);
                    deselectAllItem.setVisible(false);
                    return true;
                default:
                    return false;
            }
        }
    };

    private final List externalVolumes;

    /**
     * Returns the SD card index of the first external volume whose path appears in the given path,
     * or -1 when none does; for a volume path "/storage/ABCD" the file "/storage/ABCD/a.jpg"
     * matches. The match is a substring test, so the order of externalVolumes decides which volume
     * wins when several match.
     */
    private int getSdCardIndexForPath(final String path) {
        for (StorageVolumes.VolumeInfo volume : (List<StorageVolumes.VolumeInfo>)externalVolumes) {
            if (path.contains(volume.path)) {
                return volume.getSdCardIndex();
            }
        }

        return -1;
    }

    public void finishActionMode() {
        if (selectionManager.getActionMode() != null) {
            selectionManager.getActionMode().finish();
        }
    }

    /**
     * Ids are returned as strings, in the order the controller reports the selected positions.
     */
    public List getSelectedIds() {
        List files = new ArrayList();
        for (Integer position : selectionManager.getSelectedPositions()) {
            files.add(((HideFile) items.get(position)).getId().toString());
        }

        return files;
    }

    public List getSelectedPaths() {
        List paths = new ArrayList();
        for (Integer position : selectionManager.getSelectedPositions()) {
            paths.add(((HideFile) items.get(position)).getFilePath());
        }

        return paths;
    }

    @Override
    public HideFile getItem(int i) {
        return (HideFile) items.get(i);
    }

    @Override
    public void onClick(View v) {

    }

    public void bindPhotoItem(BaseViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder.getContentView();
        // Records the ad-aware position for this adapter position so that onItemSelectionChanged
        // can translate it.
        positionMap.put(position, holder.getTag(R.id.tag_position_with_ad));
        if (selectionManager.isSelected(position)) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }
        HideFile item = (HideFile) items.get(position);
        holder.titleView.setText(item.getTitle());
        // Only hf files and image files get a thumbnail loaded; for any other file the view keeps
        // whatever image it already had.
        if (MediaUtils.isHfFile(item.getFilePath())) {
            MediaUtils.loadThumbnail(context, item.getFilePath(), holder.thumbnail);
        } else if (MediaUtils.isImageFile(item.getFilePath())) {
            MediaUtils.loadThumbnail(context, item.getFilePath(), holder.thumbnail);
        }
        Integer index = getSdCardIndexForPath(item.getFilePath());
        // An index of -1 hides both SD card views, 0 shows the icon without a number, and a value
        // such as 2 shows the icon with the text "2".
        if (index >= 0) {
            holder.sdCardIcon.setVisibility(View.VISIBLE);
            if (index > 0) {
                holder.sdCardCount.setVisibility(View.VISIBLE);
                holder.sdCardCount.setText(index.toString());
            } else {
                holder.sdCardCount.setVisibility(View.GONE);
            }
        } else {
            holder.sdCardIcon.setVisibility(View.GONE);
            holder.sdCardCount.setVisibility(View.GONE);
        }
        holder.setTag(R.id.tag_position, Integer.valueOf(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The holder must be a BaseViewHolder, because bindPhotoItem takes its item view from
        // getContentView.
        bindPhotoItem((BaseViewHolder) viewHolder, i);
    }

    @Override
    public ViewHolder onCreateItemView(ViewGroup viewGroup, int i) {
        // Each new view is attached to the selection controller so that it can report clicks and
        // long clicks; the listener is set again for every view, but it is always the same one.
        final ViewHolder holder = new ViewHolder(context);
        selectionManager.attachView(holder);
        selectionManager.setControllerListener(selectionListener);
        return holder;
    }

    /**
     * A FrameLayout that inflates the item layout and keeps its child views in fields, so that
     * binding does not search the layout again.
     */
    protected class ViewHolder extends FrameLayout {
        public ImageView thumbnail;
        public ImageView sdCardIcon;
        public ImageView checkIcon;
        public TextView sdCardCount;
        public TextView titleView;

        public ViewHolder(Context context) {
            super(context);
            View.inflate(context, R.layout.view_hide_photo_item_recycler, this);

            thumbnail = (ImageView) findViewById(R.id.image);
            titleView = (TextView) findViewById(R.id.text);
            sdCardIcon = (ImageView) findViewById(R.id.sd_card);
            sdCardCount = (TextView) findViewById(R.id.number_sdcard);
            checkIcon = (ImageView) findViewById(R.id.image_check);
        }
    }

    /**
     * The list is replaced, not copied, and the whole adapter is redrawn; selected positions stay
     * as they were, even if they now point to other items.
     */
    public void setItems(List files) {
        items = files;
        this.notifyDataSetChanged();
    }

    public void setItemCallback(ActionListener listener) {
        itemCallback = listener;
    }

    public RecyclerViewHidePhotoAdapter(List files, Context context) {
        this.context = context;
        // The controller reads item positions from the R.id.tag_position tag, the same tag that
        // bindPhotoItem writes.
        selectionManager = new SelectionController(context, R.id.tag_position);
        selectionManager.setActionModeCallback(actionModeCallback);
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, tempValue, true);
        selectedBackground = tempValue.resourceId;
        final Context applicationContext = context.getApplicationContext();
        externalVolumes = new ArrayList();
        // Volumes are read once, here, and only the ones that are not internal are kept; volumes
        // added later are not seen by getSdCardIndexForPath.
        for (StorageVolumes.VolumeInfo volume : (List<StorageVolumes.VolumeInfo>)StorageVolumes.getVolumes(applicationContext)) {
            if (!volume.internal) {
                externalVolumes.add(volume);
            }
        }

        // notifyDataSetChanged is not called here, unlike setItems, because the adapter is not yet
        // attached to a list.
        items = files;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Needs an active action mode, since the mode is used without a null check; with 3 of 12 items
     * selected the title reads "3/12 selected".
     */
    public void updateSelectionTitle() {
        selectionManager.getActionMode().setTitle( selectionManager.getSelectedPositions().size() + "/" + items.size() + " selected");
    }

    public interface ItemListener { }
}
