/*
 * Lists hidden document records in a RecyclerView and lets the user open, select, delete or unhide
 * them. Selection state and the action mode belong to a SelectionController, which is built in the
 * constructor with actionModeCallback and is told about every row created in onCreateItemView.
 * bindItem fills each row and records its tags, which the controller listener then reads. The
 * delete, unhide and open paths treat the context as a HideDocumentActivity and rely on its folder
 * access check. The items list is shared by all of these and is indexed by the positions the
 * controller reports, so setItems changes what those positions point at.
 */
package com.jalrito.lock.hide.file.ui.view;

import app.hidefile.FileScanner;
import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;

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

import app.media.MediaUtils;
import app.media.StorageVolumes;
import app.media.UriUtils;

import app.selection.SelectionController;

import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.ui.HideDocumentActivity;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dialog.DialogFactory;

import adapter.ActionListener;
import adapter.BaseAdapter;
import adapter.BaseViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RecyclerViewHideDocumentAdapter extends BaseAdapter
        implements View.OnClickListener {

    /**
     * Row inflation uses this context, and the delete, unhide and open paths cast it to
     * HideDocumentActivity.
     */
    private final Context context;
    /**
     * The list passed to the constructor or to setItems is assigned, not copied, and the selection
     * controller's positions index into it.
     */
    private List<HideFile> items;
    private final List externalVolumes;
    /**
     * Owns the selected positions and the current ActionMode, and getActionMode() returns null
     * when no action mode is running.
     */
    private final SelectionController selectionManager;
    /**
     * Reused as the output argument of resolveAttribute in the constructor.
     */
    private final TypedValue themeValue = new TypedValue();
    /**
     * Maps each adapter position to the tag_position_with_ad value of the row last bound there. An
     * entry is overwritten on rebind and never removed, and onItemSelectionChanged reads it.
     */
    HashMap positionTags = new HashMap();
    /**
     * Holds the resource id that selectableItemBackground resolves to in the current theme.
     */
    private final int backgroundResId;
    private ActionListener actionListener;
    /**
     * Set only through setSelectionCallback.
     */
    private SelectionCallback selectionListener;
    /**
     * Menu handler for the selection action mode, which SelectionController runs after it receives
     * this callback in the constructor.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        public MenuItem deselectAllItem;
        public MenuItem selectAllItem;

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Tells the selection controller that the action mode has ended.
            selectionManager.onActionModeDestroyed();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.list_select_hide_file_menu, menu);
            selectAllItem = menu.findItem(R.id.select_all);
            // The menu opens with select-all shown and deselect-all hidden, and
            // onActionItemClicked swaps the two.
            selectAllItem.setVisible(true);
            deselectAllItem = menu.findItem(R.id.deselect_all);
            deselectAllItem.setVisible(false);
            // A value of 0 is MenuItem.SHOW_AS_ACTION_NEVER, so delete, select-all and
            // deselect-all go into the overflow menu.
            menu.findItem(R.id.delete).setShowAsAction(0);
            selectAllItem.setShowAsAction(0);
            deselectAllItem.setShowAsAction(0);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem item) {
            // Handled items return true, and any other id falls through to false.
            switch (item.getItemId()) {
                case R.id.delete:
                    // Nothing is deleted until the user confirms. The selected positions are read
                    // when OK is pressed, not when the menu item is tapped.
                    new MaterialDialog.Builder(context)
                            .title(R.string.delete)
                            .content(R.string.message_question_sure)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    ArrayList<Integer> selectedPositions = selectionManager.getSelectedPositions();
                                    for (Integer position : selectedPositions) {
                                        // A file is deleted only when checkAccess on its parent
                                        // directory returns 1. Any selected file that fails this
                                        // check is skipped with no message.
                                        if (((HideDocumentActivity) context).getFolderAccess().checkAccess(new File(items.get(position).getFilePath()).getParentFile(), context) == 1) {
                                            // The database row is removed only after deleting the
                                            // file succeeds, so a failed delete leaves the record
                                            // listed.
                                            if (HideFileOps.deleteFile(items.get(position).getFilePath(), context)) {
                                                Log.v(toString(), "delete document: " + items.get(position).getFilePath());
                                                HideFileDbUtils.deleteById(context, items.get(position).getId());
                                            }
                                        }
                                    }
                                    // The action mode is closed before refreshView is called on
                                    // the activity.
                                    actionMode.finish();
                                    if (context instanceof HideDocumentActivity) {
                                        ((HideDocumentActivity) context).refreshView();
                                    }
                                }
                            })
                            .show();
                    return true;

                case R.id.select_all:
                    // toggleSelection flips a position's state, so the selection is cleared first.
                    // For example, with four items where only position 1 is selected, toggling
                    // without clearing would leave 0, 2 and 3 selected and 1 unselected.
                    selectionManager.clearSelections();

                    for (int i = 0; i < items.size(); i++) {
                        selectionManager.toggleSelection(i);
                    }

                    updateSelectionTitle();
                    selectAllItem.setVisible(false);
                    deselectAllItem.setVisible(true);

                    return true;

                case R.id.deselect_all:
                    // Each currently selected position is toggled once, which turns it off.
                    ArrayList<Integer> selectedPositions = selectionManager.getSelectedPositions();
                    for (Integer position : selectedPositions) {
                        selectionManager.toggleSelection(position);
                    }

                    updateSelectionTitle();
                    selectAllItem.setVisible(true);
                    deselectAllItem.setVisible(false);

                    return true;

                case R.id.unhide:
                    if (context instanceof HideDocumentActivity) {
                        // Only shows the chooser dialog tagged "init", built with the activity's
                        // folder access. If the context is not a HideDocumentActivity, the click
                        // is still consumed and nothing happens.
                        new DialogFactory.Builder((HideDocumentActivity) context, ((HideDocumentActivity) context).getFolderAccess()).cancelable(true).chooseButton(R.string.choose).cancelButton(android.R.string.cancel)
                                .tag("init").show();
                    }
                    return true;


                default:
                    return false;
            }
        }


    };

    /**
     * The caller's list is kept as the live data source, and volume detection runs once here.
     */
    public RecyclerViewHideDocumentAdapter(final List items, Context context) {
        this.context = context;

        // The controller identifies rows by the R.id.tag_position tag that bindItem sets on each
        // row.
        selectionManager = new SelectionController(context, R.id.tag_position);
        selectionManager.setActionModeCallback(actionModeCallback);

        // With resolveRefs true, themeValue.resourceId ends up as the final resource behind
        // selectableItemBackground.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground,
                themeValue, true);
        backgroundResId = themeValue.resourceId;
        // Only volumes whose internal flag is false are kept. sdCardIndexOf matches files against
        // these only.
        externalVolumes = new ArrayList<StorageVolumes.VolumeInfo>();
        Iterator volumeList = StorageVolumes.getVolumes(context
                .getApplicationContext()).iterator();
        StorageVolumes.VolumeInfo volumeItem;

        while (volumeList.hasNext()) {
            volumeItem = (StorageVolumes.VolumeInfo) volumeList.next();
            if (!volumeItem.internal) { // try to exclude all non-external
                // storage
                externalVolumes.add(volumeItem);
            }
        }

        this.items = items;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Does nothing when no action mode is active.
     */
    public void finishActionMode() {
        if (selectionManager.getActionMode() != null) {
            selectionManager.getActionMode().finish();
        }
    }

    /**
     * Returns the ids of the selected items as strings, in the order the controller reports
     * positions.
     */
    public List getSelectedIds() {
        List selectedIds = new ArrayList();

        ArrayList<Integer> selectedPositions = selectionManager.getSelectedPositions();
        for (Integer position : selectedPositions) {
            selectedIds.add(items.get(position).getId().toString());
        }

        return selectedIds;
    }

    /**
     * Returns the stored file paths of the selected items, in the controller's position order.
     */
    public List getSelectedPaths() {
        List selectedPaths = new ArrayList();


        ArrayList<Integer> selectedPositions = selectionManager.getSelectedPositions();
        for (Integer position : selectedPositions) {
            selectedPaths.add(items.get(position).getFilePath());
        }

        return selectedPaths;
    }

    @Override
    public HideFile getItem(int i) {
        return items.get(i);
    }

    /**
     * Rows are recycled, so each visibility here is set in both branches to clear state left by an
     * earlier binding.
     */
    public void bindItem(BaseViewHolder viewHolder,
                         int position) {
        ViewHolder holder = (ViewHolder) viewHolder.getContentView();

        // Saves the row's ad-position tag under this adapter position, for onItemSelectionChanged
        // to use later.
        positionTags.put(position, holder.getTag(R.id.tag_position_with_ad));
        if (selectionManager.isSelected(position)) {

            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }

        HideFile file = items.get(position);
        holder.titleView.setText(file.getTitle());
        // Converts the byte count into a short, locale-formatted size string.
        holder.sizeView.setText(Formatter.formatFileSize(context, file.getSize()));
        // The type icon is replaced only when MediaUtils.isHfFile accepts the path. It is looked
        // up from the file type of the title.
        if (MediaUtils.isHfFile(file.getFilePath())) {
            int imageIcon = FileScanner.getFileIconRes(FileScanner.getFileType(file.getTitle()));
            holder.iconView.setImageResource(imageIcon);
        }

        // A result of -1 hides the card badge, 0 shows the card icon without a number, and a value
        // above 0 also shows the number. For example, 2 displays "2".
        Integer sdCardIndex = sdCardIndexOf(file.getFilePath());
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

        // The click handler reads this tag to find the item, and the selection controller is keyed
        // on it too.
        holder.setTag(R.id.tag_position, position);

    }

    @Override
    public ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        ViewHolder holder;
        holder = new ViewHolder(context);
        // Every new row is registered with the controller, and the same listener object is set
        // again each time.
        selectionManager.attachView(holder);
        selectionManager.setListener(selectionCallback);

        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((BaseViewHolder) viewHolder, position);
    }

    /**
     * Replaces the backing list and redraws every row. Selected positions are not cleared here.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Returns the card index of the first external volume whose path appears anywhere in the given
     * path (a substring match, not a prefix match). It returns -1 when none match or when no
     * external volumes were found.
     */
    private int sdCardIndexOf(String path) {
        Iterator itr = externalVolumes.iterator();

        while (itr.hasNext()) {
            StorageVolumes.VolumeInfo volInfo = (StorageVolumes.VolumeInfo) itr
                    .next();

            if (path.contains(volInfo.path)) {
                return volInfo.getSdCardIndex();
            }
        }

        return -1;
    }

    public void setSelectionCallback(SelectionCallback selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Sets the title from selected and total counts, for example 3 of 10 gives "3/10 selected". An
     * action mode must be active, because its result is used without a null check.
     */
    public void updateSelectionTitle() {
        int size = selectionManager.getSelectedPositions().size();
        int allItemSize = items.size();
        selectionManager.getActionMode().setTitle(size + "/" + allItemSize + " selected"
        );
    }


    /**
     * The row view itself, which bindItem gets back through BaseViewHolder.getContentView(). Its
     * child views are looked up once after the layout is inflated.
     */
    protected class ViewHolder extends FrameLayout {

        public ImageView iconView;
        public TextView titleView;
        public ImageView sdCardIcon;
        public TextView sdCardNumber;
        public ImageView checkView;
        public TextView sizeView;
        public TextView resolutionView;

        public ViewHolder(final Context context) {
            super(context);
            View.inflate(context, R.layout.view_file_item_recycler, this);

            iconView = (ImageView) findViewById(R.id.image);
            titleView = (TextView) findViewById(R.id.text);
            sdCardIcon = (ImageView) findViewById(R.id.sd_card);
            sdCardNumber = (TextView) findViewById(R.id.number_sdcard);
            sizeView = (TextView) findViewById(R.id.text2);
            resolutionView = (TextView) findViewById(R.id.text_resolution);
            checkView = (ImageView) findViewById(R.id.image_check);
        }
    }

    /**
     * Declares no methods, and setSelectionCallback only stores an instance of it.
     */
    public interface SelectionCallback {
    }
    /**
     * Receives selection and click events from SelectionController for every row registered in
     * onCreateItemView.
     */
    private SelectionController.ControllerListener selectionCallback = new SelectionController.ControllerListener() {

        @Override
        public void onItemSelectionChanged(int position) {
            // Forwards the stored tag for this position to the action listener, but only if the
            // position has been bound.
            if( positionTags.get(position) != null)
                actionListener.onItemAction((Integer) positionTags.get(position));
        }

        @Override
        public void onItemClicked(View v, boolean selectionEnabled) {
            // During selection a click only refreshes the count in the title.
            if (selectionEnabled) {
                updateSelectionTitle();
            } else {

                if (selectionManager.getActionMode() == null) { // plain click outside selection mode opens the file

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The item position comes from the tag set in bindItem.
                    int position = (Integer) v.getTag(R.id.tag_position);
                    File file = new File(items.get(position).getFilePath());

                    // The file is opened only when it has a parent directory and checkAccess on
                    // that directory returns 1. Otherwise the click does nothing.
                    if (file.getParentFile() != null && ((HideDocumentActivity) context).getFolderAccess().checkAccess(file.getParentFile(), context.getApplicationContext()) == 1) {

                        // A record whose hidden file is gone only shows a toast.
                        if (!file.exists()) {
                            Toast.makeText(context, R.string.file_processed, Toast.LENGTH_LONG).show();
                        } else {

                            // prepareFileForPlay returns the path to open. Every failure below
                            // passes this same path to restoreHideFile, so the file is hidden
                            // again.
                            String path = HideFileOps.prepareFileForPlay(items.get(position).getFilePath(), context);
                            file = new File(path);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));

                            if (mimeType == null) {
                                mimeType = "application/*";
                            }

                            // On R and above, a file that cannot be accessed directly gets a
                            // content URI from UriUtils, and the rest use FileProvider. N through
                            // Q use FileProvider, and older releases use a plain file URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                if (!UriUtils.canAccessDirectly(file)) {
                                    try {
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        intent.setDataAndType(UriUtils.getContentUri(context, file), mimeType);

                                    } catch (IllegalArgumentException e) {
                                        // If the URI cannot be built, the failure is recorded, the
                                        // prepared file is hidden again, and no activity is
                                        // launched.
                                        Toast.makeText(context, R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                                        MainApplication.recordException(e);
                                        HideFileOps.restoreHideFile(path, context);
                                        return;
                                    }
                                } else {
                                    try {
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // The authority is the package name plus ".provider".
                                        // FileProvider throws IllegalArgumentException for a file
                                        // outside its configured paths, which the catch below
                                        // handles.
                                        intent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file), mimeType);

                                    } catch (IllegalArgumentException e) {
                                        Toast.makeText(context, R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                                        MainApplication.recordException(e);
                                        HideFileOps.restoreHideFile(path, context);
                                        return;
                                    }

                                }
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                try {
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file), mimeType);

                                } catch (IllegalArgumentException e) {
                                    Toast.makeText(context, R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                                    MainApplication.recordException(e);
                                    HideFileOps.restoreHideFile(path, context);
                                    return;
                                }
                            } else {
                                intent.setDataAndType(Uri.fromFile(file), mimeType);

                            }
                            Log.v(this.toString(), "mimeType : " + mimeType);
                            // The prepared path travels with the intent under this extra key.
                            intent.putExtra("INTENT_HIDE_FILE_PLAY", path);
                            // Keeps the viewer launched for the file out of the recent tasks list.
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            // Request code 125. The prepared path is stored on the activity
                            // alongside the launch. With no app for the file, it is hidden again.
                            if (context instanceof HideDocumentActivity) {
                                try {
                                    ((HideDocumentActivity) context).startActivityForResult(intent, 125);
                                    ((HideDocumentActivity) context).pendingPlayPath = path;
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(context, R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                                    HideFileOps.restoreHideFile(path, context);
                                }
                            }
                        }

                    }
                }

            }

        }

        @Override
        public boolean onLongClick(View v) {
            // A long click updates the selection title and consumes the event by returning true.
            updateSelectionTitle();
            return true;
        }
    };
}
