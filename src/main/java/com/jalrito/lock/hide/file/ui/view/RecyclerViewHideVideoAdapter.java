/*
 * Lists hidden video records in a RecyclerView and handles both tap-to-play and a multi-select
 * action mode with select all, deselect all, unhide and delete. bindHolder fills each ViewHolder
 * from the shared files list and writes the adapter position under R.id.tag_position, the same tag
 * id the SelectionController is built with. Clicks and long clicks come back through
 * selectionListener, which either refreshes the action-mode title or copies the video to a
 * temporary file and launches an external player. SelectionActionModeCallback acts on the
 * controller's selected positions, which index into files. Playback and deletion cast context to
 * HideVideoActivity.
 */
package com.jalrito.lock.hide.file.ui.view;

import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;
import app.media.MediaUtils;
import app.media.StorageVolumes;
import app.media.UriUtils;
import app.selection.SelectionController;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Menu;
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
import com.jalrito.lock.hide.file.ui.HideVideoActivity;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dialog.DialogFactory;

import log.Logger;

import adapter.ActionListener;
import adapter.BaseAdapter;
import adapter.BaseViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecyclerViewHideVideoAdapter extends BaseAdapter implements View.OnClickListener {


    private final String logTag = RecyclerViewHideVideoAdapter.class.getSimpleName();
    private SelectionController selectionTracker;
    private TypedValue typedValue = new TypedValue();
    private int backgroundResId;
    private Context context;
    private List files;
    /**
     * Holds only the non-internal storage volumes; it is filled once in the constructor and then
     * read by findVolumeIndex for every bind.
     */
    private List externalVolumes;
    private ActionMode.Callback actionModeCallback = new SelectionActionModeCallback();
    private ActionListener itemListener;
    private SelectionCallback callback;
    /**
     * Maps each adapter position to the value its item view held under R.id.tag_position_with_ad
     * at bind time; onItemSelectionChanged forwards only non-null entries.
     */
    HashMap holderTags = new HashMap();
    private SelectionController.ControllerListener selectionListener = new SelectionController.ControllerListener() {

        @Override
        public void onItemSelectionChanged(int position) {
            // A position with no stored tag is ignored; otherwise the stored value is cast to
            // Integer and passed to itemListener.
            if (holderTags.get(position) != null)
                itemListener.onItemAction((Integer) holderTags.get(position));
        }

        @Override
        public void onItemClicked(View view, boolean changed) {
            // A click that changed the selection only refreshes the count in the title; playback
            // starts only when the click changed nothing and no action mode is open.
            if (changed)
                updateSelectionCount();
            else if (selectionTracker.getActionMode() == null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // create intent

                    int pos = (int) view.getTag(R.id.tag_position);
                    final File f = new File(((HideFile) files.get(pos)).getFilePath());
                    // Playback needs the storage access helper to report 1 for the parent folder;
                    // any other result ends the click with no message.
                    if (f.getParentFile() != null && ((HideVideoActivity) context).getStorageAccessHelper().checkAccess(f.getParentFile(), context.getApplicationContext()) == 1) {
                        if (f.exists()) {

                            // The player receives the path returned here rather than the stored
                            // path, and the same path is used later to restore the file if
                            // launching fails.
                            final String tempfile = HideFileOps.prepareFileForPlay(((HideFile) files.get(pos)).getFilePath(), context);
                            File file = new File(tempfile);
                            // set the desired mime type of the intent
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(tempfile));
                if (mimeType == null)
                    mimeType = "video/*";

                                // Picks the Uri form by platform: from Android R on, a file that
                                // cannot be read directly gets a content Uri from UriUtils; from N
                                // on, a FileProvider Uri with the authority package name plus
                                // ".provider"; before N, a plain file Uri.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !UriUtils.canAccessDirectly(file)) {

                                    try{
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setDataAndType(UriUtils.getContentUri(context, file), mimeType);
                                    }catch (IllegalArgumentException e){
                                        // If the Uri cannot be built, a toast is shown, but the
                                        // code still continues and tries to launch the intent.
                                        Toast.makeText(context, R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                                        MainApplication.recordException(e);
                                    }

                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    try{
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setDataAndType(FileProvider.getUriForFile(context,
                                            context
                                                    .getApplicationContext().getPackageName() + ".provider",file), mimeType);
                                    } catch (IllegalArgumentException e) {
                                        Toast.makeText(context, R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                                        MainApplication.recordException(e);
                                    }
                                } else {
                                    intent.setDataAndType(Uri.fromFile(file), mimeType);
                                }
                                Logger.i("mimeType : " + mimeType);
                            // Passes the temporary path to the receiving activity alongside the
                            // data Uri.
                            intent.putExtra("INTENT_HIDE_FILE_PLAY", tempfile);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            // launch the player from the hosting activity
                            if (context instanceof HideVideoActivity) {
                                ((HideVideoActivity) context).preparePlayback();
                                // Request code 125 lets HideVideoActivity recognise the player's
                                // result; preparePlayback runs first, before control leaves the
                                // activity.
                                try {
                                    ((HideVideoActivity) context).startActivityForResult(intent, 125);
                                } catch (Exception e) {
                                    // retry with the generic video mime type
                                    try {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.setDataAndType(FileProvider.getUriForFile(context,
                                                   context
                                                            .getApplicationContext().getPackageName() + ".provider",file), "video/*");
                                        } else {
                                            intent.setDataAndType(Uri.fromFile(file), "video/*");
                                        }
                                        ((HideVideoActivity) context).startActivityForResult(intent, 125);
                                    } catch (Exception ex) {
                                        MainApplication.recordException(ex);
                                        Toast.makeText(context, R.string.please_install_media_player, Toast.LENGTH_LONG).show();
                                        // When no player accepts the intent, the temporary copy is
                                        // handed to restoreHideFile so the video is not left in
                                        // its playable form.
                                        HideFileOps.restoreHideFile(tempfile, context);
                                    }
                                }
                                ((HideVideoActivity) context).playingFilePath = tempfile;
                            }
                        } else {
                            // Shown when the parent folder is accessible but the file itself no
                            // longer exists.
                            Toast.makeText(context, R.string.file_processed, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

        @Override
        public boolean onLongClick(View view) {
                // A long click only refreshes the title, so it relies on the controller having an
                // action mode by the time this runs.
                updateSelectionCount();
            return true;
        }

    };




    /**
     * Registers the action-mode callback with the controller, resolves the theme's selectable
     * background, and caches the external volumes once; volumes mounted later are not seen by this
     * adapter.
     */
    public RecyclerViewHideVideoAdapter(List files, Context context) {
        this.context = context;
        selectionTracker = new SelectionController(context, R.id.tag_position);
        selectionTracker.setActionModeCallback(actionModeCallback);
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground,
                typedValue, true);
        backgroundResId = typedValue.resourceId;
        externalVolumes = new ArrayList();

        for (StorageVolumes.VolumeInfo volume : StorageVolumes.getVolumes(context.getApplicationContext())) {
            if (!volume.internal){
                externalVolumes.add(volume);
            }
        }
        this.files = files;
    }

    /**
     * Returns the index from getSdCardIndex for the first external volume whose path appears
     * anywhere in the file path, or -1 if none matches; for example, a volume at
     * "/storage/ABCD-1234" matches "/storage/ABCD-1234/Movies/a.mp4".
     */
    private int findVolumeIndex(String path) {
        for (StorageVolumes.VolumeInfo volume : ((List<StorageVolumes.VolumeInfo>) externalVolumes)) {
            if (path.contains(volume.path))
                return volume.getSdCardIndex();
        }
        return -1;
    }

    @Override
    public HideFile getItem(int position) {
        return (HideFile) files.get(position);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        BaseViewHolder vh = (BaseViewHolder) holder;
        bindHolder(vh, position);
    }

    /**
     * Swaps in the new list and rebinds every row; selected positions held by the controller are
     * not cleared here, so they then index into the new list.
     */
    public void updateFiles(List l) {
        this.files = l;
        notifyDataSetChanged();
    }

    public void setItemListener(ActionListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Builds a title such as "3/10 selected" from the selected count and the list size.
     */
    public void updateSelectionCount() {
        selectionTracker.getActionMode().setTitle(
                selectionTracker.getSelectedPositions().size() + "/" + files.size()
                        + " selected");
    }

    /**
     * Safe to call with no action mode open; it does nothing in that case.
     */
    public void finishActionMode() {
        if (this.selectionTracker.getActionMode() != null)
            this.selectionTracker.getActionMode().finish();
    }

    /**
     * Collects the record ids as strings in the order the controller returns the selected
     * positions.
     */
    public List getSelectedIds() {
        List childIds = new ArrayList();
        for (Integer pos : selectionTracker.getSelectedPositions()) {
            childIds.add(((HideFile)files.get(pos)).getId().toString());
        }
        return childIds;
    }

    /**
     * Same walk over the selected positions as getSelectedIds, but it returns the stored file
     * paths.
     */
    public List getSelectedPaths() {
        List childPaths = new ArrayList();
        for (Integer pos : selectionTracker.getSelectedPositions()) {
            childPaths.add(((HideFile)files.get(pos)).getFilePath());
        }
        return childPaths;
    }


    public void bindHolder(BaseViewHolder holder, int position) {
        // Get the item view.
        final ViewHolder expandableLayoutListItem =
                (ViewHolder) holder.getItemView();
        // Captures the view's tag before this bind rewrites the position tag, so holderTags
        // reflects the view as it was handed in.
        holderTags.put(position, expandableLayoutListItem.getTag(R.id.tag_position_with_ad));
        // The check icon is set on every bind because views are recycled and could otherwise show
        // another row's state.
        if (selectionTracker.isSelected(position))
            expandableLayoutListItem.checkIcon.setVisibility(View.VISIBLE);
        else
            expandableLayoutListItem.checkIcon.setVisibility(View.GONE);

        // Set movie title
        HideFile hideFile = (HideFile) files.get(position);
        expandableLayoutListItem.title.setText(hideFile.getTitle());
        expandableLayoutListItem.size.setText(Formatter.formatFileSize(context, hideFile.getSize()));
        // Fields missing from the record are set to empty text so that a recycled view does not
        // keep the previous row's duration or resolution.
        if (hideFile.getDuration() != null)
            expandableLayoutListItem.duration.setText(MediaUtils.formatDuration(hideFile.getDuration()));
        else{
            expandableLayoutListItem.duration.setText("");
        }
        if (hideFile.getWidth() != null && hideFile.getHeight() != null)
            expandableLayoutListItem.resolution.setText(hideFile.getWidth() + "x" + hideFile.getHeight());
        else{
            expandableLayoutListItem.resolution.setText("");
        }

        if (MediaUtils.isHfFile(hideFile.getFilePath())) {
            MediaUtils.loadThumbnail(context, hideFile.getFilePath(), expandableLayoutListItem.thumbnail);
        } else if (MediaUtils.isVideoFile(hideFile.getFilePath()))
            MediaUtils.loadThumbnail(context, hideFile.getFilePath(), expandableLayoutListItem.thumbnail);
        else
            MediaUtils.isImageFile(hideFile.getFilePath());

        Integer index = findVolumeIndex(hideFile.getFilePath());
        // Index -1 hides both badges, index 0 shows only the SD card icon, and a higher index also
        // shows its number; for example, 2 shows the icon with "2".
        if (index >= 0) {
            expandableLayoutListItem.sdCardIcon.setVisibility(View.VISIBLE);
            if (index > 0) {
                expandableLayoutListItem.sdCardNumber.setVisibility(View.VISIBLE);
                expandableLayoutListItem.sdCardNumber.setText(index.toString());
            } else
                expandableLayoutListItem.sdCardNumber.setVisibility(View.GONE);
        } else {
            expandableLayoutListItem.sdCardIcon.setVisibility(View.GONE);
            expandableLayoutListItem.sdCardNumber.setVisibility(View.GONE);
        }


        // Written last, and it is the value the click handler reads back to find the record.
        expandableLayoutListItem.setTag(R.id.tag_position, position);
    }

    /**
     * Each new holder gets the controller's listeners; setListener is called again for every
     * holder with the same listener object.
     */
    @Override
    public ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(context);
        selectionTracker.bindListeners(holder);
        selectionTracker.setListener(this.selectionListener);
        return holder;
    }

    /**
     * Has no methods; setCallback stores an instance that this adapter never calls.
     */
    public interface SelectionCallback {

    }

    /**
     * An item view that inflates its layout into itself and looks up its child views once, so
     * binding only sets values.
     */
    protected class ViewHolder extends FrameLayout {
        public ImageView checkIcon;
        public TextView title;
        public ImageView thumbnail;
        public TextView size;
        public TextView resolution;
        public TextView duration;
        public ImageView sdCardIcon;
        public TextView sdCardNumber;

        public ViewHolder(Context context) {
            super(context);

            View.inflate(context, R.layout.view_hide_video_item_recycler, this);

            this.thumbnail = (ImageView) findViewById(R.id.image);
            this.title = (TextView) findViewById(R.id.text);
            this.sdCardIcon = (ImageView) findViewById(R.id.sd_card);
            this.sdCardNumber = (TextView) findViewById(R.id.number_sdcard);
            this.duration = (TextView) findViewById(R.id.duration);
            this.size = (TextView) findViewById(R.id.text_size);
            this.resolution = (TextView) findViewById(R.id.text_resolution);
            this.checkIcon = (ImageView) findViewById(R.id.image_check);


        }
    }

    private class SelectionActionModeCallback implements ActionMode.Callback {

        public MenuItem selectAllItem;
        public MenuItem deselectAllItem;

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the action mode by any route, including the delete path's mode.finish(),
            // tells the controller to end selection.
            selectionTracker.finishSelection();
        }


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Starts with Select all shown and Deselect all hidden; the two swap as those items
            // are used. setShowAsAction(0) keeps delete and both select items in the overflow
            // menu.
            mode.getMenuInflater().inflate(R.menu.list_select_hide_file_menu, menu);
            selectAllItem = menu.findItem(R.id.select_all);
            selectAllItem.setVisible(true);
            deselectAllItem = menu.findItem(R.id.deselect_all);
            deselectAllItem.setVisible(false);
            MenuItem deleteItem = menu.findItem(R.id.delete);
            deleteItem.setShowAsAction(0);
            selectAllItem.setShowAsAction(0);
            deselectAllItem.setShowAsAction(0);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false signals that the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Opens a chooser dialog wired to the activity's unhideCallback with tag "init";
                // the action mode stays open while it is shown.
                case R.id.unhide:
                    if (context instanceof HideVideoActivity){
                        DialogFactory.Builder builder = new DialogFactory.Builder((HideVideoActivity) context, ((HideVideoActivity) context).unhideCallback)
                                .cancelable(true).chooseButton(R.string.choose).cancelButton(android.R.string.cancel).tag("init");
                        builder.show();
                    }

                    return true;
                // Nothing is deleted until the user confirms; the selected positions are read only
                // when OK is pressed.
                case R.id.delete:
                    new MaterialDialog.Builder(context)
                            .title(R.string.delete)
                            .content(R.string.message_question_sure)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    for (Integer pos: selectionTracker.getSelectedPositions()) {
                                            // Each file is deleted only if its folder passes the
                                            // access check, and its database row is removed only
                                            // when the file deletion succeeds, so a failed
                                            // deletion keeps both.
                                            if (((HideVideoActivity)context).getStorageAccessHelper().checkAccess(new File(((HideFile)files.get(pos)).getFilePath()).getParentFile(), context) == 1) {
                                                if (HideFileOps.deleteFile(((HideFile)files.get(pos)).getFilePath(), context)) {
                                                    Logger.i("delete video: " + ((HideFile) files.get(pos)).getFilePath());
                                                    HideFileDbUtils.deleteById(context, ((HideFile)files.get(pos)).getId());
                                                }
                                            }
                                    }
                                    // Ends selection mode and then asks the activity to reload,
                                    // which refreshes the list after the deletions.
                                    mode.finish();
                                    if (context instanceof HideVideoActivity)
                                        ((HideVideoActivity)context).reloadFiles();
                                }
                            })
                            .show();
                    return true;
                // Clears the selection first so that toggling each index leaves every row
                // selected; with 5 files, indexes 0 to 4 are each toggled on once.
                case R.id.select_all:
                    selectionTracker.clearSelections();
                    for (int i = 0; i < files.size(); i++) {
                        selectionTracker.toggleSelection(i);
                    }
                    updateSelectionCount();
                    selectAllItem.setVisible(false);
                    deselectAllItem.setVisible(true);
                    return true;
                case R.id.deselect_all:
                    // Toggles each currently selected position, which turns it off and leaves the
                    // count at 0.
                    for(Integer pos : selectionTracker.getSelectedPositions()){
                        selectionTracker.toggleSelection(pos);
                    }
                    updateSelectionCount();
                    selectAllItem.setVisible(true);
                    deselectAllItem.setVisible(false);
                    return true;
                default:
                    // Menu ids not handled here are reported as unhandled.
                    return false;
            }
        }


    }
}
