/*
 * Feeds a RecyclerView of tags by holding an ordered list, inflating item_tag rows, and painting
 * each row's name, hidden marker and a task count. The tag named by setDefaultTag is drawn in the
 * accent colour and the rest in black. Taps and long presses look up the row's Tag by adapter
 * position and pass it to one listener. The list is changed through the mutators, which notify
 * RecyclerView so rows redraw.
 */
package com.brasaza.incredibly.smarttodo.tag;

import android.graphics.Color;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.model.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagAdaptor extends RecyclerView.Adapter<TagAdaptor.VH>
{

	/**
	 * Row order is list order; addItem and addOrReplaceItem insert at index 0, and replaceData
	 * assigns the caller's list itself.
	 */
	private List<Tag> mItems = new ArrayList<>();

	private OnItemClickListener mOnItemClickListener;

	/**
	 * accentColor is read in onCreateViewHolder, which runs before any bind, so it is set by the
	 * time onBindViewHolder uses it.
	 */
	private int         accentColor;
	/**
	 * Compared with equals against each row's name; while it is null no row matches and every row
	 * is black.
	 */
	private String      defaultTag;

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, parent, false);

		accentColor = parent.getResources().getColor(R.color.accent_light);

		return new VH(v);
	}

	@Override
	public void onBindViewHolder(VH holder, int position)
	{
		Tag item = mItems.get(holder.getAdapterPosition());

		holder.mTitleText.setText(item.name);
		// GONE rather than INVISIBLE lets the layout take back the marker's space.
		holder.mHideImage.setVisibility(item.isHide ? View.VISIBLE : View.GONE);

		// Both branches set both colours, so a recycled row never keeps the accent from an earlier
		// default-tag row.
		if (item.name.equals(defaultTag))
		{
			holder.mTitleText.setTextColor(accentColor);
			holder.mStatisticText.setTextColor(accentColor);
		}
		else
		{
			holder.mTitleText.setTextColor(Color.BLACK);
			holder.mStatisticText.setTextColor(Color.BLACK);
		}

		// The count text is filled in later, off the main thread.
		TagPresenter.prepareStatistic(holder.mStatisticText, item);
	}

	public void deletePosition(Tag item, int position)
	{
		// Removes by index only, so position must be within the list.
		mItems.remove(position);
		notifyItemRemoved(position);
	}

	public void addItem(Tag item)
	{
		mItems.add(0, item);
		notifyItemInserted(0);
	}

	public void setDefaultTag(String defaultTag)
	{
		this.defaultTag = defaultTag;
	}

	@Override
	public int getItemCount()
	{
		return mItems.size();
	}

	public void replaceData(List<Tag> items)
	{
		// A null list is ignored and the old rows stay; otherwise every row is redrawn.
		if (items != null)
		{
			mItems = items;
			notifyDataSetChanged();
		}
	}

	public List<Tag> getItems()
	{
		return mItems;
	}

	public Tag getItemFromPosition(int currentPosition)
	{
		return mItems.get(currentPosition);
	}

	/**
	 * Matches by id, copies name and isHide from currentTag into the held item, and returns its
	 * index; with no match it returns 0, the same as a match in the first row.
	 */
	public int getPositionFromTag(Tag currentTag)
	{
		for (Tag tag : mItems)
		{
			if (currentTag.id == tag.id)
			{
				tag.name = currentTag.name;
				tag.isHide = currentTag.isHide;
				return mItems.indexOf(tag);
			}
		}

		return 0;
	}

	/**
	 * Updates the held tag with the same id in place, or inserts the new one at the top; either
	 * way the whole list is redrawn.
	 */
	public void addOrReplaceItem(Tag tag)
	{
		for (Tag item : mItems)
		{
			if (tag.id == item.id)
			{
				item.name = tag.name;
				item.isHide = tag.isHide;
				notifyDataSetChanged();
				return;
			}
		}

		mItems.add(0, tag);
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener)
	{
		mOnItemClickListener = onItemClickListener;
	}


	class VH extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		@Bind(R.id.relative_layout) RelativeLayout mRelativeLayout;
		@Bind(R.id.hide_image) ImageView mHideImage;
		@Bind(R.id.text_title) TextView mTitleText;
		@Bind(R.id.text_count) TextView mStatisticText;

		private VH(View itemView)
		{
			super(itemView);

			ButterKnife.bind(this, itemView);

			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			int position = getAdapterPosition();
			// A row being removed, or not yet laid out after a change, has no position.
			if (position == RecyclerView.NO_POSITION)
			{
				return;
			}
			Tag item = mItems.get(position);

			if (mOnItemClickListener != null)
			{
				// Only a tap on the whole row is reported, together with the statistic view paired
				// with the name CATEGORY_STATISTIC.
				if (v == itemView)
				{
					Pair<View, String> statisticPairs = Pair.create(mStatisticText, "CATEGORY_STATISTIC");
					mOnItemClickListener.onItemClick(item, position, statisticPairs);
				}
			}
		}

		@Override
		public boolean onLongClick(View v)
		{
			int position = getAdapterPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				// Returning true consumes the long press even when it is ignored, so no click
				// follows it.
				return true;
			}
			Tag item = mItems.get(position);

			if( mOnItemClickListener != null)
			{
				mOnItemClickListener.onItemLongClick(item, position);
			}

			return true;
		}
	}

	/**
	 * One listener takes both taps and long presses; each call gets the Tag and its adapter
	 * position at the time of the touch.
	 */
	public interface OnItemClickListener
	{
		void onItemClick(Tag item, int position, Pair<View, String> statisticPairs);
		void onItemLongClick(Tag item, int position);
	}
}
