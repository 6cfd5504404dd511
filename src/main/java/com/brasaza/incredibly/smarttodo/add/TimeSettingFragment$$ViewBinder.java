/*
 * Binds the list view and the hint text of a TimeSettingFragment from the fragment's inflated
 * layout and clears both on unbind. The fragment binds in onCreateView and again in onViewCreated
 * and unbinds in onDestroyView, after which both fields stay null until the view is built again.
 */
package com.brasaza.incredibly.smarttodo.add;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.view.XRecyclerView;

// Generated code from Butter Knife. Do not modify!
public class TimeSettingFragment$$ViewBinder<T extends TimeSettingFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.text_hint_up, "field 'textHintUp'");
    target.textHintUp = finder.castView(view, R.id.text_hint_up, "field 'textHintUp'");
  }

  @Override
  public void unbind(T target) {
    target.mRecyclerView = null;
    target.textHintUp = null;
  }
}
