/*
 * Keeps a handle in step with a RecyclerView in both directions. A scroll listener turns the
 * list's scroll offset into a fraction and moves the handle. Touches on this view turn the touch's
 * height into a fraction, move the handle and jump the list to the matching item. While a drag is
 * in progress the handle is marked selected, and list scroll events are then ignored so the handle
 * does not fight the finger. Both setRecyclerView and setViewsToUseWithScrollBar must run before
 * touches have any effect.
 */
package com.jalrito.utilscommon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A draggable handle beside a list: it follows the list's scrolling, and dragging it scrolls the
 * list to the same fraction. Empty and inert until setViewsToUseWithScrollBar gives it a handle.
 */
public class RecyclerViewFastScroller extends FrameLayout {
    private RecyclerView recyclerView;
    private View handle;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // For example, a range of 1000 with an offset of 250 puts the handle at 0.25 of its
            // travel. A list that fits on screen has a range of 0 and keeps the handle at the top.
            if (handle != null && !handle.isSelected()) {
                int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
                moveHandle(range <= 0 ? 0f : (float) recyclerView.computeVerticalScrollOffset() / range);
            }
        }
    };

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Inflates the handle layout into this view; scrollBar is the track drawn behind it.
     */
    public void setViewsToUseWithScrollBar(@LayoutRes int layoutResId, @IdRes int handleId, ImageView scrollBar) {
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        handle = findViewById(handleId);
        scrollBar.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handle == null || recyclerView == null || recyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                handle.setSelected(true);
                // The fraction is clamped to 0..1, so a drag above or below this view still parks
                // the handle at one end.
                float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                moveHandle(fraction);
                int count = recyclerView.getAdapter().getItemCount();
                // The fraction maps to an adapter position. With 40 items, 0.5 scrolls to item 20,
                // and 1.0 gives 40, which is capped to the last index, 39.
                recyclerView.scrollToPosition(Math.min(count - 1, (int) (fraction * count)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveHandle(float fraction) {
        // The handle travels only over the height left after its own, so a fraction of 1 puts its
        // bottom edge at this view's bottom edge.
        handle.setY(fraction * (getHeight() - handle.getHeight()));
    }
}
