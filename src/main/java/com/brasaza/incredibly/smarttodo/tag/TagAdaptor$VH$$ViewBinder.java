/*
 * Binds the four view fields of TagAdaptor.VH from a row view by resource id, and clears them
 * again on unbind.
 */
package com.brasaza.incredibly.smarttodo.tag;

import android.view.View;

import butterknife.ButterKnife;

public class TagAdaptor$VH$$ViewBinder<T extends TagAdaptor.VH> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name in its message when the id is absent from
    // the row, and castView converts the found view to the field's type.
    view = finder.findRequiredView(source, com.brasaza.incredibly.smarttodo.R.id.relative_layout, "field 'mRelativeLayout'");
    target.mRelativeLayout = finder.castView(view, com.brasaza.incredibly.smarttodo.R.id.relative_layout, "field 'mRelativeLayout'");
    view = finder.findRequiredView(source, com.brasaza.incredibly.smarttodo.R.id.hide_image, "field 'mHideImage'");
    target.mHideImage = finder.castView(view, com.brasaza.incredibly.smarttodo.R.id.hide_image, "field 'mHideImage'");
    view = finder.findRequiredView(source, com.brasaza.incredibly.smarttodo.R.id.text_title, "field 'mTitleText'");
    target.mTitleText = finder.castView(view, com.brasaza.incredibly.smarttodo.R.id.text_title, "field 'mTitleText'");
    view = finder.findRequiredView(source, com.brasaza.incredibly.smarttodo.R.id.text_count, "field 'mStatisticText'");
    target.mStatisticText = finder.castView(view, com.brasaza.incredibly.smarttodo.R.id.text_count, "field 'mStatisticText'");
  }

  @Override public void unbind(T target) {
    // Every field set in bind is nulled here, so the holder keeps no view references after
    // unbinding.
    target.mRelativeLayout = null;
    target.mHideImage = null;
    target.mTitleText = null;
    target.mStatisticText = null;
  }
}
