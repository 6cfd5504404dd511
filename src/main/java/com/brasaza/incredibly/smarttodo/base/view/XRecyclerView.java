package com.brasaza.incredibly.smarttodo.base.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView with an empty view. The empty view shows while the adapter holds no more than
 * emptyCount items (0 by default, so only an empty list shows it). A larger count suits an empty
 * view laid out as a hint beneath a short list.
 */
public class XRecyclerView extends RecyclerView {
    private View mEmptyView;
    private int mEmptyCount = 0;

    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public XRecyclerView(Context context) {
        super(context);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        checkIfEmpty();
    }

    public void setEmptyCount(int emptyCount) {
        mEmptyCount = emptyCount;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        if (mEmptyView != null) {
            int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
            mEmptyView.setVisibility(count <= mEmptyCount ? VISIBLE : GONE);
        }
    }
}
