/*
 * Shows audio entries as selectable rows in a RecyclerView, filling each row with title, artist,
 * formatted duration, a type icon and a marker for files on a non-internal storage volume. The
 * constructor collects the non-internal volumes once, and bindHolder matches each file path
 * against them. Selection state lives in a SelectionHelper, which receives every created row view
 * and the contextual ActionMode callback. Selection changes are forwarded to the ActionListener
 * through the tag recorded per position at bind time, and the action mode title and menu report
 * and change the selection count. getSelectedIds and getSelectedPaths turn the selected positions
 * back into file data.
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
import app.media.MediaUtils;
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

public class RecyclerChoiceViewAudioAdapter extends BaseAdapter implements View.OnClickListener {


	private SelectionListener selectionListener;
	/**
	 * Scratch value filled by resolveAttribute in the constructor; only its resourceId is read.
	 */
	private final TypedValue themeValue = new TypedValue();
	// adapter position -> tag_position_with_ad of the bound view
	HashMap positionTags = new HashMap();
	/**
	 * Holds the selected positions and the open action mode; positions index into files.
	 */
	private final SelectionHelper selectionTracker;

	/**
	 * Set through setCallback; it must be set before a selection changes on a row with a recorded
	 * tag, because onItemSelectionChanged calls it without a null check.
	 */
	private ActionListener callback;

	public interface SelectionListener {
	}

	/**
	 * Elements are cast to ActiveFile on every read.
	 */
	private List files;
	private final Context context;

	/**
	 * Constructs a new instance.
	 *
	 * @param files the list of files that will be displayed.
	 * @param context the context for the adapter.
	 */
	public RecyclerChoiceViewAudioAdapter(
			List files,

			Context context,
			String hideFolderTarget
	) {
		this.context = context;

		Logger.i("hideFolderTarget" + hideFolderTarget);


		// This tag key is the one bindHolder writes each row's position under.
		this.selectionTracker = new SelectionHelper(context, R.id.tag_position);
		// actionModeCallback is a field initializer, which Java runs before this constructor body,
		// so it is already non-null here.
		this.selectionTracker.setActionModeCallback(actionModeCallback);

		// get the standard android selector.
		context.getTheme().resolveAttribute(R.attr.selectableItemBackground, themeValue, true);
		backgroundResId = themeValue.resourceId;

		this.externalVolumes = new ArrayList<>();


		// Only non-internal volumes are kept, and they are read once, so volumes that appear later
		// are not seen by sdCardIndexOf.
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
	 * Checks whether each kept volume path occurs as a substring of fullPath, in the order
	 * StorageVolumes returned them, and the first hit wins; returns -1 when none matches.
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
	 * Finishing makes the framework call onDestroyActionMode, which resets the helper; this does
	 * nothing when no mode is open.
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
		// Ids follow the order the helper returns positions in, not list order.
		ArrayList<Integer> indexes = selectionTracker.getSelectedPositions();
		List selectedFiles = new ArrayList<>();

		for (Integer position : indexes) {
			// Ids are returned as strings, so id 42 becomes "42".
			selectedFiles.add(((ActiveFile) files.get(position)).getId().toString());
		}
		return selectedFiles;
	}


	/**
	 * Same walk as getSelectedIds, but it collects each selected file's path.
	 */
	public List getSelectedPaths() {
		ArrayList<Integer> indexes = selectionTracker.getSelectedPositions();
		List selectedFiles = new ArrayList<>();

		for (Integer position : indexes) {
			selectedFiles.add(((ActiveFile) files.get(position)).getFilePath());
		}
		return selectedFiles;
	}

	public void bindHolder(BaseViewHolder viewHolder, final int position) {
		// The cast assumes the content view is the ViewHolder made by onCreateItemView.
		final ViewHolder holder = (ViewHolder) viewHolder.getContentView();

		// Recorded on each bind so itemListener can turn a position into this tag later; a rebind
		// at the same position overwrites the entry.
		this.positionTags.put(position, holder.getTag(R.id.tag_position_with_ad));

		// Visibility is set on both branches because rows are recycled and would otherwise keep
		// the previous item's state.
		if (selectionTracker.isSelected(position)) {
			holder.checkIcon.setVisibility(View.VISIBLE);
		} else {
			holder.checkIcon.setVisibility(View.GONE);
		}

		ActiveFile file = (ActiveFile) files.get(position);

		// Set file name
		holder.titleText.setText(file.getTitle());
		holder.artistText.setText(file.getArtist());
		if(file.getDuration()!=null){
			holder.durationText.setText(MediaUtils.formatDuration(file.getDuration()));

		}else {
			// A null duration clears the text so the recycled row does not show the old value.
			holder.durationText.setText("");
		}


		holder.thumbnail.setImageResource(FileScanner.getFileIconRes(FileScanner.getFileType(file.getFilePath())));

		// -1: not on an external volume; above 0 the volume number is shown
		Integer volumeIndex = sdCardIndexOf(file.getFilePath());
		// For index 0 only the card icon shows; for 2 the icon shows with "2" beside it; for -1
		// both are hidden.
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


		// Written under the key SelectionHelper was built with, so the helper can map this view to
		// its current position.
		holder.setTag(R.id.tag_position, position);

	}

	@Override
	public ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
		ViewHolder holder = null;


		holder = new ViewHolder(context);


		// Every new row is registered with the helper; the same listener is set again on each
		// call.
		selectionTracker.registerView(holder);
		selectionTracker.setItemListener(itemListener);

		return holder;
	}


	private SelectionHelper.SelectionListener itemListener = new SelectionHelper.SelectionListener() {
		@Override
		public void onItemSelectionChanged(int position) {
			// Forwards only when bind recorded a non-null tag for this position.
			if (positionTags.get(position) != null ) {
				callback.onItemSelected((Integer) positionTags.get(position));
			}
		}

		@Override
		public void onItemClicked(View view, boolean selectionEnabled) {
			if (selectionEnabled) {
				updateSelectionCount();
			} else {
				selectionTracker.getActionMode();
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// Returns true to consume the long click after refreshing the count.
			updateSelectionCount();
			return true;
		}
	};
	/**
	 * Row view that inflates its layout into itself; children are looked up once here and reused
	 * across binds.
	 */
	protected class ViewHolder extends FrameLayout {


		public TextView titleText;
		public ImageView thumbnail;
		public TextView durationText;
		public TextView artistText;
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

			this.durationText = (TextView) findViewById(R.id.duration);
			this.artistText = (TextView) findViewById(R.id.text2);

			this.checkIcon = (ImageView) findViewById(R.id.image_check);


		}

	}

	/**
	 * Passed to the helper in the constructor; the two menu items swap visibility so only the
	 * action that applies is shown.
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
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int itemId = item.getItemId();
			switch (itemId) {

				case R.id.deselect_all:
					ArrayList<Integer> selectedItems = selectionTracker.getSelectedPositions();

					for (Integer position : selectedItems) {
						// Each selected position is toggled once, which turns it off.
						selectionTracker.toggleSelection(position);
					}


					updateSelectionCount();
					selectAllItem.setVisible(true);
					deselectAllItem.setVisible(false);
					return true;
				case R.id.select_all:
					// Clearing first matters because toggling flips state: with rows 1 and 3
					// selected among 5, skipping it would deselect those two instead of selecting
					// all.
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

			return false;
		}
	};

	public void setFiles(List files) {
		this.files = files;



		// Makes RecyclerView rebind every visible row against the new list.
		notifyDataSetChanged();
	}

	public void setCallback(ActionListener callback) {
		this.callback = callback;
	}

	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public void updateSelectionCount() {
		// The title reads selected/total, for example 3 of 10 gives "3/10 selected"; an action
		// mode must be open.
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
		// bindHolder expects the BaseViewHolder that BaseAdapter creates.
		bindHolder((BaseViewHolder) holder, i);

	}

}
