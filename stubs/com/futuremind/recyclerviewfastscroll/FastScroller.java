// Small working replacement for the fast scroller library, which no registry serves: a bar beside
// a RecyclerView. Dragging along it scrolls the list to the matching position and shows a bubble
// with the adapter's section title when the adapter is a SectionTitleProvider.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FastScroller extends LinearLayout {
    private final TextView bubble;
    private final View handle;
    private RecyclerView recyclerView;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        bubble = new TextView(context);
        bubble.setBackgroundColor(0xFF3949AB);
        bubble.setGravity(Gravity.CENTER);
        bubble.setVisibility(INVISIBLE);
        handle = new View(context);
        handle.setBackgroundColor(0xFF3949AB);
        addView(bubble, new LayoutParams(size, size));
        addView(handle, new LayoutParams(size / 6, size));
    }

    public void setBubbleTextAppearance(int textAppearance) {
        TextViewCompat.setTextAppearance(bubble, textAppearance);
    }

    /**
     * This only stores the list, so the handle moves only when it is dragged. The library's
     * version also registers a scroll listener that keeps the handle in step with ordinary list
     * scrolling.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RecyclerView.Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            bubble.setVisibility(INVISIBLE);
            return true;
        }
        float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        int position = Math.min(adapter.getItemCount() - 1, (int) (fraction * adapter.getItemCount()));
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        float y = fraction * (getHeight() - handle.getHeight());
        handle.setY(y);
        bubble.setY(y);
        if (adapter instanceof SectionTitleProvider) {
            String title = ((SectionTitleProvider) adapter).getSectionTitle(position);
            if (title != null) {
                bubble.setText(title);
                bubble.setVisibility(VISIBLE);
            }
        }
        return true;
    }
}
