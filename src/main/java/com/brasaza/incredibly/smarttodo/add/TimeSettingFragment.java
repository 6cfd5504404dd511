/*
 * One page of the label settings screen, where the index passed to newInstance picks the kind of
 * label: 0 delay, 1 notify, 2 review. onViewCreated builds a SettingAdaptor, registers this
 * fragment as its listener and loads that kind of label from LabelStore. The add menu item and row
 * taps open the page's dialog, and every dialog reports back through mCallback, which merges the
 * label into the list and saves it; default toggles and deletions come back through the listener
 * methods.
 */
package com.brasaza.incredibly.smarttodo.add;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.dialog.ExeTimeLabelDialog;
import com.brasaza.incredibly.smarttodo.base.dialog.NotifyLabelDialog;
import com.brasaza.incredibly.smarttodo.base.dialog.ReviewLabelDialog;
import com.brasaza.incredibly.smarttodo.base.listener.Callback;
import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.provider.LabelStore;
import com.brasaza.incredibly.smarttodo.base.util.Util;
import com.brasaza.incredibly.smarttodo.base.view.DivideItemDecoration;
import com.brasaza.incredibly.smarttodo.base.view.XRecyclerView;

public class TimeSettingFragment extends Fragment implements SettingAdaptor.OnItemClickListener {
    /**
     * Page index read from the arguments in onCreate; values other than 0, 1 and 2 load nothing
     * and open no dialog.
     */
    private int mPosition;
    private SettingAdaptor mSettingAdaptor;
    @Bind(R.id.recycler_view)
    XRecyclerView mRecyclerView;
    @Bind(R.id.text_hint_up)
    TextView textHintUp;
    private Vibrator mVibrator;

    /**
     * Shared by every dialog, for new and edited labels alike: a short vibration, then addLabel
     * updates or inserts the row, the list scrolls to it, and the label is written to the store.
     */
    private Callback mCallback = new Callback() {
        @Override
        public void onUpdate(Label label) {
            mVibrator.vibrate(50);
            mSettingAdaptor.addLabel(label);
            // getPosition is read after addLabel, so the scroll target is the label's sorted
            // place.
            mRecyclerView.scrollToPosition(mSettingAdaptor.getPosition(label));
            LabelStore.getInstance().updateSafely(getContext(), label);
        }
    };

    public static TimeSettingFragment newInstance(int position) {
        TimeSettingFragment timeSettingFragment = new TimeSettingFragment();
        Bundle extra = new Bundle();
        // Arguments survive fragment recreation, unlike a constructor parameter, so onCreate reads
        // the page kind from here.
        extra.putInt("STATISTIC_TYPE", position);
        timeSettingFragment.setArguments(extra);
        return timeSettingFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt("STATISTIC_TYPE");
        // Without this onCreateOptionsMenu is not called and the add item never appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_item_time_setting, container, false);
        ButterKnife.bind(this,v);
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        mSettingAdaptor = new SettingAdaptor();
        mSettingAdaptor.setOnItemClickListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mSettingAdaptor);
        mRecyclerView.addItemDecoration(new DivideItemDecoration(1));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setEmptyView(view.findViewById(R.id.empty_view));
        mRecyclerView.setEmptyCount(0);
        textHintUp.setTypeface(Util.getActiveFont());
        loadLabels();
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_label,menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertDialog dialog = null;
        // The dialog gets null here, where onItemClick passes the tapped label; either way the
        // result comes back through mCallback.
        if(item.getItemId() == R.id.action_add){
            if(mPosition == 0){
                ExeTimeLabelDialog labelDialog = new ExeTimeLabelDialog(getContext(),null);
                labelDialog.setCallback(mCallback);
                dialog = labelDialog.create();
            }else if(mPosition == 1){
                NotifyLabelDialog labelDialog = new NotifyLabelDialog(getContext(),null);
                labelDialog.setCallback(mCallback);
                dialog = labelDialog.create();
            }else if(mPosition == 2){
                ReviewLabelDialog labelDialog = new ReviewLabelDialog(getContext(),null);
                labelDialog.setCallback(mCallback);
                dialog = labelDialog.create();
            }

            if(dialog!=null){
                dialog.show();
            }
            mVibrator.vibrate(50);
        }
        // Returns true for every menu item, whether or not it is the add action.
        return true;
    }

    /**
     * Only the store method for this page's kind is called; replaceData ignores a null result and
     * keeps the empty list.
     */
    private void loadLabels() {
        if(mPosition == 0){
            mSettingAdaptor.replaceData(LabelStore.getInstance().loadDelayLabels(getContext()));
        }else if(mPosition == 1){
            mSettingAdaptor.replaceData(LabelStore.getInstance().loadNotifyLabels(getContext()));
        }else if(mPosition == 2){
            mSettingAdaptor.replaceData(LabelStore.getInstance().loadReviewLabels(getContext()));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onViewCreated builds a fresh adapter and reloads from the store.
        ButterKnife.unbind(this);
        mSettingAdaptor = null;
    }

    @Override
    public void onItemClick(final Label label, int position) {
        AlertDialog dialog = null;
        if(mPosition == 0){
            ExeTimeLabelDialog labelDialog = new ExeTimeLabelDialog(getContext(),label);
            labelDialog.setCallback(mCallback);
            dialog = labelDialog.create();
        }else if(mPosition == 1){
            NotifyLabelDialog labelDialog = new NotifyLabelDialog(getContext(),label);
            labelDialog.setCallback(mCallback);
            dialog = labelDialog.create();
        }else if(mPosition == 2){
            ReviewLabelDialog labelDialog = new ReviewLabelDialog(getContext(),label);
            labelDialog.setCallback(mCallback);
            dialog = labelDialog.create();
        }

        if(dialog!=null){
            dialog.show();
        }

    }

    @Override
    public void onItemLongClick(final Label label , final int position) {
        // Deletion happens only if the Snackbar action is tapped. The position captured at long
        // press is reused then. Once the page's view is gone there is no list to update, and the
        // page reloads its labels from the store when it comes back.
        Snackbar.make(mRecyclerView,"删除习惯?", Snackbar.LENGTH_LONG)
                .setAction("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSettingAdaptor != null) {
                            mSettingAdaptor.delete(label,position);
                        }
                        // The store delete runs even when the adapter is gone.
                        LabelStore.getInstance().delete(getContext(),label);
                    }
                }).show();
    }

    @Override
    public void onChange(Label label,int position) {
        if(mPosition == 0){
            mSettingAdaptor.refreshSingleItem(position);
        }else if(mPosition == 1){
            mSettingAdaptor.refreshMultiItem(position);
        }else if(mPosition == 2){
            mSettingAdaptor.refreshSingleItem(position);
        }
    }
}
