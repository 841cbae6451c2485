/*
 * RecyclerView adapter for FileItem rows, each showing an icon, path and name, plus a radio button
 * that mirrors the item's selected flag. Row taps are reported to an OnItemSelectListener as
 * adapter positions. Nothing in the adapter changes selection, so callers must call
 * FileItem.setSelected and then refresh through updateItems or a notify call.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.lockhide.file.R;

import java.util.ArrayList;
import java.util.List;

public class CheckableFileAdapter extends RecyclerView.Adapter {
    /**
     * Raw list; each element is cast to FileItem at bind time, so an element of another type
     * throws ClassCastException.
     */
    private List items;
    private OnItemSelectListener listener;

    public CheckableFileAdapter(List items,
                                OnItemSelectListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public CheckableFileAdapter.CheckableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_list_hideo_video_item,
                parent, false);
        return new CheckableViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CheckableViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindItem(CheckableViewHolder holder, int position) {
        holder.iconView.setImageResource(((FileItem) items.get(position)).getIconRes());
        holder.pathView.setText(((FileItem) items.get(position)).getPath());
        holder.nameView.setText(((FileItem) items.get(position)).getName());
        // The layout may lack a view with the current id; in that case only the check state is
        // skipped and the rest of the row is still bound.
        if (holder.radioButton != null) {
            holder.radioButton.setChecked(((FileItem) items.get(position)).isSelected());
        }
    }

    /**
     * Replaces the whole list and rebinds every row, with no per-item change events.
     */
    public void updateItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class CheckableViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        public ImageView iconView;
        public TextView pathView;
        public TextView nameView;
        public RadioButton radioButton;

        public CheckableViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.fileType);
            pathView = (TextView) view.findViewById(R.id.fullPath);
            nameView = (TextView) view.findViewById(R.id.fileName);
            radioButton = (RadioButton) view.findViewById(R.id.current);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (CheckableFileAdapter.this.listener == null)
                return;
            // Passes getAdapterPosition() as is, which is -1 (RecyclerView.NO_POSITION) while the
            // holder has no current position.
            listener.onItemSelect(getAdapterPosition());
        }
    }

    public interface OnItemSelectListener {
        void onItemSelect(final int position);
    }
}
