/*
 * Lists hidden audio entries, binds each one to an item view, and plays a tapped entry by
 * preparing its file and launching a view intent. A SelectionController is registered on every
 * created view and sends taps and long presses to itemListener. While an action mode is open, taps
 * only refresh the selection title. The action-mode menu deletes, selects all, deselects all or
 * opens the unhide dialog. Selected positions are resolved against the current files list, and
 * adTags forwards selection changes, keyed by position, to selectionHelper.
 */
package com.jalrito.lock.hide.file.ui.view;

import app.hidefile.FileScanner;
import app.hidefile.HideFileDbUtils;
import app.hidefile.HideFileOps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;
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

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.ui.HideAudioActivity;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import app.selection.SelectionController;

import app.media.MediaUtils;
import app.media.StorageVolumes;
import app.media.UriUtils;

import dialog.DialogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import adapter.ActionListener;
import adapter.BaseAdapter;
import adapter.BaseViewHolder;

public class RecyclerViewHideAudioAdapter extends BaseAdapter implements View.OnClickListener {
    private final int selectableBackground;
    /**
     * Non-internal storage volumes, collected once in the constructor and used by sdCardIndexOf to
     * badge items stored on removable storage.
     */
    private final List externalVolumes;
    /**
     * Maps an adapter position to the value found under tag_position_with_ad on the view last
     * bound at that position; written in bindItem and read when a selection changes.
     */
    HashMap adTags;
    private final Context context;
    /**
     * Scratch holder reused only to resolve the theme's selectable background in the constructor.
     */
    private final TypedValue typedValue = new TypedValue();
    private Callback callback;
    private ActionListener selectionHelper;
    /**
     * Raw list of HideFile entries, cast at every access; selection indices and view position tags
     * all index into it.
     */
    private List files;
    /**
     * Receives tap, long-press and selection-change events from the SelectionController for every
     * registered item view.
     */
    private SelectionController.ControllerListener itemListener = new SelectionController.ControllerListener() {
        @Override
        public void onItemSelectionChanged(int idPosition) {

            // Only positions that have been bound have an entry, and only a non-null value is
            // forwarded; selectionHelper must already have been set through setSelectionHelper.
            if (adTags.get(idPosition) != null) {
                selectionHelper.onItemChanged((Integer) adTags.get(idPosition));
            }

        }

        @Override
        public void onItemClicked(View v, boolean selectionEnabled) {
            // In selection mode a tap does not play anything; it just refreshes the "n/m selected"
            // title.
            if (selectionEnabled) {
                updateSelectionTitle();
            } else {
                // Playback is attempted only when no action mode is open.
                if (selector.getActionMode() == null) {
                    // The adapter position of the tapped item is kept as a view tag
                    int position = (int) v.getTag(R.id.tag_position);
                    File file = new File(((HideFile) files.get(position)).getFilePath());
                    // A path with no parent directory is ignored without feedback.
                    if (file.getParentFile() != null) {
                        // Only a permission result of 1 continues; any other value ends the tap
                        // here.
                        int access = ((HideAudioActivity) context).getPermissionHelper().checkPermission(file.getParentFile(), context.getApplicationContext());

                        if (access == 1) {
                            if (file.exists()) {
                                // From here on the prepared path replaces the stored one: it
                                // supplies the URI, the extension, the intent extra, the
                                // activity's playingFilePath and the path restored on failure.
                                String fileSrc = HideFileOps.prepareFileForPlay(((HideFile) files.get(position)).getFilePath(), context);
                                file = new File(fileSrc);
                                String ext = MimeTypeMap.getFileExtensionFromUrl(fileSrc);
                                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                                try {
                                    if (mimeType == null)
                                        mimeType = "audio/*";
                                    Intent intent = new Intent(Intent.ACTION_VIEW);

                                    // On Android R and later, a file that cannot be read directly
                                    // is shared as a content URI from UriUtils with a read grant.
                                    // From N onward it goes through FileProvider, whose authority
                                    // is the package name followed by ".provider". Older versions
                                    // use a plain file URI.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !UriUtils.canAccessDirectly(file)) {
                                        try {
                                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.setDataAndType(UriUtils.getContentUri(context, file), mimeType);
                                        } catch (IllegalArgumentException illegalArgumentException) {
                                            Toast.makeText(context, R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                                            MainApplication.recordException(illegalArgumentException);
                                            // Rethrowing after the toast sends control to the
                                            // outer catch, so the plain file URI retry still runs.
                                            throw illegalArgumentException;
                                        }
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        try {
                                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.setDataAndType(
                                                    FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file),
                                                    mimeType);
                                        } catch (IllegalArgumentException illegalArgumentException) {
                                            Toast.makeText(context, R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                                            MainApplication.recordException(illegalArgumentException);
                                            // Same as above: the FileProvider failure is reported,
                                            // then retried through the outer catch.
                                            throw illegalArgumentException;
                                        }
                                    } else {
                                        intent.setDataAndType(Uri.fromFile(file), mimeType);
                                    }

                                    Log.v(toString(), "mimeType : " + mimeType);
                                    // The prepared path travels as an extra, and the launched
                                    // activity is kept out of the recents screen.
                                    intent.putExtra("INTENT_HIDE_FILE_PLAY", fileSrc);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    // The intent is started only when the context is the audio
                                    // activity, with request code 125, and the prepared path is
                                    // then stored on that activity.
                                    if (context instanceof HideAudioActivity) {
                                        ((HideAudioActivity) context).startActivityForResult(intent, 125);
                                        ((HideAudioActivity) context).playingFilePath = fileSrc;
                                    }
                                } catch (Exception e) {
                                    // Any failure above, including no app able to handle the
                                    // intent, is retried once with a plain file URI and the
                                    // generic audio type. If that also fails, the user is asked to
                                    // install a player and the file is hidden again.
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.fromFile(file), "audio/*");
                                        Log.v(toString(), "mimeType : " + "audio/*");
                                        intent.putExtra("INTENT_HIDE_FILE_PLAY", fileSrc);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        if (context instanceof HideAudioActivity) {
                                            ((HideAudioActivity) context).startActivityForResult(intent, 125);
                                            ((HideAudioActivity) context).playingFilePath = fileSrc;
                                        }
                                    } catch (Exception e1) {
                                        Toast.makeText(context, R.string.please_install_media_player, Toast.LENGTH_LONG).show();
                                        HideFileOps.restoreHideFile(fileSrc, context);
                                    }
                                }
                            } else {
                                // A stored entry whose file no longer exists on disk only shows a
                                // toast.
                                Toast.makeText(context, R.string.file_processed, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press; the title update needs the controller to
            // have an action mode open at this point.
            updateSelectionTitle();
            return true;
        }
    };
    private final SelectionController selector;
    /**
     * Menu handling for the selection action mode; selectAllItem and deselectAllItem are kept so
     * their visibility can be swapped as the selection changes.
     */
    private androidx.appcompat.view.ActionMode.Callback actionModeCallback = new androidx.appcompat.view.ActionMode.Callback() {
        public MenuItem selectAllItem;
        public MenuItem deselectAllItem;

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // Select all starts visible and deselect all hidden; delete and both selection items
            // always sit in the overflow menu.
            mode.getMenuInflater().inflate(R.menu.list_select_hide_file_menu, menu);
            selectAllItem = menu.findItem(R.id.select_all);
            selectAllItem.setVisible(true);

            deselectAllItem = menu.findItem(R.id.deselect_all);
            deselectAllItem.setVisible(false);

            menu.findItem(R.id.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            selectAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            deselectAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // Returning false means nothing is redrawn on prepare; the visibility swaps are
            // applied directly in onActionItemClicked.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final androidx.appcompat.view.ActionMode mode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.delete:
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                    builder.title(R.string.delete).content(R.string.message_question_sure).positiveText(android.R.string.ok).negativeText(android.R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Each selected entry is deleted only if its folder passes the
                                    // permission check and the file delete succeeds, and only then
                                    // is its database row removed by id; entries that fail are
                                    // skipped without a message.
                                    ArrayList<Integer> selectedIds = selector.getSelectedItems();
                                    for (Integer index : selectedIds) {
                                        if (((HideAudioActivity) context).getPermissionHelper().checkPermission(new File(((HideFile) files.get(index)).getFilePath()).getParentFile(), context) == 1) {
                                            if (HideFileOps.deleteFile(((HideFile) files.get(index)).getFilePath(), context)) {
                                                Log.v(toString(), "delete audio: " + ((HideFile) files.get(index)).getFilePath());
                                                HideFileDbUtils.deleteById(context, ((HideFile) files.get(index)).getId());
                                            }
                                        }
                                    }
                                    // Finishing the mode before reloading lets onDestroyActionMode
                                    // clear the selection before the activity rebuilds the list.
                                    mode.finish();

                                    if (context instanceof HideAudioActivity) {
                                        ((HideAudioActivity)context).reloadFiles();
                                    }
                                }
                            })
                            .show();

                    return true;

                case R.id.select_all:
                    // Clearing first makes every toggle a select; for example, with 5 files and 2
                    // already selected, toggling without clearing would leave 3 selected, while
                    // clearing first gives 5/5.
                    selector.clearSelections();
                    for (int i = 0; i < files.size(); i++) {
                        selector.toggleSelection(i);
                    }
                    updateSelectionTitle();

                    selectAllItem.setVisible(false);
                    deselectAllItem.setVisible(true);

                    return true;

                case R.id.deselect_all:
                    // Toggling each currently selected index turns it off, which empties the
                    // selection.
                    ArrayList<Integer> selectedIds = selector.getSelectedItems();
                    for (Integer index : selectedIds) {
                        selector.toggleSelection(index);
                    }
                    updateSelectionTitle();

                    selectAllItem.setVisible(true);
                    deselectAllItem.setVisible(false);

                    return true;
                case R.id.unhide:
                    if (context instanceof HideAudioActivity) {
                        // Only the unhide dialog is shown here; the action mode stays open and the
                        // selection is left for the activity to read.
                        new DialogFactory.Builder((HideAudioActivity) context, ((HideAudioActivity) context).getPermissionHelper())
                                .cancelable(Boolean.TRUE)
                                .chooseButton(R.string.choose)
                                .cancelButton(android.R.string.cancel)
                                .tag("init").show();
                    }
                    return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            // Lets the controller reset its selection state when the mode closes by any route,
            // including the back button or mode.finish().
            selector.onActionModeDestroyed();
        }
    };

    /**
     * The list is held by reference, not copied; theme lookup and volume scanning happen once
     * here.
     */
    public RecyclerViewHideAudioAdapter(List files, Context context) {
        adTags = new HashMap();

        this.context = context;
        this.selector = new SelectionController(context, R.id.tag_position);
        selector.setActionModeCallback(actionModeCallback);
        // Resolves the theme's selectable item background to a resource id.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
        selectableBackground = typedValue.resourceId;

        this.externalVolumes = new ArrayList();
        // Internal volumes are dropped, so only removable or secondary storage can produce a
        // badge.
        for (StorageVolumes.VolumeInfo volume : (List<StorageVolumes.VolumeInfo>) StorageVolumes.getVolumes(context.getApplicationContext())) {
            if (!volume.internal) {
                externalVolumes.add(volume);
            }
        }
        this.files = files;
    }

    // Index of the non-internal volume that holds the path, or -1 if none does
    private int sdCardIndexOf(String path) {

        for (StorageVolumes.VolumeInfo info : (List<StorageVolumes.VolumeInfo>)externalVolumes) {
            // The match is a substring test, and the first volume in list order whose path appears
            // anywhere in the file path wins; for example, "/storage/XXXX-YYYY/Music/a.mp3"
            // matches a volume at "/storage/XXXX-YYYY".
            if (path.contains(info.path)) {
                return info.getSdCardIndex();
            }
        }
        return -1;
    }

    public void finishSelection() {
        if (selector.getActionMode() != null) {
            selector.getActionMode().finish();
        }
    }

    /**
     * Returns the database ids of the selected entries as strings, in the order the controller
     * reports the positions.
     */
    public List getSelectedIds() {
        List ids = new ArrayList();
        ArrayList<Integer> selectedIds = selector.getSelectedItems();
        for (Integer index : selectedIds) {
            ids.add(((HideFile) files.get(index)).getId().toString());
        }

        return ids;
    }

    /**
     * Returns the stored paths of the selected entries, in the same order as getSelectedIds.
     */
    public List getSelectedPaths() {
        List paths = new ArrayList();
        ArrayList<Integer> selectedIds = selector.getSelectedItems();
        for (Integer index : selectedIds) {
            paths.add(((HideFile) files.get(index)).getFilePath());
        }

        return paths;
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
    public void onClick(View v) {

    }

    /**
     * Fills a recycled or new item view for one position; the position tag set at the end is what
     * onItemClicked later reads.
     */
    public void bindItem(BaseViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder.getView();
        adTags.put(position, holder.getTag(R.id.tag_position_with_ad));

        if (selector.isSelected(position)) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.check.setVisibility(View.GONE);
        }

        HideFile file = (HideFile) files.get(position);
        holder.title.setText(file.getTitle());

        holder.size.setText(Formatter.formatFileSize(context, file.getSize()));

        // The icon is set only for paths MediaUtils reports as hidden-format files, with the type
        // derived from the title; for other paths the image view is left untouched here.
        if (MediaUtils.isHfFile(file.getFilePath())) {
            holder.image.setImageResource(FileScanner.getFileIconRes(FileScanner.getFileType(file.getTitle())));
        }

        // Index 0 shows the storage icon alone and any higher index also shows its number, so a
        // file on volume index 2 shows the icon with "2"; -1 hides both.
        Integer sdCard = sdCardIndexOf(file.getFilePath());
        if (sdCard >= 0) {
            holder.sdCardIcon.setVisibility(View.VISIBLE);
            if (sdCard > 0) {
                holder.sdCardNumber.setVisibility(View.VISIBLE);
                holder.sdCardNumber.setText(sdCard.toString());
            } else {
                holder.sdCardNumber.setVisibility(View.GONE);
            }
        } else {
            holder.sdCardIcon.setVisibility(View.GONE);
            holder.sdCardNumber.setVisibility(View.GONE);
        }

        // Set on every bind, because a recycled view would otherwise still carry the position it
        // was last bound to.
        holder.setTag(R.id.tag_position, position);
    }

    @Override
    public ViewHolder onCreateItemView(ViewGroup group, int viewType) {
        // Each new view is registered with the controller; the same itemListener is set again on
        // every creation.
        ViewHolder holder = new ViewHolder(context);

        selector.registerView(holder);
        selector.setControllerListener(itemListener);

        return holder;
    }

    /**
     * Replaces the list reference and redraws every row; the controller's selected positions are
     * not cleared here.
     */
    public void setFiles(List files) {
        this.files = files;
        notifyDataSetChanged();
    }

    public void setSelectionHelper(ActionListener selectionHelper) {
        this.selectionHelper = selectionHelper;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    public void updateSelectionTitle() {
        // Produces titles such as "3/10 selected"; it calls getActionMode() without a null check,
        // so it must only run while an action mode is open.
        selector.getActionMode().setTitle(selector.getSelectedItems().size() + "/" + files.size() + " selected");
    }

    public interface Callback {
    }

    /**
     * The item view itself: it inflates view_file_item_recycler into this frame and keeps its
     * child views so that bindItem avoids repeated lookups.
     */
    protected class ViewHolder extends FrameLayout {
        public ImageView image;
        public TextView title;
        public ImageView check;
        public TextView size;
        public TextView duration;
        public TextView resolution;
        public ImageView sdCardIcon;
        public TextView sdCardNumber;

        public ViewHolder(Context context) {
            super(context);
            View.inflate(context, R.layout.view_file_item_recycler, this);
            image = (ImageView) findViewById(R.id.image);
            title = (TextView) findViewById(R.id.text);
            sdCardIcon = (ImageView) findViewById(R.id.sd_card);
            sdCardNumber = (TextView) findViewById(R.id.number_sdcard);
            duration = (TextView) findViewById(R.id.duration);
            size = (TextView) findViewById(R.id.text2);
            resolution = (TextView) findViewById(R.id.text_resolution);
            check = (ImageView) findViewById(R.id.image_check);
        }
    }

}
