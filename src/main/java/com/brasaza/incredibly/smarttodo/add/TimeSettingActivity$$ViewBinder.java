/*
 * Fills the toolbar, view pager, tab layout and title text fields of a TimeSettingActivity from
 * its content view, and clears them again on unbind. bind has to run after setContentView, because
 * each id goes through findRequiredView, which fails with the quoted field description when the
 * view is absent; TimeSettingActivity.onCreate keeps that order.
 */
package com.brasaza.incredibly.smarttodo.add;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;

// Generated code from Butter Knife. Do not modify!
public class TimeSettingActivity$$ViewBinder<T extends TimeSettingActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.view_pager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.tab_layout, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.tab_layout, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.title_text, "field 'mTitleText'");
    target.mTitleText = finder.castView(view, R.id.title_text, "field 'mTitleText'");
  }

  @Override
  public void unbind(T target) {
    // Nulling the fields drops the activity's references to its views.
    target.mToolbar = null;
    target.mViewPager = null;
    target.mTabLayout = null;
    target.mTitleText = null;
  }
}
