/*
 * Children are looked up by id each time the layout asks, so ids set before the views are inflated
 * still work once they exist.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull is decided by the named children rather than its direct child:
 * a pull may start only when a shown swipeable child is scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    public int[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        this.swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        // With no ids set, the layout's own single-child rule applies.
        if (this.swipeableChildren == null) {
            return super.canChildScrollUp();
        }
        for (int id : this.swipeableChildren) {
            View child = findViewById(id);
            // canScrollVertically(-1) is false at the top; the first shown child there lets the
            // pull start, and hidden or absent ones are skipped.
            if (child != null && child.isShown() && !child.canScrollVertically(-1)) {
                return false;
            }
        }
        // An empty id list, or no listed child at its top, blocks the pull.
        return true;
    }
}
