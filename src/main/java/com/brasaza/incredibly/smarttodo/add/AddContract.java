/*
 * Splits the add-task screen into a presenter that opens pickers and dialogs or reads stored
 * records, and a view that only displays what the presenter hands back. The view receives a
 * deadline, a fixed time, an execute-time label, a review label, notify labels or a repeat. The
 * boolean that comes with reviews, notifies and repeat is decided by the presenter for each case.
 */
package com.brasaza.incredibly.smarttodo.add;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.model.Repeat;

import java.util.List;

public interface AddContract {
    interface View {
        void showDeadline(long deadLineMillis);

        void showFixTime(long fixTimeMillis);

        void showExeTime(Label label);

        void showReviews(Label firstReviewLabel, boolean needCreated);

        void showNotifies(List<Label> notifyLabels, boolean needCreated);

        void showRepeat(Repeat repeat, boolean needCreated);
    }

    interface Presenter {
        void setExecuteDuration(AppCompatActivity act);

        void setDeadline(Context ctx, long deadLineTimeMillis);

        void setRepeat(Context ctx, Repeat repeat);

        void setReview(Context ctx, Label firstReviewLabel);

        void setNotify(AppCompatActivity act, List<Label> timeLabels);

        void initReview(Context ctx, int taskId, boolean isEdit);

        void initNotify(Context ctx, int taskId, boolean isEdit);
    }

}
