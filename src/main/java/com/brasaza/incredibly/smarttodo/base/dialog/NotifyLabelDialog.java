/*
 * Builds an AlertDialog for choosing an advance-notice label from a count and a time unit, either
 * creating a new Label or editing the one supplied. The constructor inflates the label layout,
 * fills both spinners, and preselects them from the label or from the defaults of position 5 and
 * minutes. create() attaches a listener that keeps the 提前…通知 hint current and adds the create
 * button. That button turns the chosen unit into a type constant and refuses a combination
 * LabelStore already holds for notify use. It then passes the label to the callback registered
 * with setCallback.
 */
package com.brasaza.incredibly.smarttodo.base.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.listener.Callback;
import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.provider.LabelStore;
import com.brasaza.incredibly.smarttodo.base.util.Const;
import com.brasaza.incredibly.smarttodo.base.util.Util;

import java.util.List;

/**
 * 提前通知标签对话框
 */
public class NotifyLabelDialog {
	private final View mView;
	
	/**
	 * When null, the create button builds a new label; a label passed to the constructor is edited
	 * in place instead.
	 */
	private Label mLabel;
	private Callback mCallback;
	
	private final ArrayAdapter<Integer> mCountAdapter;
	private final ArrayAdapter<String> mSuffixAdapter;
	private final TextView mHintText;
	private final AppCompatSpinner mCountSpinner;
	private final AppCompatSpinner mSuffixSpinner;
	
	public NotifyLabelDialog(Context context, Label label) {
		mLabel = label;
		mView = LayoutInflater.from(context).inflate(R.layout.layout_label, null);
		mHintText = ButterKnife.findById(mView, R.id.text_hint);
		mCountSpinner = ButterKnife.findById(mView, R.id.count_spinner);
		mSuffixSpinner = ButterKnife.findById(mView, R.id.suffix_spinner);
		
		String[] suffix = new String[]{"分钟", "小时", "天", "周", "月"};
		mSuffixAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, suffix);
		mSuffixSpinner.setAdapter(mSuffixAdapter);
		mSuffixSpinner.setSelection(0);
		
		List<Integer> counts = Util.getIntegerList(60);
		mCountAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, counts);
		mCountSpinner.setAdapter(mCountAdapter);
		mCountSpinner.setSelection(5);
		
		if (label == null) {
			// 创建标签默认数据
			mSuffixSpinner.setSelection(0);
			mCountSpinner.setSelection(5);
			mHintText.setText("提前5分钟通知");
		} else {
			int count = label.count;
			// label.count serves both as the count spinner position and as the index into counts
			// for the hint text.
			mCountSpinner.setSelection(count);
			int type = label.type;
			int suffixPosition = 0;
			// Type values outside the five unit constants keep position 0, so such a label shows
			// as minutes.
			if (type == Const.TIME_TYPE_MINUTE) {
				suffixPosition = 0;
			} else if (type == Const.TIME_TYPE_HOUR) {
				suffixPosition = 1;
			}
			if (type == Const.TIME_TYPE_DAY) {
				suffixPosition = 2;
			}
			if (type == Const.TIME_TYPE_WEEK) {
				suffixPosition = 3;
			}
			if (type == Const.TIME_TYPE_MONTH) {
				suffixPosition = 4;
			}
			mSuffixSpinner.setSelection(suffixPosition);
			mHintText.setText("提前" + counts.get(count) + suffix[suffixPosition] + "通知");
		}
	}
	
	/**
	 * 创建对话框
	 *
	 * @return 对话框
	 */
	public AlertDialog create() {
		mSuffixSpinner.setOnItemSelectedListener(mOnItemClickListener);
		mCountSpinner.setOnItemSelectedListener(mOnItemClickListener);
		// AlertDialog dismisses itself after a button click, so an early return in onClick only
		// skips the callback.
		AlertDialog.Builder builder = new AlertDialog.Builder(mView.getContext())
				.setTitle("设置一个通知习惯")
				.setView(mView)
				.setNegativeButton("创建", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int countPosition = mCountSpinner.getSelectedItemPosition();
						int suffixPosition = mSuffixSpinner.getSelectedItemPosition();
						Integer count = mCountAdapter.getItem(countPosition);
						String suffix = mSuffixAdapter.getItem(suffixPosition);
						
						if (count == null || suffix == null) {
							return;
						}
						
						int type = Const.TIME_TYPE_MINUTE; // default type: minute
						if ("分钟".equals(suffix)) {
							type = Const.TIME_TYPE_MINUTE;
						} else if ("小时".equals(suffix)) {
							type = Const.TIME_TYPE_HOUR;
						} else if ("天".equals(suffix)) {
							type = Const.TIME_TYPE_DAY;
						} else if ("周".equals(suffix)) {
							type = Const.TIME_TYPE_WEEK;
						} else if ("月".equals(suffix)) {
							type = Const.TIME_TYPE_MONTH;
						}
						
						// A zero count is stored as minutes whatever unit was picked. So 0天 and
						// 0小时 both become type minute with count 0, and the duplicate check treats
						// them as one label.
						if (count == 0) {
							type = Const.TIME_TYPE_MINUTE;
						}

						LabelStore store = LabelStore.getInstance();
						// If a notify label with this type and count already exists, creation
						// stops with a toast and the callback is not called.
						boolean isExist = store.isExist(mView.getContext(), Label.USE_FOR_NOTIFY, type, count);
						if (isExist) {
							Toast.makeText(mView.getContext(), "已有相同习惯存在", Toast.LENGTH_SHORT).show();
							return;
						}

						if (mLabel == null) {
							mLabel = new Label(Label.USE_FOR_NOTIFY, type, count);
						} else {
							mLabel.type = type;
							mLabel.count = count;
						}

						if (mCallback != null) {
							mCallback.onUpdate(mLabel);
						}
					}
				});
		
		return builder.create();
	}
	
	/**
	 * 在对话框完成标签创建时回调
	 */
	public void setCallback(Callback callback) {
		mCallback = callback;
	}
	
	/**
	 * Attached to both spinners, it reads both current selections instead of using the position
	 * argument; count 30 with 分钟 shows 提前30分钟通知.
	 */
	private AdapterView.OnItemSelectedListener mOnItemClickListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			int countPosition = mCountSpinner.getSelectedItemPosition();
			int suffixPosition = mSuffixSpinner.getSelectedItemPosition();
			Integer count = mCountAdapter.getItem(countPosition);
			String suffix = mSuffixAdapter.getItem(suffixPosition);
			if (count == null || suffix == null) {
				return;
			}
			
			mHintText.setText("提前" + count + suffix + "通知");
		}
	};
}
