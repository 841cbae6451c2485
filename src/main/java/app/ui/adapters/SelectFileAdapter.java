/*
 * RecyclerView adapter that shows FileItem rows in the shared select_file_item layout, binding
 * name, path and icon. Row taps are reported as positions to an OnItemClickListener.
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

public class SelectFileAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference and cast to FileItem at bind time; no method here replaces it, so callers
     * change this same list and then call notify.
     */
    private List items;
    private OnItemClickListener listener;

    public SelectFileAdapter(List items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public SelectFileAdapter.FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
        holder.nameView.setText(((FileItem) items.get(position)).getName());
        holder.pathView.setText(((FileItem) items.get(position)).getPath());
        holder.iconView.setImageResource(((FileItem) items.get(position)).getIconRes());
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameView;
        final TextView pathView;
        final ImageView iconView;
        final TextView rwView;

        public FileViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.fileName);
            pathView = (TextView) view.findViewById(R.id.fullPath);
            iconView = (ImageView) view.findViewById(R.id.fileType);
            // rwView is looked up but never written during binding, so that view shows whatever
            // the layout itself gives it.
            rwView = (TextView) view.findViewById(R.id.rw);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (SelectFileAdapter.this.listener == null) return;
            // The position is passed without a NO_POSITION check, so the listener can get -1 for a
            // row that is being removed or not yet laid out.
            listener.onItemClick(getAdapterPosition());
        }
    }
}
