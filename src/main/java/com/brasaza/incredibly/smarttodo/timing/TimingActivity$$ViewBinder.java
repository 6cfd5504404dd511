/*
 * Connects TimingActivity's view fields to the views of its layout through ButterKnife's
 * ViewBinder contract, and releases them again. bind has to run after the layout is set and before
 * any of these fields is read. unbind clears the same ten fields that bind fills.
 */
package com.brasaza.incredibly.smarttodo.timing;

import android.view.View;

import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;

public class TimingActivity$$ViewBinder<T extends com.brasaza.incredibly.smarttodo.timing.TimingActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Looks up each id in source with findRequiredView, which fails with the quoted field
   * description if the view is missing. castView then converts the view to the field's declared
   * type. A layout that lacks any of the ten ids therefore stops binding, rather than leaving a
   * field null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.activity_time, "field 'mMainLayout'");
    target.mMainLayout = finder.castView(view, R.id.activity_time, "field 'mMainLayout'");
    view = finder.findRequiredView(source, R.id.image_task_timer, "field 'mTimeView'");
    target.mTimeView = finder.castView(view, R.id.image_task_timer, "field 'mTimeView'");
    view = finder.findRequiredView(source, R.id.timely_first, "field 'mTimelyFirst'");
    target.mTimelyFirst = finder.castView(view, R.id.timely_first, "field 'mTimelyFirst'");
    view = finder.findRequiredView(source, R.id.timely_second, "field 'mTimelySecond'");
    target.mTimelySecond = finder.castView(view, R.id.timely_second, "field 'mTimelySecond'");
    view = finder.findRequiredView(source, R.id.timely_three, "field 'mTimelyThree'");
    target.mTimelyThree = finder.castView(view, R.id.timely_three, "field 'mTimelyThree'");
    view = finder.findRequiredView(source, R.id.timely_four, "field 'mTimelyFour'");
    target.mTimelyFour = finder.castView(view, R.id.timely_four, "field 'mTimelyFour'");
    view = finder.findRequiredView(source, R.id.text_task_indicator, "field 'mTaskIndicatorText'");
    target.mTaskIndicatorText = finder.castView(view, R.id.text_task_indicator, "field 'mTaskIndicatorText'");
    view = finder.findRequiredView(source, R.id.text_task_title, "field 'mTaskTitleText'");
    target.mTaskTitleText = finder.castView(view, R.id.text_task_title, "field 'mTaskTitleText'");
    view = finder.findRequiredView(source, R.id.layout_result, "field 'resultLayout'");
    target.resultLayout = finder.castView(view, R.id.layout_result, "field 'resultLayout'");
    view = finder.findRequiredView(source, R.id.info_layout, "field 'infoLayout'");
    target.infoLayout = finder.castView(view, R.id.info_layout, "field 'infoLayout'");
  }

  /**
   * Sets every field that bind filled back to null, so the activity holds no view references once
   * unbinding has happened.
   */
  @Override public void unbind(T target) {
    target.mMainLayout = null;
    target.mTimeView = null;
    target.mTimelyFirst = null;
    target.mTimelySecond = null;
    target.mTimelyThree = null;
    target.mTimelyFour = null;
    target.mTaskIndicatorText = null;
    target.mTaskTitleText = null;
    target.resultLayout = null;
    target.infoLayout = null;
  }
}
