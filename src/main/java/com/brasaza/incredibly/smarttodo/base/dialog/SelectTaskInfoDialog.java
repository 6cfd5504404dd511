/*
 * Shows a single-choice dialog over the four combinations of important and hard. It preselects the
 * combination given to the constructor and reports each tap back to the callback as two flags.
 */
package com.brasaza.incredibly.smarttodo.base.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.brasaza.incredibly.smarttodo.base.util.Const;

/**
 * 任务重要、困难程度选择对话框
 */
public class SelectTaskInfoDialog {
    /**
     * Position i stands for important = i < 2 and hard = i is even.
     */
    private static final String[] ITEMS = new String[]{Const.TYPE_IMPORTANT_HARD_LABEL,
        Const.TYPE_IMPORTANT_EASY_LABEL, Const.TYPE_HARD_LABEL, Const.TYPE_EASY_LABEL};

    private final Context mContext;
    private final boolean mImportant;
    private final boolean mHard;
    private Callback mCallback;

    public SelectTaskInfoDialog(Context context, boolean important, boolean hard) {
        mContext = context;
        mImportant = important;
        mHard = hard;
    }

    public AlertDialog create() {
        // Inverts the ITEMS rule. For example, important=false and hard=true gives 2+0 = 2;
        // tapping that row gives which<2 false and 2%2==0 true, so the same pair comes back.
        int checked = (mImportant ? 0 : 2) + (mHard ? 0 : 1);
        return new AlertDialog.Builder(mContext)
            .setTitle("任务属性")
            .setSingleChoiceItems(ITEMS, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The callback is read here because it is set after create().
                    if (mCallback != null) {
                        // Fires on every tap, including a tap on the row already checked. Nothing
                        // here dismisses the dialog.
                        mCallback.onSelect(which < 2, which % 2 == 0);
                    }
                }
            })
            .create();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        void onSelect(boolean important, boolean hard);
    }
}
