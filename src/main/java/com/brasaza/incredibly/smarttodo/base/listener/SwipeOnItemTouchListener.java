package com.brasaza.incredibly.smarttodo.base.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Reports left and right swipes on list rows. The row is not removed: it is put back at once and
 * the listener decides what becomes of it.
 */
public class SwipeOnItemTouchListener {
    private OnItemTouchListener mListener;
    private RecyclerView mRecyclerView;
    private ItemTouchHelper mItemTouchHelper;

    public SwipeOnItemTouchListener(Context context, OnItemTouchListener listener) {
        mListener = listener;
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // A swipe to the right advances the task (doneTask), a swipe to the left steps it
                // back (unDoneTask), as the first-boot sample task tells the user.
                if (mListener != null) {
                    if (direction == ItemTouchHelper.RIGHT) {
                        mListener.onSwipeRight(viewHolder);
                    } else {
                        mListener.onSwipeLeft(viewHolder);
                    }
                }
                // Rebinding the row brings it back from off screen.
                if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                    mRecyclerView.getAdapter().notifyItemChanged(position);
                }
            }
        });
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public interface OnItemTouchListener {
        void onSwipeRight(RecyclerView.ViewHolder viewHolder);

        void onSwipeLeft(RecyclerView.ViewHolder viewHolder);
    }
}
