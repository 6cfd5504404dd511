/*
 * Declares the two roles of the tag screen: a View that shows, adds and removes rows, and a
 * Presenter that loads, creates, renames, deletes and hides tags given a Context.
 */
package com.brasaza.incredibly.smarttodo.tag;

import android.content.Context;

import com.brasaza.incredibly.smarttodo.base.model.Tag;

import java.util.List;

public interface TagContract
{
	//UI
	interface View
	{
		/**
		 * position is the row index in the list the view currently shows.
		 */
		void showItem(Tag item, int position);
		void showTags(List<Tag> tags);
		void deleteItem(Tag item, int position);
		void addItem(Tag item);
	}

	//定义行为
	interface Presenter
	{
		/**
		 * 修改某tag的名字
		 * */
		void changeTagName(Context context, Tag item, int position);

		/**
		 * 加载所有Tag
		 * */
		void loadAllTags(Context context);

		/**
		 * 添加一个新的Tag
		 * */
		void addNewTag(Context context);

		/**
		 * 删除某个Tag
		 * */
		void deleteItem(Context context, Tag item, int position);

		void toggleItemVisibility(Context context, Tag item, int position);
	}
}
