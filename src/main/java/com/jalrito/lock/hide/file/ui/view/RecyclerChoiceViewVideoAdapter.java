/*
 * Shows video files as a selectable list of rows with thumbnail, title, size, duration and
 * resolution, and runs a contextual action mode for picking files in bulk. A SelectionHelper keeps
 * track of the chosen positions. It reports clicks and long presses to itemListener, and the
 * Select all and Deselect all menu goes through actionModeCallback. bindItem stores each row's
 * position under R.id.tag_position, which is the key the helper is constructed with.
 * getSelectedIds and getSelectedPaths turn the chosen positions into values from the current items
 * list, so they must be read before updateItems swaps the list.
 */
package com.jalrito.lock.hide.file.ui.view;

import android.content.Context;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lockhide.file.R;

import adapter.ActionListener;
import adapter.BaseAdapter;
import adapter.BaseViewHolder;
import app.media.MediaUtils;
import app.media.StorageVolumes;
import app.selection.SelectionHelper;
import log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecyclerChoiceViewVideoAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * 选择监听器
     */
    public interface SelectionChangeListener {

    }

    private SelectionChangeListener selectionListener;

    private final TypedValue typedValue = new TypedValue();

    /**
     * Backing list of ActiveFile rows; it is replaced wholesale by updateItems, and every
     * selection index refers to positions in it.
     */
    private List items;
    private final Context context;
    private final SelectionHelper selectionTracker;
    private final int selectableBackgroundResId;
    /**
     * Only the non-internal storage volumes, used to mark rows stored on an SD card.
     */
    private final List externalVolumes;

    private ActionListener selectionHandler;
    /**
     * Maps an adapter position to the value its view carried under R.id.tag_position_with_ad when
     * last bound; onItemSelectionChanged reads it to notify selectionHandler.
     */
    HashMap positionTags = new HashMap<Integer, Object>();

    private SelectionHelper.SelectionListener itemListener = new SelectionHelper.SelectionListener() {
        @Override
        public void onItemSelectionChanged(int position) {
            // Positions with no recorded tag are ignored. For the others, selectionHandler must
            // already have been set through setSelectionHandler.
            if(positionTags.get(position) != null) {
                selectionHandler.onItemSelected((Integer)positionTags.get(position));
            }
        }

        @Override
        public void onItemClicked(View view, boolean selectionMode) {

            if(selectionMode) {
                // In selection mode every click changes the chosen count, so the action mode title
                // is refreshed.
                updateSelectionTitle();
            }else {
                selectionTracker.getActionMode();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press enters selection mode, so the count is shown straight away.
            updateSelectionTitle();
            return true;
        }
    };

    // 选择需要隐藏的视频后，页面统一Action Bar的动作监听
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Set in onCreateActionMode; onActionItemClicked needs that to have happened so it can
        // swap which item is visible.
        public MenuItem selectAllItem;
        public MenuItem deselectAllItem;

        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            // Only Select all is visible at first; Deselect all appears after everything has been
            // selected.
            inflater.inflate(R.menu.list_select_video_menu, menu);

            selectAllItem = menu.findItem(R.id.select_all);
            selectAllItem.setVisible(true);

            deselectAllItem = menu.findItem(R.id.deselect_all);
            deselectAllItem.setVisible(false);

            return true;
        }

        // Called each time the action mode is shown
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was left unchanged on this pass.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.select_all:
                    // Clearing and then toggling every index from 0 to size-1 leaves all rows
                    // selected regardless of the earlier state; with 8 videos the title becomes
                    // "8/8 selected".
                    selectionTracker.clearSelections();
                    for (int i = 0; i < items.size(); i++) {
                        selectionTracker.toggleSelection(i);
                    }
                    updateSelectionTitle();

                    selectAllItem.setVisible(false);
                    deselectAllItem.setVisible(true);

                    return true;

                case R.id.deselect_all:
                    // Toggling each selected index once more switches it off, so nothing stays
                    // selected, for example "0/8 selected".
                    List selected = selectionTracker.getSelectedItems();
                    for (Object index : selected) {
                        selectionTracker.toggleSelection((int) index);
                    }
                    updateSelectionTitle();

                    selectAllItem.setVisible(true);
                    deselectAllItem.setVisible(false);
                    return true;

                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reached both on user dismissal and through closeActionMode, so the helper's
            // selection is ended in a single place.
            selectionTracker.finishSelection();
        }
    };

    /**
     * hiddenFolder is only logged.
     */
    public RecyclerChoiceViewVideoAdapter(List items, Context context, String hiddenFolder) {
        this.context = context;
        Logger.i("hideFolderTarget" + hiddenFolder);
        // R.id.tag_position is the same tag key that bindItem uses to store each row's position.
        selectionTracker = new SelectionHelper(context, R.id.tag_position);
        selectionTracker.setActionModeCallback(actionModeCallback);
        // Resolves the theme's selectableItemBackground attribute and keeps its resource id.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
        selectableBackgroundResId = typedValue.resourceId;
        // The volume list is captured once here; volumes mounted later are not considered.
        externalVolumes = new ArrayList<StorageVolumes.VolumeInfo>();
        for (StorageVolumes.VolumeInfo volume : StorageVolumes.getVolumes(context.getApplicationContext())) {
            if(!volume.internal) {
                externalVolumes.add(volume);
            }
        }
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the SD card index of the first external volume whose path occurs anywhere in the
     * given path, or -1 when none matches.
     */
    public int sdCardIndexOf(String path) {
        for (Object obj : externalVolumes) {
            StorageVolumes.VolumeInfo volume = (StorageVolumes.VolumeInfo) obj;
            if (path.contains(volume.path)) {
                return volume.getSdCardIndex();
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Finishing the mode calls onDestroyActionMode, which ends the selection in the helper.
     */
    public void closeActionMode(){
        if(selectionTracker.getActionMode() != null) {
            selectionTracker.getActionMode().finish();
        }
    }

    /**
     * Selected positions are kept, so they now refer to the same indexes in the new list.
     */
    public void updateItems(List newItems) {
        this.items = newItems;

        this.notifyDataSetChanged();
    }

    @Override
    public ActiveFile getItem(int position) {
        return (ActiveFile) items.get(position);
    }

    public void setSelectionListener(SelectionChangeListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setSelectionHandler(ActionListener selectionHandler) {
        this.selectionHandler = selectionHandler;
    }

    /**
     * Requires an active action mode. With 3 of 12 rows chosen, the title reads "3/12 selected".
     */
    public void updateSelectionTitle() {
        selectionTracker.getActionMode().setTitle(selectionTracker.getSelectedItems().size() + "/" + items.size() + " selected");
    }

    /**
     * Each selected position is converted to the string form of that row's id, in the order the
     * helper reports them.
     */
    public List getSelectedIds() {
        List selectedItems = selectionTracker.getSelectedItems();
        List selectedIds = new ArrayList<String>();
        for (Object item : selectedItems) {
            selectedIds.add(((ActiveFile) items.get((Integer) item)).getId().toString());
        }
        return selectedIds;
    }

    /**
     * Same mapping as getSelectedIds, but it returns file paths; the local name is reused from
     * that method.
     */
    public List getSelectedPaths() {
        List selectedItems = selectionTracker.getSelectedItems();
        List selectedIds = new ArrayList<String>();
        for (Object item : selectedItems) {
            selectedIds.add(((ActiveFile) items.get((Integer) item)).getFilePath());
        }
        return selectedIds;
    }

    /**
     * Views are recycled, so each field is written on every branch to avoid showing a previous
     * row's data.
     */
    public void bindItem(BaseViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder.getItemView();
        // Captures the view's tag before this bind so later selection callbacks can forward it for
        // this position.
        positionTags.put(position, holder.getTag(R.id.tag_position_with_ad));
        // Check if an item is in selected state
        if (selectionTracker.isSelected(position)) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }
        ActiveFile item = (ActiveFile) items.get(position);

        holder.title.setText(item.getTitle());

        // formatFileSize turns the raw byte count into a localized, human-readable size string.
        holder.sizeText.setText(Formatter.formatFileSize(context, item.getSize()));

        // A missing duration blanks the text instead of leaving the value from a recycled row.
        if (item.getDuration() != null)
            holder.durationText.setText(MediaUtils.formatDuration(item.getDuration()));
        else
            holder.durationText.setText("");

        // Both dimensions must be present; for example, a width of 1920 and a height of 1080 show
        // as "1920x1080", and otherwise the text is cleared.
        if (item.getWidth() != null && item.getHeight() != null) {
            holder.resolutionText.setText(item.getWidth() +
                    "x" +
                    item.getHeight());
        }else{
            holder.resolutionText.setText("");
        }

        // Thumbnails are loaded only for video paths. Image paths load none.
        if (MediaUtils.isVideoFile(item.getFilePath())) {
            MediaUtils.loadThumbnail(context, item.getFilePath(), holder.image);
        } else if (MediaUtils.isImageFile(item.getFilePath())) {
            //nothing to do
        }

        //show sdCard icon
        Integer sdCardIndex = sdCardIndexOf(item.getFilePath());
        // Index 0 shows only the SD card icon; a higher index also shows its number; -1 hides
        // both.
        if (sdCardIndex >= 0) {
            holder.sdCardIcon.setVisibility(View.VISIBLE);
            if (sdCardIndex > 0) {
                holder.sdCardCount.setVisibility(View.VISIBLE);
                holder.sdCardCount.setText(sdCardIndex.toString());
            } else {
                holder.sdCardCount.setVisibility(View.GONE);
            }
        } else {
            holder.sdCardIcon.setVisibility(View.GONE);
            holder.sdCardCount.setVisibility(View.GONE);
        }

        // Set last so a tap on this row gives the helper its current position.
        holder.setTag(R.id.tag_position, position);
    }

    @Override
    public RecyclerChoiceViewVideoAdapter.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        RecyclerChoiceViewVideoAdapter.ViewHolder holder = new RecyclerChoiceViewVideoAdapter.ViewHolder(context);
        // Hooks the new row into the helper's click and long-click handling; itemListener is set
        // again for each row created.
        selectionTracker.bindListeners(holder);
        selectionTracker.setItemListener(itemListener);
        return holder;
	}

    /**
     * The row view itself: it inflates the video row layout into this FrameLayout and keeps
     * references to the child views that bindItem fills.
     */
    protected class ViewHolder extends FrameLayout {
        public ImageView image;
        public TextView title;
        public ImageView sdCardIcon;
        public TextView sdCardCount;
        public TextView durationText;
        public TextView sizeText;
        public TextView resolutionText;
        public ImageView checkIcon;

        public ViewHolder(Context context) {
            super(context);
            inflate(context, R.layout.view_video_item_recycler, this);
            image = (ImageView) findViewById(R.id.image);
            title = (TextView) findViewById(R.id.text);
            sdCardIcon = (ImageView) findViewById(R.id.sd_card);
            sdCardCount = (TextView) findViewById(R.id.number_sdcard);
            durationText = (TextView) findViewById(R.id.duration);
            sizeText = (TextView) findViewById(R.id.text_size);
            resolutionText = (TextView) findViewById(R.id.text_resolution);
            checkIcon = (ImageView) findViewById(R.id.image_check);
        }
    }
}
