/*
 * Tracks which tagged views are selected and runs a support action mode around that selection.
 * Views are wired through bindListeners or its aliases, and each view's key is read from its tag
 * under tagKey. A long click with no action mode active starts one and toggles the key. Later
 * clicks toggle keys while anything is selected, and the action mode finishes when the selection
 * empties. finishSelection, also reached through onActionModeDestroyed, reports each
 * still-selected key to the listener and then resets the state.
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

public class SelectionController implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Holds only selected keys, because toggleSelection deletes a key rather than storing false;
     * size() is therefore the selected count that hasSelection tests against zero.
     */
    protected SparseBooleanArray selectedItems;
    private final int tagKey;
    private ActionMode actionMode;
    private ActionMode.Callback callback;
    private final int accentColor;
    private final ColorStateList checkedColors;
    private ControllerListener listener;

    public SelectionController(Context context, int tagKey) {
        this.selectedItems = new SparseBooleanArray();
        TypedArray a = context.obtainStyledAttributes(new TypedValue().data, new int[] { R.attr.colorAccent });
        this.accentColor = a.getColor(0, 0);
        a.recycle();
        int[] colors = new int[] { contrastingShade(accentColor, 0.5f) };
        int[][] states = new int[][] { new int[0] };
        this.checkedColors = new ColorStateList(states, colors);
        this.tagKey = tagKey;
    }

    /**
     * Mixes each channel, weighting color1 by ratio and color2 by the remainder, and truncates
     * fractions. For example, black and (200,200,200) at 0.5 give (100,100,100). Alpha is dropped,
     * since Color.rgb returns an opaque colour.
     */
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
     * Darkens bright colours and lightens dark ones. For example, red (255,0,0) has luminance
     * round(76.245) = 76, which is below 128, so at 0.5 it blends with white to (255,127,127).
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
     * Only an AppCompatActivity can host the support action mode. For any other context actionMode
     * stays null, so a later long click tries to start it again.
     */
    private void startActionMode(Context context) {
        if (context instanceof AppCompatActivity) {
            actionMode = ((AppCompatActivity) context).startSupportActionMode(this.callback);
        }
    }

    public void clearSelections() {
        selectedItems.clear();
    }

    /**
     * Notifies the listener before clearing, so isSelected still returns true during those
     * callbacks. Nulling actionMode lets the next long click start a new one.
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
        // The tag under tagKey must be an Integer or absent; any other type throws
        // ClassCastException here.
        Integer key = (Integer) view.getTag(tagKey);
        if (hasSelection() && key != null) {
            toggleSelection(key);
            if (this.listener != null) {
                listener.onItemClicked(view, hasSelection());
            }
            // Deselecting the last item ends the action mode, so selection mode does not linger
            // with nothing selected.
            if (!hasSelection() && actionMode != null) {
                actionMode.finish();
            }
        } else {
            // a plain click outside selection mode only notifies the listener
            if (this.listener != null) {
                listener.onItemClicked(view, hasSelection());
            }
        }
    }


    @Override
    public boolean onLongClick(View view) {
        Integer key = (Integer) view.getTag(tagKey);
        // Acts only when no action mode is active and the view carries a key. Otherwise it returns
        // false, leaving the event unconsumed so the click can still be delivered.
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

    /**
     * Keys come out in ascending order, as SparseBooleanArray keeps them, in a new list on each
     * call.
     */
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

    public void setListener(ControllerListener listener) {
        this.listener = listener;
    }
    public void setControllerListener(ControllerListener listener) { setListener(listener); }

    public void bindListeners(View view) {
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }
    public void registerView(View view) { bindListeners(view); }
    public void attachView(View view) { bindListeners(view); }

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

    public interface ControllerListener {

        void onItemSelectionChanged(int key);

        void onItemClicked(View view, boolean selectionEnabled);

        boolean onLongClick(View view);

    }

}
