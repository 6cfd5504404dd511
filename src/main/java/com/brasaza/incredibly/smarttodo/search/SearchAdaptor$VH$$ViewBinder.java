/*
 * Wires the two views of a SearchAdaptor.VH row: bind finds text_title and image_delete in the
 * given source through the Finder, casts them and stores them in the holder's fields, and unbind
 * sets both fields back to null so the holder no longer references those views.
 */
package com.brasaza.incredibly.smarttodo.search;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;

public class SearchAdaptor$VH$$ViewBinder<T extends SearchAdaptor.VH> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.text_title, "field 'mTitleText'");
        target.mTitleText = finder.castView(view, R.id.text_title, "field 'mTitleText'");
        view = finder.findRequiredView(source, R.id.image_delete, "field 'mDeleteImage'");
        target.mDeleteImage = finder.castView(view, R.id.image_delete, "field 'mDeleteImage'");
    }

    @Override
    public void unbind(T target) {
        target.mTitleText = null;
        target.mDeleteImage = null;
    }
}
