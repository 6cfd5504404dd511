/*
 * Shows a list of search strings in a RecyclerView, one item_search row per string. replaceData
 * swaps in a new list and redraws every row. Each VH row sends taps on its title to onSearchItem
 * and taps on its delete view to onDeleteItem, through the listener set with
 * setOnItemClickListener. A delete removes the string from the adapter's list and animates the row
 * away before the listener is told.
 */
package com.brasaza.incredibly.smarttodo.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdaptor extends RecyclerView.Adapter<SearchAdaptor.VH> {

    /**
     * After replaceData this is the caller's list object itself, so a delete tap also removes the
     * entry from the caller's list.
     */
    private List<String> mSearchString;
    private OnItemClickListener mOnItemClickListener;

    public SearchAdaptor() {
        mSearchString = new ArrayList<>();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_search, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.mTitleText.setText(mSearchString.get(position));
    }

    @Override
    public int getItemCount() {
        return mSearchString.size();
    }

    /**
     * A null list is ignored and the rows already shown stay as they are.
     */
    public void replaceData(List<String> items) {
        if (items != null) {
            mSearchString = items;
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Inner, not static, so onClick can read mSearchString and call the adapter's notify methods.
     */
    class VH extends RecyclerView.ViewHolder implements View.OnClickListener {
        @Bind(R.id.text_title)
        TextView mTitleText;
        @Bind(R.id.image_delete)
        FrameLayout mDeleteImage;

        VH(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // Both views share this holder as their click listener; onClick tells them apart by
            // view id.
            mTitleText.setOnClickListener(this);
            mDeleteImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A row already removed, or not yet laid out after a change, has no position.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Read before any remove below, so the listener still receives the deleted string.
            String search = mSearchString.get(position);
            // With no listener set, neither a search nor a delete happens, and the row is only
            // marked as changed. A deleted row is not marked: its position now holds the next row.
            if (mOnItemClickListener != null) {
                if (v.getId() == R.id.text_title)
                    mOnItemClickListener.onSearchItem(search, position);
                else if (v.getId() == R.id.image_delete) {
                    // Removing before notifyItemRemoved keeps getItemCount in step with the
                    // removal animation; for example, deleting position 1 of three strings leaves
                    // two and shifts the third string to position 1.
                    mSearchString.remove(position);
                    notifyItemRemoved(position);
                    mOnItemClickListener.onDeleteItem(search, position);
                    return;
                }
            }
            notifyItemChanged(position);
        }
    }

    public interface OnItemClickListener {
        void onSearchItem(String search, int position);

        void onDeleteItem(String search, int position);
    }
}
