/*
 * Connects the view fields of a MainActivity to the views in its layout, and disconnects them
 * again. bind looks up each of eleven ids in the source through the finder, casts the found view
 * to the field's declared type and stores it on the target. The quoted field name goes into each
 * lookup so that a failure can name the field. unbind clears the same eleven fields so the target
 * no longer holds its views.
 */
package com.brasaza.incredibly.smarttodo.main;

import android.view.View;

import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each required lookup is followed by a cast with the same id, so a view of the wrong type for
   * its field fails here at bind time rather than at first use.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'");
    target.mDrawerLayout = finder.castView(view, R.id.drawer_layout, "field 'mDrawerLayout'");
    view = finder.findRequiredView(source, R.id.app_bar, "field 'mAppBarLayout'");
    target.mAppBarLayout = finder.castView(view, R.id.app_bar, "field 'mAppBarLayout'");
    view = finder.findRequiredView(source, R.id.title_text, "field 'mTitleText'");
    target.mTitleText = finder.castView(view, R.id.title_text, "field 'mTitleText'");
    view = finder.findRequiredView(source, R.id.navigation_view, "field 'mNavigationView'");
    target.mNavigationView = finder.castView(view, R.id.navigation_view, "field 'mNavigationView'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.refresh_layout, "field 'mRefreshLayout'");
    target.mRefreshLayout = finder.castView(view, R.id.refresh_layout, "field 'mRefreshLayout'");
    view = finder.findRequiredView(source, R.id.fab_add, "field 'mAddFab'");
    target.mAddFab = finder.castView(view, R.id.fab_add, "field 'mAddFab'");
    view = finder.findRequiredView(source, R.id.image_empty, "field 'mEmptyImage'");
    target.mEmptyImage = finder.castView(view, R.id.image_empty, "field 'mEmptyImage'");
    view = finder.findRequiredView(source, R.id.text_hint_up, "field 'mHintUpText'");
    target.mHintUpText = finder.castView(view, R.id.text_hint_up, "field 'mHintUpText'");
    view = finder.findRequiredView(source, R.id.text_hint_down, "field 'mHintDownText'");
    target.mHintDownText = finder.castView(view, R.id.text_hint_down, "field 'mHintDownText'");
  }

  /**
   * Clears exactly the fields bind assigned; a field added to bind must be cleared here too, or
   * the target keeps a reference to its view after unbinding.
   */
  @Override public void unbind(T target) {
    target.mDrawerLayout = null;
    target.mAppBarLayout = null;
    target.mTitleText = null;
    target.mNavigationView = null;
    target.mToolbar = null;
    target.mRecyclerView = null;
    target.mRefreshLayout = null;
    target.mAddFab = null;
    target.mEmptyImage = null;
    target.mHintUpText = null;
    target.mHintDownText = null;
  }
}
