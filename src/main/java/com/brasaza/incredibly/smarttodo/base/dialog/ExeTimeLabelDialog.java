/*
 * Builds an AlertDialog for choosing a delay label made of a count and a time unit, either
 * creating a new Label or editing the one passed in. The constructor inflates the label layout,
 * fills the count and unit spinners, and preselects them from the label or from defaults. create()
 * attaches one shared selection listener that keeps the hint text current and adds the create
 * button. That button maps the chosen unit back to a type constant and rejects a combination
 * LabelStore already holds for delay use. It then hands the resulting label to the callback set
 * through setCallback.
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
 * 执行时间标签对话框
 */
public class ExeTimeLabelDialog {
	
	private View mView;
	/**
	 * When null, the create button builds a new label; otherwise this object is changed in place
	 * and passed to the callback.
	 */
	private Label mLabel;
	private Callback mCallback;
	
	private final TextView hintText;
	private final AppCompatSpinner countSpinner;
	private final AppCompatSpinner suffixSpinner;
	
	private final ArrayAdapter<Integer> mCountAdapter;
	private final ArrayAdapter<String> mSuffixAdapter;
	
	public ExeTimeLabelDialog(Context context, Label label) {
		mLabel = label;
		mView = LayoutInflater.from(context).inflate(R.layout.layout_label, null);
		hintText = ButterKnife.findById(mView, R.id.text_hint);
		countSpinner = ButterKnife.findById(mView, R.id.count_spinner);
		suffixSpinner = ButterKnife.findById(mView, R.id.suffix_spinner);
		
		String[] suffix = new String[]{"分钟", "小时", "天", "周", "月"};
		mSuffixAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, suffix);
		suffixSpinner.setAdapter(mSuffixAdapter);
		
		List<Integer> counts = Util.getIntegerList(60);
		mCountAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, counts);
		countSpinner.setAdapter(mCountAdapter);
		
		if (label == null) {
			// 创建标签默认数据
			suffixSpinner.setSelection(0);
			countSpinner.setSelection(5);
			hintText.setText("5分钟之后执行");
		} else {
			int count = label.count;
			// The stored count is used directly as the spinner position, and counts.get(count)
			// below reads the same index for the hint.
			countSpinner.setSelection(count);
			int type = label.type;
			// Types outside 1–5 leave suffixPosition at 0, which shows as minutes.
			int suffixPosition = 0;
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
			suffixSpinner.setSelection(suffixPosition);
			hintText.setText(counts.get(count) + suffix[suffixPosition] + "之后执行");
		}
	}
	
	/**
	 * 创建对话框
	 *
	 * @return 对话框
	 */
	public AlertDialog create() {
		setCountOnItemClickListener();
		setSuffixOnItemClickListener();
		// AlertDialog dismisses itself after a button click, so each early return inside onClick
		// only skips the callback.
		AlertDialog.Builder builder = new AlertDialog.Builder(mView.getContext())
				.setTitle("设置一个执行时间习惯")
				.setView(mView)
				.setNegativeButton("创建", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int countPosition = countSpinner.getSelectedItemPosition();
						int suffixPosition = suffixSpinner.getSelectedItemPosition();
						Integer count = mCountAdapter.getItem(countPosition);
						String suffix = mSuffixAdapter.getItem(suffixPosition);

						if (count == null || suffix == null) {
							return;
						}

						int type = Const.TIME_TYPE_MINUTE; // default type: minute
						// The unit string is matched back to a type constant. These literals must
						// stay equal to those in the constructor's suffix array, or every choice
						// is saved as minutes.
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

						LabelStore store = LabelStore.getInstance();
						// A duplicate is a stored delay label with the same type and count; when
						// one exists, a toast is shown and no label is made or changed.
						boolean isExist = store.isExist(mView.getContext(), Label.USE_FOR_DELAY, type, count);
						if (isExist) {
							Toast.makeText(mView.getContext(), "已有相同习惯存在", Toast.LENGTH_SHORT).show();
							return;
						}

						if (mLabel == null) {
							mLabel = new Label(Label.USE_FOR_DELAY, type, count);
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
	 * 设置单位数量选中回调
	 */
	public void setSuffixOnItemClickListener() {
		suffixSpinner.setOnItemSelectedListener(mOnItemClickListener);
	}
	
	/**
	 * 设置time数量选中回调
	 */
	public void setCountOnItemClickListener() {
		countSpinner.setOnItemSelectedListener(mOnItemClickListener);
	}
	
	/**
	 * 在对话框完成标签创建或更新时回调
	 */
	public void setCallback(Callback callback) {
		mCallback = callback;
	}
	
	/**
	 * Attached to both spinners, so it ignores the position argument and rebuilds the hint from
	 * both current selections; for example, count 10 with unit 小时 gives 10小时之后执行.
	 */
	private AdapterView.OnItemSelectedListener mOnItemClickListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			int countPosition = countSpinner.getSelectedItemPosition();
			int suffixPosition = suffixSpinner.getSelectedItemPosition();
			Integer count = mCountAdapter.getItem(countPosition);
			String suffix = mSuffixAdapter.getItem(suffixPosition);
			if (count == null || suffix == null) {
				return;
			}
			
			hintText.setText(count + suffix + "之后执行");
		}
	};
}
