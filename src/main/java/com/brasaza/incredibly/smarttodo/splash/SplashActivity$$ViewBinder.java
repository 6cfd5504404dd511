/*
 * Binds SplashActivity's title and version TextViews from the inflated layout by id, and clears
 * both fields on unbind; findRequiredView fails when either id is absent from the layout.
 */
package com.brasaza.incredibly.smarttodo.splash;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;

public class SplashActivity$$ViewBinder<T extends com.brasaza.incredibly.smarttodo.splash.SplashActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title_text_1, "field 'mTitleText1'");
    target.mTitleText1 = finder.castView(view, R.id.title_text_1, "field 'mTitleText1'");
    view = finder.findRequiredView(source, R.id.version_text, "field 'mVersionText'");
    target.mVersionText = finder.castView(view, R.id.version_text, "field 'mVersionText'");
  }

  /**
   * Nulling the fields drops the activity's view references once it is unbound.
   */
  @Override public void unbind(T target) {
    target.mTitleText1 = null;
    target.mVersionText = null;
  }
}
