/*
 * Tracks which tagged views are selected and runs a support action mode around that selection.
 * Views are wired through bindListeners or registerView, and each view's key is read from its tag
 * under tagKey. Outside selection mode, either a click or a long click starts the action mode and
 * toggles the view's key. While anything is selected, clicks toggle keys and finish the action
 * mode once nothing remains. finishSelection, also reached through onActionModeDestroyed, reports
 * each still-selected key to the listener and then clears the state.
 */
package app.selection;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.jalrito.lockhide.file.R;

import java.util.ArrayList;

public class SelectionHelper implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Contains only selected keys, because deselection deletes the entry; hasSelection relies on
     * this when it compares size() with zero.
     */
    protected SparseBooleanArray selectedItems;
    private final int tagKey;
    private ActionMode actionMode;
    private ActionMode.Callback callback;
    private final int accentColor;
    private final ColorStateList checkedColors;
    private SelectionListener listener;

    public SelectionHelper(Context context, int tagKey) {
        this.selectedItems = new SparseBooleanArray();
        // Reads the theme's colorAccent, falling back to 0 if it is absent. The TypedArray is
        // recycled right after the read.
        TypedArray a = context.obtainStyledAttributes(new TypedValue().data, new int[] { R.attr.colorAccent });
        this.accentColor = a.getColor(0, 0);
        a.recycle();
        int[] colors = new int[] { contrastingShade(accentColor, 0.5f) };
        // A single empty state set matches every view state, so the list always resolves to the
        // one contrasting shade.
        int[][] states = new int[][] { new int[0] };
        this.checkedColors = new ColorStateList(states, colors);
        this.tagKey = tagKey;
    }

    private int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private int luminance(int color) {
        return Math.round((299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000f);
    }

    /**
     * Picks darkening for colours with luminance of 128 or more and lightening below that. For
     * example, white (255,255,255) at 0.5 blends with black to (127,127,127).
     */
    private int contrastingShade(int color, float ratio) {
        return luminance(color) >= 128 ? darken(color, ratio) : lighten(color, ratio);
    }

    private int darken(int color, float fraction) {
        return blendColors(Color.BLACK, color, fraction);
    }

    private int lighten(int color, float fraction) {
        return blendColors(Color.WHITE, color, fraction);
    }

    /**
     * The support action mode needs an AppCompatActivity; with any other context actionMode
     * remains null.
     */
    private void startActionMode(Context context) {
        if (context instanceof AppCompatActivity) {
            actionMode = ((AppCompatActivity) context).startSupportActionMode(this.callback);
        }
    }

    public void clearSelections() {
        selectedItems.clear();
    }
    public void clearSelection() { clearSelections(); }

    /**
     * Listener callbacks run before the clear, so isSelected still reports each key as selected
     * while it is being notified.
     */
    public void finishSelection() {
        if (hasSelection() && listener != null) {
            for (int i = 0, len = selectedItems.size(); i < len; i++) {
                listener.onItemSelectionChanged(selectedItems.keyAt(i));
            }
        }
        clearSelections();
        actionMode = null;
    }
    public void onActionModeDestroyed() { finishSelection(); }

    @Override
    public void onClick(View view) {
        // The tag under tagKey must be an Integer or absent, or the cast throws
        // ClassCastException.
        Integer key = (Integer) view.getTag(tagKey);
        if (hasSelection() && key != null) {
            toggleSelection(key);
            if (this.listener != null) {
                listener.onItemClicked(view, hasSelection());
            }
            if (!hasSelection() && actionMode != null) {
                actionMode.finish();
            }
        } else {
            // Outside selection mode a plain click also starts the action mode and selects the
            // clicked view's key, so a single tap begins selecting.
            startActionMode(view.getContext());
            toggleSelection(key);
            if (this.listener != null) {
                listener.onItemClicked(view, hasSelection());
            }
        }
    }


    @Override
    public boolean onLongClick(View view) {
        Integer key = (Integer) view.getTag(tagKey);
        // Starts selection only when no action mode exists and the view has a key. The return
        // value tells Android whether to suppress the following click.
        if (actionMode == null && key != null) {
            startActionMode(view.getContext());
            toggleSelection(key);
            // if listener determins that event was consmed no more events should be consumed, else pass to onClick
            return this.listener != null && listener.onLongClick(view);
        }
        return false;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public boolean isSelected(int key) {
        return selectedItems.get(key, false);
    }

    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0, len = selectedItems.size(); i < len; i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }
    public ArrayList<Integer> getSelectedPositions() { return getSelectedItems(); }

    public boolean hasSelection() {
        return selectedItems.size() > 0;
    }

    public void setCallback(ActionMode.Callback callback) {
        this.callback = callback;
    }
    public void setActionModeCallback(ActionMode.Callback callback) { setCallback(callback); }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }
    public void setItemListener(SelectionListener listener) { setListener(listener); }

    public void bindListeners(View view) {
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }
    public void registerView(View view) { bindListeners(view); }

    /**
     * Flips one key and always notifies the listener, including when the flip empties the
     * selection.
     */
    public void toggleSelection(int key) {
        if (selectedItems.get(key, false)) {
            selectedItems.delete(key);
        } else {
            selectedItems.put(key, true);
        }
        if (listener != null) {
            listener.onItemSelectionChanged(key);
        }
    }

    /**
     * Host callbacks: a change for a key, each handled click with whether any selection remains,
     * and long clicks whose result decides whether the event is consumed.
     */
    public interface SelectionListener {

        void onItemSelectionChanged(int key);

        void onItemClicked(View view, boolean selectionEnabled);

        boolean onLongClick(View view);

    }

}
