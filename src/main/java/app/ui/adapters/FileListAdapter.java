/*
 * RecyclerView adapter that shows FileItem rows in the select_file_item layout, binding name,
 * path, subtitle and icon. Row taps are reported as positions to an OnFileClickListener.
 * updateItems swaps the whole list and rebinds it.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.lockhide.file.R;

import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, not copied, so changes made to the list from outside show up only after a
     * notify call; elements are cast to FileItem when bound.
     */
    private List items;
    private OnFileClickListener listener;

    public FileListAdapter(List items, OnFileClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public FileListAdapter.FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_file_item, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FileViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindItem(FileViewHolder holder, int position) {
        // Each line looks the item up again by position; a null name, path or subtitle shows as
        // empty text.
        holder.nameView.setText(((FileItem) items.get(position)).getName());
        holder.pathView.setText(((FileItem) items.get(position)).getPath());
        holder.subtitleView.setText(((FileItem) items.get(position)).getSubtitle());
        holder.iconView.setImageResource(((FileItem) items.get(position)).getIconRes());
    }

    public void updateItems(List items) {
        this.items = items;
        // Every row is rebound, since no finer-grained change is reported.
        notifyDataSetChanged();
    }

    public interface OnFileClickListener {
        void onItemClick(int position);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameView;
        final TextView pathView;
        final ImageView iconView;
        final TextView subtitleView;

        public FileViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.fileName);
            pathView = (TextView) view.findViewById(R.id.fullPath);
            iconView = (ImageView) view.findViewById(R.id.fileType);
            // The subtitle goes into the view with id rw, the same view SelectFileAdapter looks up
            // as rwView but never fills.
            subtitleView = (TextView) view.findViewById(R.id.rw);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is called only when it is set and the position is not -1.
            if (FileListAdapter.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                listener.onItemClick(getAdapterPosition());
        }
    }
}
