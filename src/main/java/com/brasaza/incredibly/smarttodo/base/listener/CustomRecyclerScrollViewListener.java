package com.brasaza.incredibly.smarttodo.base.listener;

import android.support.v7.widget.RecyclerView;

/**
 * Calls hide() when the list scrolls down and show() when it scrolls up, once per change of
 * direction after a few pixels of travel.
 */
public abstract class CustomRecyclerScrollViewListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 20;
    private int mScrolledDistance = 0;
    private boolean mVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (mVisible && mScrolledDistance > THRESHOLD) {
            hide();
            mVisible = false;
            mScrolledDistance = 0;
        } else if (!mVisible && mScrolledDistance < -THRESHOLD) {
            show();
            mVisible = true;
            mScrolledDistance = 0;
        }
        // Only travel towards the next change counts.
        if ((mVisible && dy > 0) || (!mVisible && dy < 0)) {
            mScrolledDistance += dy;
        }
    }

    public abstract void show();

    public abstract void hide();
}
