/*
 * Wires the five views of one settings row into a SettingAdaptor.Holder and releases them again.
 * bind looks each id up in the row view passed as source, casts it to the field's declared type
 * and stores it on the holder, and unbind sets the same five fields back to null. The Holder
 * constructor reaches bind through ButterKnife.bind before it attaches click listeners to these
 * fields.
 */
package com.brasaza.incredibly.smarttodo.add;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;

public class SettingAdaptor$Holder$$ViewBinder<T extends SettingAdaptor.Holder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when an id is absent, so the row
    // layout must keep all five ids.
    view = finder.findRequiredView(source, R.id.label_image, "field 'mLabelImage'");
    target.mLabelImage = finder.castView(view, R.id.label_image, "field 'mLabelImage'");
    view = finder.findRequiredView(source, R.id.layout, "field 'mLayout'");
    target.mLayout = finder.castView(view, R.id.layout, "field 'mLayout'");
    view = finder.findRequiredView(source, R.id.text_view, "field 'mTextView'");
    target.mTextView = finder.castView(view, R.id.text_view, "field 'mTextView'");
    view = finder.findRequiredView(source, R.id.checked_default, "field 'mCheckBox'");
    target.mCheckBox = finder.castView(view, R.id.checked_default, "field 'mCheckBox'");
    view = finder.findRequiredView(source, R.id.layout_place_holder, "field 'mPlaceHolderLayout'");
    target.mPlaceHolderLayout = finder.castView(view, R.id.layout_place_holder, "field 'mPlaceHolderLayout'");
  }

  @Override
  public void unbind(T target) {
    target.mLabelImage = null;
    target.mLayout = null;
    target.mTextView = null;
    target.mCheckBox = null;
    target.mPlaceHolderLayout = null;
  }
}
