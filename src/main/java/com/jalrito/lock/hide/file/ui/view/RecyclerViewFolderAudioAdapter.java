/*
 * Lists folders that hold audio files, with their names, item counts and an SD card marker. A tap
 * on a folder opens AudioActivity for that folder. bindItem attaches each row's FolderModel as the
 * view tag. onClick reads that tag back to build the Intent, which carries the folder path and the
 * hideFolderTarget passed in at construction.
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

import com.jalrito.lock.hide.file.ui.AudioActivity;
import com.jalrito.lockhide.file.R;

import adapter.BaseAdapter;
import adapter.BaseViewHolder;
import app.media.StorageVolumes;
import log.Logger;
import model.FolderModel;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewFolderAudioAdapter extends BaseAdapter implements View.OnClickListener {

    private final TypedValue typedValue = new TypedValue();

    private List items;
    private final Context context;
    /**
     * Only the non-internal volumes, captured once when the adapter is built.
     */
    private final List externalVolumes;
    private final String hideFolderTarget;
    
    public RecyclerViewFolderAudioAdapter(List items, Context context, String hideFolderTarget) {
        this.context = context;
        this.hideFolderTarget = hideFolderTarget;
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
     * folder path, or -1 when none matches.
     */
    private int sdCardIndexOf(String path) {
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

    /**
     * Swaps in the new list and redraws every row.
     */
    public void updateItems(List newItems) {
        this.items = newItems;

        this.notifyDataSetChanged();
    }

    @Override
    public FolderModel getItem(int position) {
        return (FolderModel) items.get(position);
    }

    public void bindItem(BaseViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder.getItemView();
        FolderModel item = (FolderModel) items.get(position);

        holder.nameText.setText(item.getName());
        // The count is the size of the folder's item list, for example "4" for four files.
        holder.countText.setText(String.valueOf(item.getItems().size()));
        //show sdCard icon
        Integer sdCardIndex = sdCardIndexOf(item.getPath());
        // The same audio folder icon is set on every bind, so no image from a recycled row is left
        // behind.
        holder.image.setImageResource(com.jalrito.lockhide.file.R.drawable.init_hide_folder_audio);
        // Index 0 shows only the SD card icon; a higher index such as 2 also shows "2"; -1 hides
        // both views.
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
        // onClick depends on this tag being the row's FolderModel.
        holder.setTag(item);
    }

    @Override
    protected ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(context);
        // One shared click listener serves every row and tells rows apart by the tag that bindItem
        // sets.
        holder.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onClick(View v) {
        // Safe to cast only because bindItem stores the FolderModel as the plain view tag.
        FolderModel folder = (FolderModel)v.getTag();
        Logger.i("folderPath" + folder.getPath());
        Intent i = new Intent(context, AudioActivity.class);
        // The receiving activity gets the folder path under the model key, not the FolderModel
        // object itself.
        i.putExtra("INTENT_KEY_FOLDER_MODEL", folder.getPath());
        i.putExtra("INTENT_KEY_HIDE_FOLDER_TARGET", hideFolderTarget);
        context.startActivity(i);
    }

    /**
     * The row view itself: it inflates the shared folder row layout into this FrameLayout.
     */
    protected class ViewHolder extends FrameLayout {
        public ImageView image;
        public ImageView sdCardIcon;
        public TextView nameText;
        public TextView countText;
        public TextView sdCardCount;

        public ViewHolder(Context context) {
            super(context);
            inflate(context, R.layout.folders_file_item_recycler, this);
            image = (ImageView) findViewById(R.id.image);
            sdCardIcon = (ImageView) findViewById(R.id.sd_card);
            nameText = (TextView) findViewById(R.id.text);
            countText = (TextView) findViewById(R.id.text_number);
            sdCardCount = (TextView) findViewById(R.id.number_sdcard);
        }
    }
}
