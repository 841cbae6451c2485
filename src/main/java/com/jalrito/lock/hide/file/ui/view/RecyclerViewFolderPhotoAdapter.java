/*
 * Lists folders in a RecyclerView, each row showing the folder's name, its file count, a thumbnail
 * of its first file when that file is an image, and a storage-card marker. The constructor
 * snapshots the non-internal storage volumes once, and bindItem matches each folder path against
 * them. bindItem stores the FolderModel as the row tag, and onClick reads it back to open
 * PhotoActivity.
 */
package com.jalrito.lock.hide.file.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import media.CommonUtils;
import app.media.StorageVolumes;

import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.ui.PhotoActivity;
import com.jalrito.lockhide.file.R;

import log.Logger;

import model.FolderModel;

import java.util.ArrayList;
import java.util.List;

import adapter.BaseAdapter;
import adapter.BaseViewHolder;

public class RecyclerViewFolderPhotoAdapter extends BaseAdapter implements View.OnClickListener {

	private final Context context;
	private final String folderTarget;
	/**
	 * Raw list of FolderModel items, cast on each read; refreshFolders replaces the whole
	 * reference rather than editing it.
	 */
	private List folders;
	private final List externalVolumes;
	private final TypedValue typedValue = new TypedValue();

	public RecyclerViewFolderPhotoAdapter(List folders, Context context, String folderTarget) {

		this.context = context;
		this.folderTarget = folderTarget;

		// Keep the non-internal storage volumes for later reference
		externalVolumes = new ArrayList();
		// Volumes are read once through the application context, so one that appears later is not
		// matched until a new adapter is built.
		for (StorageVolumes.VolumeInfo volume : (List<StorageVolumes.VolumeInfo>) StorageVolumes
				.getVolumes(context.getApplicationContext())) {
			if (!volume.internal) {
				externalVolumes.add(volume);
			}
		}
		this.folders = folders;
	}

	// Returns the index of the non-internal volume holding the path, or -1 if none does.
	private int sdCardIndexOf(String path) {
		for (StorageVolumes.VolumeInfo volume : (List<StorageVolumes.VolumeInfo>) externalVolumes) {
			// Substring test: the first listed volume whose path occurs anywhere in the folder
			// path wins, e.g. /storage/ABCD/Pictures matches a volume at /storage/ABCD.
			if (path.contains(volume.path)) {
				return volume.getSdCardIndex();
			}
		}
		return -1;
	}

	@Override
	public int getItemCount() {
		return folders.size();
	}

	@Override
	public FolderModel getItem(int index) {
		return (FolderModel) folders.get(index);
	}

	public void bindItem(BaseViewHolder baseViewHolder, int index) {
		ViewHolder viewHolder = (ViewHolder) baseViewHolder.getView();
		FolderModel folder = (FolderModel) folders.get(index);

		viewHolder.nameText.setText(folder.getName());
		viewHolder.countText.setText(String.valueOf(folder.getFiles().size()));

		// Only the first file decides the thumbnail, so each folder passed in needs at least one
		// file.
		if (CommonUtils.isImageFile(((ActiveFile) folder.getFiles().get(0)).getFilePath())) {
			CommonUtils.loadThumbnail(context, ((ActiveFile) folder.getFiles().get(0)).getFilePath(), viewHolder.thumbnail);
		}

		Integer sdCardIndex = sdCardIndexOf(folder.getPath());
		// Negative means no external volume matched and both markers are hidden; 0 shows only the
		// card icon, while a positive index such as 2 also shows the text "2".
		if (sdCardIndex >= 0) {
			viewHolder.sdCardIcon.setVisibility(View.VISIBLE);
			if (sdCardIndex > 0) {
				viewHolder.sdCardCountText.setVisibility(View.VISIBLE);
				viewHolder.sdCardCountText.setText(sdCardIndex.toString());
			} else {
				viewHolder.sdCardCountText.setVisibility(View.GONE);
			}
		} else {
			viewHolder.sdCardIcon.setVisibility(View.GONE);
			viewHolder.sdCardCountText.setVisibility(View.GONE);
		}

        // onClick reads this tag back, so a row must be bound before its click can open the
        // folder.
        viewHolder.setTag(folder);
	}

	@Override
	protected ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
		ViewHolder viewHolder = new ViewHolder(context);
		// The adapter itself is the listener for every row; the clicked row is told apart only by
		// its tag.
		viewHolder.setOnClickListener(this);

		return viewHolder;
	}

	public void refreshFolders(List folders) {
		this.folders = folders;
		// Rebinds every visible row from the new list, not just the positions that changed.
		this.notifyDataSetChanged();
	}

	protected class ViewHolder extends FrameLayout {

		public ImageView thumbnail;

		public TextView nameText;
		public TextView countText;
		public TextView sdCardCountText;

		public ImageView sdCardIcon;

		public ViewHolder(Context context) {
			super(context);
			View.inflate(context, R.layout.folders_file_item_recycler, this);

			this.thumbnail= (ImageView) findViewById(R.id.image);

			this.sdCardIcon = (ImageView) findViewById(R.id.sd_card);

			this.nameText = (TextView) findViewById(R.id.text);
			this.countText = (TextView) findViewById(R.id.text_number);
			this.sdCardCountText = (TextView) findViewById(R.id.number_sdcard);

		}
	}

	@Override
	public void onClick(View view) {
		FolderModel file = (FolderModel) view.getTag();
		Logger.info("folderPath" + file.getPath());
		Intent photoIntent = new Intent(context,
				PhotoActivity.class);
		// PhotoActivity receives the folder path, not the model, plus the target string fixed at
		// construction.
		photoIntent.putExtra("INTENT_KEY_FOLDER_MODEL", file.getPath());
		photoIntent.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", this.folderTarget);
		this.context.startActivity(photoIntent);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
		this.bindItem((BaseViewHolder) viewHolder, index);
	}
}
