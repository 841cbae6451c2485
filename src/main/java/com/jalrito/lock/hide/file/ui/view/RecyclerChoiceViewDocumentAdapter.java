/*
 * Lists document entries as selectable rows in a RecyclerView, each showing a title, an icon
 * picked from the file type, and a card marker when the path lies on a non-internal storage
 * volume. Volumes are collected once in the constructor and matched by path during binding. A
 * SelectionHelper keeps the selected positions, receives each new row view, and drives the
 * contextual ActionMode whose menu selects or deselects every row. Each bind records the row's
 * tag_position_with_ad value by position, and itemListener uses it to report selection changes to
 * the ActionListener. getSelectedIds and getSelectedPaths map the selected positions back to file
 * ids or paths.
 */
package com.jalrito.lock.hide.file.ui.view;

import android.content.Context;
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

import app.hidefile.FileScanner;
import app.media.StorageVolumes;
import app.selection.SelectionHelper;
import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lockhide.file.R;
import log.Logger;
import adapter.ActionListener;
import adapter.BaseAdapter;
import adapter.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecyclerChoiceViewDocumentAdapter extends BaseAdapter implements View.OnClickListener {


	private SelectionListener selectionListener;
	/**
	 * Reused by resolveAttribute in the constructor; only its resourceId is read afterwards.
	 */
	private final TypedValue themeValue = new TypedValue();
	// adapter position -> tag_position_with_ad of the bound view
	HashMap positionTags = new HashMap();
	/**
	 * Keeps selected positions as indexes into files, plus the current action mode.
	 */
	private final SelectionHelper selectionTracker;

	/**
	 * Must be set through setCallback before selections change, as onItemSelectionChanged calls it
	 * directly.
	 */
	private ActionListener callback;

	public interface SelectionListener {
	}

	/**
	 * Read with a cast to ActiveFile at every access.
	 */
	private List files;
	private final Context context;

	/**
	 * Constructs a new instance.
	 *
	 * @param files the list of files that will be displayed.
	 * @param context the context for the adapter.
	 */
	public RecyclerChoiceViewDocumentAdapter(
			List files,

			Context context,
			String hideFolderTarget
	) {
		this.context = context;

		Logger.i("hideFolderTarget" + hideFolderTarget);




		// bindHolder stores each row's position under this same tag key.
		this.selectionTracker = new SelectionHelper(context, R.id.tag_position);
		// Field initializers run before the constructor body, so actionModeCallback is already
		// built when passed here.
		this.selectionTracker.setActionModeCallback(actionModeCallback);

		// get the standard android selector.
		context.getTheme().resolveAttribute(R.attr.selectableItemBackground, themeValue, true);
		backgroundResId = themeValue.resourceId;

		this.externalVolumes = new ArrayList<>();


		// Kept volumes are fixed at construction; only non-internal ones are stored.
		for (StorageVolumes.VolumeInfo vol : (List<StorageVolumes.VolumeInfo>) StorageVolumes.getVolumes(context.getApplicationContext())) {
			if (!vol.internal) {
				externalVolumes.add(vol);
			}
		}

		this.files = files;
	}

	private final int backgroundResId;

	private final List externalVolumes;

	/**
	 * Walks the kept volumes in order and returns the index of the first whose path appears
	 * anywhere in fullPath, or -1 if none does.
	 */
	public int sdCardIndexOf(String fullPath){
		for (StorageVolumes.VolumeInfo vol : (List<StorageVolumes.VolumeInfo>) externalVolumes) {
			if (fullPath.contains(vol.path)) {
				return vol.getSdCardIndex();
			}
		}
		return -1;
	}

	/**
	 * Ending the mode leads to onDestroyActionMode and the helper reset; no-op without an open
	 * mode.
	 */
	public void finishActionMode() {
		if (selectionTracker.getActionMode() != null) {
			selectionTracker.getActionMode().finish();
		}
	}



	@Override
	public ActiveFile getItem(int position){
		return (ActiveFile) files.get(position);
	}

	/**
	 * Returns the ids of the selected items.
	 *
	 * @return the selected ids.
	 */
	public List getSelectedIds() {
		ArrayList<Integer> indexes = selectionTracker.getSelectedPositions();
		List selectedFiles = new ArrayList<>();

		for (Integer position : indexes) {
			// Each id is turned into its string form, in the order the helper lists positions.
			selectedFiles.add(((ActiveFile) files.get(position)).getId().toString());
		}
		return selectedFiles;
	}


	/**
	 * Mirrors getSelectedIds, returning file paths instead of ids.
	 */
	public List getSelectedPaths() {
		ArrayList<Integer> indexes = selectionTracker.getSelectedPositions();
		List selectedFiles = new ArrayList<>();

		for (Integer position : indexes) {
			selectedFiles.add(((ActiveFile) files.get(position)).getFilePath());
		}
		return selectedFiles;
	}

	/**
	 * viewHolder must wrap the ViewHolder created by onCreateItemView.
	 */
	public void bindHolder(BaseViewHolder viewHolder, final int position) {
		final ViewHolder holder = (ViewHolder) viewHolder.getContentView();

		// Lets itemListener look up this tag by position; the latest bind at a position replaces
		// the earlier value.
		this.positionTags.put(position, holder.getTag(R.id.tag_position_with_ad));

		// Both branches set visibility so a recycled row never keeps a stale check mark.
		if (selectionTracker.isSelected(position)) {
			holder.checkIcon.setVisibility(View.VISIBLE);
		} else {
			holder.checkIcon.setVisibility(View.GONE);
		}

		ActiveFile file = (ActiveFile) files.get(position);

		// Set file name
		holder.titleText.setText(file.getTitle());


		// The icon depends only on the file type derived from the path.
		holder.thumbnail.setImageResource(FileScanner.getFileIconRes(FileScanner.getFileType(file.getFilePath())));

		// -1: not on an external volume; above 0 the volume number is shown
		Integer volumeIndex = sdCardIndexOf(file.getFilePath());
		// Index 0 shows just the card icon, 1 shows the icon with "1", and -1 hides both.
		if(volumeIndex >= 0){
			holder.sdCardIcon.setVisibility(View.VISIBLE);
			if(volumeIndex > 0){
				holder.sdCardNumber.setVisibility(View.VISIBLE);
				holder.sdCardNumber.setText(volumeIndex.toString());
			}else {
				holder.sdCardNumber.setVisibility(View.GONE);
			}
		}else {
			holder.sdCardIcon.setVisibility(View.GONE);
			holder.sdCardNumber.setVisibility(View.GONE);
		}


		// The helper reads this tag to know which position a clicked view holds.
		holder.setTag(R.id.tag_position, position);

	}

	@Override
	public ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
		ViewHolder holder = null;


		holder = new ViewHolder(context);


		// Registration lets the helper handle clicks on this row; the listener is reassigned on
		// every creation.
		selectionTracker.registerView(holder);
		selectionTracker.setItemListener(itemListener);

		return holder;
	}


	private SelectionHelper.SelectionListener itemListener = new SelectionHelper.SelectionListener() {
		@Override
		public void onItemSelectionChanged(int position) {
			// A position whose recorded tag is null is not reported.
			if (positionTags.get(position) != null ) {
				callback.onItemSelected((Integer) positionTags.get(position));
			}
		}

		@Override
		public void onItemClicked(View view, boolean selectionEnabled) {
			if (selectionEnabled) {
				// During selection, each click refreshes the title count.
				updateSelectionCount();
			} else {
				selectionTracker.getActionMode();
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// Consumes the long click and updates the count shown in the mode title.
			updateSelectionCount();
			return true;
		}
	};
	/**
	 * Inflates the shared row layout into itself and caches the views this adapter fills.
	 */
	protected class ViewHolder extends FrameLayout {


		public TextView titleText;
		public ImageView thumbnail;
		public ImageView checkIcon;

		public ImageView sdCardIcon;

		public TextView sdCardNumber;

		public ViewHolder(Context context) {
			super(context);
			View.inflate(context, R.layout.view_file_item_recycler, this);



			this.thumbnail = (ImageView) findViewById(R.id.image);

			this.titleText = (TextView) findViewById(R.id.text);


			this.sdCardIcon = (ImageView) findViewById(R.id.sd_card);



			this.sdCardNumber = (TextView) findViewById(R.id.number_sdcard);

			this.checkIcon = (ImageView) findViewById(R.id.image_check);


		}

	}

	/**
	 * Menu items are cached at creation so the select and deselect actions can swap which one is
	 * visible.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		public MenuItem selectAllItem;
		public MenuItem deselectAllItem;
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			selectionTracker.onActionModeDestroyed();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.list_select_video_menu, menu);
			selectAllItem = menu.findItem(R.id.select_all);
			selectAllItem.setVisible(true);
			deselectAllItem = menu.findItem(R.id.deselect_all);
			deselectAllItem.setVisible(false);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False reports that the menu needs no update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int itemId = item.getItemId();
			switch (itemId) {

				case R.id.deselect_all:
					ArrayList<Integer> selectedItems = selectionTracker.getSelectedPositions();

					for (Integer position : selectedItems) {
						// Toggling every currently selected position clears the selection.
						selectionTracker.toggleSelection(position);
					}


					updateSelectionCount();
					selectAllItem.setVisible(true);
					deselectAllItem.setVisible(false);

					return true;
				case R.id.select_all:
					// Toggling flips state, so the selection is cleared first; otherwise rows
					// already selected would end up deselected.
					selectionTracker.clearSelection();
					for (int i = 0; i < files.size(); i++) {
						selectionTracker.toggleSelection(i);
					}
					updateSelectionCount();
					selectAllItem.setVisible(false);
					deselectAllItem.setVisible(true);
					return true;
				default:
					break;
			}

			// Other menu items are left unhandled.
			return false;
		}
	};

	public void setFiles(List files) {
		this.files = files;



		// Rebinds all visible rows against the replacement list.
		notifyDataSetChanged();
	}

	public void setCallback(ActionListener callback) {
		this.callback = callback;
	}

	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public void updateSelectionCount() {
		// Shows selected/total, such as "2/7 selected" for 2 of 7; assumes an open action mode.
		selectionTracker.getActionMode().setTitle(selectionTracker.getSelectedPositions().size() + "/" + files.size() + " selected");
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public int getItemCount() {
		return files.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
		// Binding is delegated to bindHolder, which needs the BaseViewHolder wrapper.
		bindHolder((BaseViewHolder) holder, i);

	}

}
