/*
 * Holds a row view for the plain-view adapters; each of its three getters returns the same
 * itemView given to the constructor.
 */
package adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public View getItemView() {
        return itemView;
    }

    public View getContentView() { return getItemView(); }

    public View getView() { return getItemView(); }
}
