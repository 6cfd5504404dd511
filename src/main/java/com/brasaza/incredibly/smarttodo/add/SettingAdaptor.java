/*
 * Shows Label rows for a settings page, each with an icon chosen by the label's use, its text and
 * a default check box, and tints default rows with the theme's primary color. The owning page
 * fills it with replaceData, then edits it in place with addLabel, delete and the two refresh
 * methods, which save changed default flags to LabelStore. Holder turns taps into calls on one
 * OnItemClickListener, passing the Label and its adapter position.
 */
package com.brasaza.incredibly.smarttodo.add;

import android.content.res.TypedArray;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.BaseApp;
import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.provider.LabelStore;
import com.brasaza.incredibly.smarttodo.base.util.Const;
import com.brasaza.incredibly.smarttodo.base.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SettingAdaptor extends RecyclerView.Adapter<SettingAdaptor.Holder>{
    /**
     * Backing list for the rows; replaceData installs the caller's list itself, and every other
     * edit changes this list directly.
     */
    private List<Label> mItems = new ArrayList<>();
    private int basicColor;
    private int primaryColor;
    private OnItemClickListener mOnItemClickListener;

    public SettingAdaptor() {

        final int[] attrs = {android.R.attr.colorPrimary};
        // Reads colorPrimary from the application theme; if it is undefined the fallback equals
        // basicColor, so default rows look like the rest. The array must not be read after
        // recycle.
        TypedArray ta = BaseApp.getInstance().obtainStyledAttributes(attrs);
        primaryColor = ta.getColor(0, 0xFF5B5B5B);
        ta.recycle();
        basicColor = 0xFF5B5B5B;

    }
    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.mOnItemClickListener = onItemClickListener;
    }
    @Override
    public SettingAdaptor.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_setting, parent,false);
        return new Holder(itemView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Label label = mItems.get(position);
        holder.mCheckBox.setChecked(label.isDefault);
        holder.mTextView.setText(label.toString());
        // A use matching none of the three constants keeps whatever image the recycled row showed
        // before.
        if(label.use == Label.USE_FOR_DELAY){
            holder.mLabelImage.setImageResource(R.drawable.ic_access_time_black);
        }else if(label.use == Label.USE_FOR_REVIEW){
            holder.mLabelImage.setImageResource(R.drawable.ic_review_black);
        }else if(label.use == Label.USE_FOR_NOTIFY){
            holder.mLabelImage.setImageResource(R.drawable.ic_notifications_black_24dp);
        }
        if(label.isDefault){
            DrawableCompat.setTint(holder.mLabelImage.getDrawable(),primaryColor);
            holder.mTextView.setTextColor(primaryColor);
        }else{
            DrawableCompat.setTint(holder.mLabelImage.getDrawable(),basicColor);
            holder.mTextView.setTextColor(basicColor);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
    /**
     * A null list leaves the rows as they are; otherwise the list is sorted with Util.sortLabel
     * and every row is redrawn.
     */
    public void replaceData(List<Label> items){
        if(items!=null){
            mItems = items;
            Util.sortLabel(items);
            notifyDataSetChanged();
        }
    }
    // Toggles the item and clears the default flag on every other item
    public void refreshSingleItem(int position){
        // Example: rows A (default), B, C; tapping C at position 2 sets C's flag and saves it,
        // then the loop finds A at index 0 still default, clears and saves it, leaving only C.
        // Tapping A instead turns it off and leaves no default.
        Label label = mItems.get(position);
        label.isDefault = !label.isDefault;
        LabelStore.getInstance().updateSafely(BaseApp.getInstance(),label);
        for(Label l:mItems){
            int i  = mItems.indexOf(l);
            if(i!=position&&l.isDefault){
                l.isDefault = false;
                LabelStore.getInstance().updateSafely(BaseApp.getInstance(),l);
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Flips and saves only the tapped label's flag, so several labels may be default at once; only
     * that row is redrawn.
     */
    public void refreshMultiItem(int position){
        Label label = mItems.get(position);
        label.isDefault = !label.isDefault;
        LabelStore.getInstance().updateSafely(BaseApp.getInstance(),label);
        notifyItemChanged(position);
    }

    /**
     * Matches by id: an existing label gets only type and count copied from the argument, is
     * redrawn, and after re-sorting is animated from its old index to its new one. An unknown id
     * is appended, sorted and announced at its sorted index.
     */
    public void addLabel(final Label label) {
        for(int i = 0,len = mItems.size();i<len;i++){
            Label labelDefault = mItems.get(i);
            if(labelDefault.id == label.id){
                labelDefault.type = label.type;
                labelDefault.count = label.count;
                notifyItemChanged(i);
                Util.sortLabel(mItems);
                int position = getPosition(label);
                notifyItemMoved(i,position);
                return;
            }
        }
        mItems.add(label);
        Util.sortLabel(mItems);
        notifyItemInserted(mItems.indexOf(label));
    }

    /**
     * Returns 0 both for the first row and when no row has that id.
     */
    public int getPosition(Label label) {
        for(int i = 0,len = mItems.size();i<len;i++){
            if(mItems.get(i).id == label.id ){
                return i;
            }
        }
        return 0;
    }

    /**
     * Removes by equality but reports the given position, so callers must pass the label's current
     * index.
     */
    public void delete(Label label, int position) {
      mItems.remove(label);
      notifyItemRemoved(position);
    }


    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        @Bind(R.id.label_image)
        ImageView mLabelImage;
        @Bind(R.id.layout)
        LinearLayout mLayout;
        @Bind(R.id.text_view)
        TextView mTextView;
        @Bind(R.id.checked_default)
        CheckBox mCheckBox;
        @Bind(R.id.layout_place_holder)
        FrameLayout mPlaceHolderLayout;
        private Holder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
            mPlaceHolderLayout.setOnClickListener(this);
            mLayout.setOnClickListener(this);
            mCheckBox.setOnClickListener(this);
            mLayout.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mOnItemClickListener!=null){
                int position = getAdapterPosition();
                // A row being removed, or not yet laid out after a change, has no position.
                if(position == RecyclerView.NO_POSITION){
                    return;
                }
                Label label = mItems.get(position);
                // The place holder and the check box both report a default change; the row layout
                // reports a plain item click.
                switch (v.getId()){
                    case R.id.layout_place_holder:
                    case R.id.checked_default:
                        mOnItemClickListener.onChange(label,position);
                        break;
                    case R.id.layout:
                        mOnItemClickListener.onItemClick(label,position);
                        break;
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Only a press on the holder's root view reaches the listener; other views still
            // return true, so the press counts as handled.
            if(v == itemView){
                int position = getAdapterPosition();
                if(position == RecyclerView.NO_POSITION){
                    return true;
                }
                Label label = mItems.get(position);
                if(mOnItemClickListener == null){
                    return false;
                }
                mOnItemClickListener.onItemLongClick(label,position);
            }
            return true;
        }
    }
    public interface OnItemClickListener{
        void onItemClick(Label label,int position);
        void onItemLongClick(Label label,int position);
        void onChange(Label label,int position);
    }
}
