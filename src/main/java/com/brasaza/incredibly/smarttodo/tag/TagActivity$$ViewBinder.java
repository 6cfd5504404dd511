/*
 * Binds TagActivity's toolbar, tag list, hint text, name input layout and field, default and hide
 * switches, and editor layout to their views by id, and nulls the same eight fields on unbind.
 * Each findRequiredView fails when its id is absent from the layout, and castView fails when the
 * found view does not match the field's type.
 */
package com.brasaza.incredibly.smarttodo.tag;

import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.view.XRecyclerView;

public class TagActivity$$ViewBinder<T extends com.brasaza.incredibly.smarttodo.tag.TagActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The finder searches source, so its layout must already be inflated when bind runs, as
   * TagActivity ensures by binding after setContentView.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mXRecyclerView'");
    target.mXRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mXRecyclerView'");
    view = finder.findRequiredView(source, R.id.text_hint_up, "field 'textHintUp'");
    target.textHintUp = finder.castView(view, R.id.text_hint_up, "field 'textHintUp'");
    view = finder.findRequiredView(source, R.id.text_input_layout, "field 'mTagLayout'");
    target.mTagLayout = finder.castView(view, R.id.text_input_layout, "field 'mTagLayout'");
    view = finder.findRequiredView(source, R.id.text_input_edit, "field 'mTagEdit'");
    target.mTagEdit = finder.castView(view, R.id.text_input_edit, "field 'mTagEdit'");
    view = finder.findRequiredView(source, R.id.default_switch, "field 'mDefaultSwitch'");
    target.mDefaultSwitch = finder.castView(view, R.id.default_switch, "field 'mDefaultSwitch'");
    view = finder.findRequiredView(source, R.id.hide_switch, "field 'mHideSwitch'");
    target.mHideSwitch = finder.castView(view, R.id.hide_switch, "field 'mHideSwitch'");
    view = finder.findRequiredView(source, R.id.relative_layout, "field 'mEditLayout'");
    target.mEditLayout = finder.castView(view, R.id.relative_layout, "field 'mEditLayout'");
  }

  /**
   * Unbinding clears every view reference set in bind, so the activity holds no views once
   * unbound.
   */
  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mXRecyclerView = null;
    target.textHintUp = null;
    target.mTagLayout = null;
    target.mTagEdit = null;
    target.mDefaultSwitch = null;
    target.mHideSwitch = null;
    target.mEditLayout = null;
  }
}
