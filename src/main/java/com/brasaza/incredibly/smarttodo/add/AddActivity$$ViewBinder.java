/*
 * Connects the views of the add-task layout to the fields of an AddActivity, and later drops those
 * links. bind looks up each view by resource id in the source, casts it to the field's type and
 * stores it on the target. unbind sets the same fields back to null. So a field added to the
 * activity needs a matching line in both methods.
 */
package com.brasaza.incredibly.smarttodo.add;

import android.view.View;

import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;

/**
 * The type bound T lets the same binder fill an AddActivity or any subclass of it, because the
 * fields are reached through target directly.
 */
public class AddActivity$$ViewBinder<T extends AddActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * finder and source decide where views are looked up, for example in an activity's window or
   * inside a view. Each view goes through two steps: findRequiredView fetches it by id, and
   * castView converts it to the field's declared type. The quoted description names the field, so
   * a failure reports which binding broke.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView is the strict lookup, so an id missing from the inflated layout fails here
    // rather than leaving a null field. The lookups run in declaration order, and the first
    // missing id stops the rest.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.app_tag_text, "field 'mTagText'");
    target.mTagText = finder.castView(view, R.id.app_tag_text, "field 'mTagText'");
    view = finder.findRequiredView(source, R.id.edit_text, "field 'mContentEdit'");
    target.mContentEdit = finder.castView(view, R.id.edit_text, "field 'mContentEdit'");
    view = finder.findRequiredView(source, R.id.text_input_layout, "field 'mContentLayout'");
    target.mContentLayout = finder.castView(view, R.id.text_input_layout, "field 'mContentLayout'");
    // The id task_deadline_text is stored in mInfoText. The activity later uses that field to show
    // the deadline, so the field name and the id differ on purpose and must stay paired as
    // written.
    view = finder.findRequiredView(source, R.id.task_deadline_text, "field 'mInfoText'");
    target.mInfoText = finder.castView(view, R.id.task_deadline_text, "field 'mInfoText'");
    // The four sections (execute time, notify, repeat, review) each bind the same quartet: a
    // clickable row layout, an icon, a label text and a clear button. The activity relies on this
    // shape when it tints icons and toggles the clear buttons.
    view = finder.findRequiredView(source, R.id.linear_execute_time, "field 'mExecuteTimeLayout'");
    target.mExecuteTimeLayout = finder.castView(view, R.id.linear_execute_time, "field 'mExecuteTimeLayout'");
    view = finder.findRequiredView(source, R.id.icon_execute_time, "field 'mExecuteTimeIcon'");
    target.mExecuteTimeIcon = finder.castView(view, R.id.icon_execute_time, "field 'mExecuteTimeIcon'");
    view = finder.findRequiredView(source, R.id.text_execute_time, "field 'mExecuteTimeText'");
    target.mExecuteTimeText = finder.castView(view, R.id.text_execute_time, "field 'mExecuteTimeText'");
    view = finder.findRequiredView(source, R.id.image_execute_time, "field 'mExecuteTimeImage'");
    target.mExecuteTimeImage = finder.castView(view, R.id.image_execute_time, "field 'mExecuteTimeImage'");
    view = finder.findRequiredView(source, R.id.linear_execute_notify, "field 'mNotifyLayout'");
    target.mNotifyLayout = finder.castView(view, R.id.linear_execute_notify, "field 'mNotifyLayout'");
    view = finder.findRequiredView(source, R.id.icon_execute_notify, "field 'mNotifyIcon'");
    target.mNotifyIcon = finder.castView(view, R.id.icon_execute_notify, "field 'mNotifyIcon'");
    view = finder.findRequiredView(source, R.id.text_execute_notify, "field 'mNotifyText'");
    target.mNotifyText = finder.castView(view, R.id.text_execute_notify, "field 'mNotifyText'");
    view = finder.findRequiredView(source, R.id.image_execute_notify, "field 'mNotifyImage'");
    target.mNotifyImage = finder.castView(view, R.id.image_execute_notify, "field 'mNotifyImage'");
    view = finder.findRequiredView(source, R.id.linear_execute_repeat, "field 'mRepeatLayout'");
    target.mRepeatLayout = finder.castView(view, R.id.linear_execute_repeat, "field 'mRepeatLayout'");
    view = finder.findRequiredView(source, R.id.icon_execute_repeat, "field 'mRepeatIcon'");
    target.mRepeatIcon = finder.castView(view, R.id.icon_execute_repeat, "field 'mRepeatIcon'");
    view = finder.findRequiredView(source, R.id.text_execute_repeat, "field 'mRepeatText'");
    target.mRepeatText = finder.castView(view, R.id.text_execute_repeat, "field 'mRepeatText'");
    view = finder.findRequiredView(source, R.id.image_execute_repeat, "field 'mRepeatImage'");
    target.mRepeatImage = finder.castView(view, R.id.image_execute_repeat, "field 'mRepeatImage'");
    view = finder.findRequiredView(source, R.id.linear_execute_review, "field 'mReviewLayout'");
    target.mReviewLayout = finder.castView(view, R.id.linear_execute_review, "field 'mReviewLayout'");
    view = finder.findRequiredView(source, R.id.icon_execute_review, "field 'mReviewIcon'");
    target.mReviewIcon = finder.castView(view, R.id.icon_execute_review, "field 'mReviewIcon'");
    view = finder.findRequiredView(source, R.id.text_execute_review, "field 'mReviewText'");
    target.mReviewText = finder.castView(view, R.id.text_execute_review, "field 'mReviewText'");
    view = finder.findRequiredView(source, R.id.image_execute_review, "field 'mReviewImage'");
    target.mReviewImage = finder.castView(view, R.id.image_execute_review, "field 'mReviewImage'");
  }

  /**
   * Sets the same 21 fields that bind assigns back to null, so no stale view is kept after
   * unbinding. A field bound above but missing here would keep its view referenced.
   */
  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mTagText = null;
    target.mContentEdit = null;
    target.mContentLayout = null;
    target.mInfoText = null;
    target.mExecuteTimeLayout = null;
    target.mExecuteTimeIcon = null;
    target.mExecuteTimeText = null;
    target.mExecuteTimeImage = null;
    target.mNotifyLayout = null;
    target.mNotifyIcon = null;
    target.mNotifyText = null;
    target.mNotifyImage = null;
    target.mRepeatLayout = null;
    target.mRepeatIcon = null;
    target.mRepeatText = null;
    target.mRepeatImage = null;
    target.mReviewLayout = null;
    target.mReviewIcon = null;
    target.mReviewText = null;
    target.mReviewImage = null;
  }
}
