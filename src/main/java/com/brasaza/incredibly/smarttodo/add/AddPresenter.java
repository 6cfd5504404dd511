/*
 * Drives the add or edit task form: each setter opens a MaterialDialog or TimePickerView and, on
 * the user's choice, calls back into the single view held from construction. Label lists come from
 * LabelStore and are sorted with Util.sortLabel before being shown, so dialog positions match list
 * positions. The init methods read a task's existing reviews or notifies, or the stored defaults
 * for a new task, on an RxJava io thread and deliver the result on the main thread. The "custom"
 * neutral buttons open separate label dialogs whose Callback feeds the new label straight back to
 * the view.
 */
package com.brasaza.incredibly.smarttodo.add;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bigkoo.pickerview.TimePickerView;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.dialog.ExeTimeLabelDialog;
import com.brasaza.incredibly.smarttodo.base.dialog.NotifyLabelDialog;
import com.brasaza.incredibly.smarttodo.base.dialog.ReviewLabelDialog;
import com.brasaza.incredibly.smarttodo.base.listener.Callback;
import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Repeat;
import com.brasaza.incredibly.smarttodo.base.model.Review;
import com.brasaza.incredibly.smarttodo.base.provider.LabelStore;
import com.brasaza.incredibly.smarttodo.base.provider.NotifyStore;
import com.brasaza.incredibly.smarttodo.base.provider.ReviewStore;
import com.brasaza.incredibly.smarttodo.base.util.Const;
import com.brasaza.incredibly.smarttodo.base.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AddPresenter implements AddContract.Presenter {
    private AddContract.View mView;

    public AddPresenter(AddContract.View view) {
        mView = view;
    }

    @Override
    public void setExecuteDuration(final AppCompatActivity act) {
        // Sorting before building the dialog matters because the selection callback maps the
        // clicked position back into this same list.
        final List<Label> timeLabels = LabelStore.getInstance().loadDelayLabels(act);
        Util.sortLabel(timeLabels);
        // Starting with -1 below leaves no item preselected; a tap reports the label at that
        // position directly to the view.
        new MaterialDialog.Builder(act)
                .title(R.string.setting_execute_time)
                .items(timeLabels)
                .theme(Theme.LIGHT)
                .negativeText("准确时间")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // The negative button swaps the label list for an exact date-time picker
                        // whose result goes through showFixTime instead of showExeTime.
                        setExecuteTime(act);
                    }
                })
                .neutralText("自定义习惯")
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        // The ExeTimeLabelDialog is opened with no existing label, and whatever it
                        // reports through onUpdate is shown as the chosen execute time.
                        ExeTimeLabelDialog d = new ExeTimeLabelDialog(act, null);
                        d.setCallback(new Callback() {
                            @Override
                            public void onUpdate(Label label) {
                                mView.showExeTime(label);
                            }
                        });
                        AlertDialog alertDialog = d.create();
                        alertDialog.show();
                    }
                })
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        Label label = timeLabels.get(which);
                        if (label != null) {
                            mView.showExeTime(label);
                        }
                        return true;
                    }
                })
                .show();
    }

    @Override
    public void setDeadline(Context ctx, long deadLineTimeMillis) {
        // The picker is centred on the current deadline and spans five years either side of its
        // year; a deadline in year Y allows Y-5 through Y+5.
        DateTime then = new DateTime(deadLineTimeMillis);
        TimePickerView.Builder builder = new TimePickerView.Builder(ctx, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Only the picked instant in milliseconds reaches the view; cancelling the picker
                // calls nothing.
                mView.showDeadline(date.getTime());
            }
        })
                .setType(TimePickerView.Type.YEAR_MONTH_DAY_HOUR_MIN)
                .setSubmitText("确定")
                .setContentSize(18)
                .setTitleSize(20)
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setLineSpacingMultiplier(1.5f)
                .setSubmitColor(Color.BLACK)
                .setCancelColor(Color.BLACK)
                .setContentSize(20)
                .setRange(then.getYear() - 5, then.getYear() + 5)
                .setDate(then.toCalendar(Locale.getDefault()))
                .setLabel("年", "月", "日", "时", "分", "秒")
                .isCenterLabel(false)
                .isDialog(false);
        TimePickerView pvTime = builder.build();
        pvTime.show();
    }

    private void setExecuteTime(AppCompatActivity act) {
        // Unlike setDeadline, the range and starting point come from the current moment rather
        // than from any value passed in.
        DateTime now = new DateTime();
        TimePickerView.Builder builder = new TimePickerView.Builder(act, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                mView.showFixTime(date.getTime());
            }
        })
                .setType(TimePickerView.Type.YEAR_MONTH_DAY_HOUR_MIN)
                .setSubmitText("确定")
                .setContentSize(18)
                .setTitleSize(20)
                .setLineSpacingMultiplier(1.5f)
                .setSubmitColor(Color.BLACK)
                .setCancelColor(Color.BLACK)
                .setContentSize(20)
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setRange(now.getYear() - 5, now.getYear() + 5)
                .setDate(now.toCalendar(Locale.getDefault()))
                .setLabel("年", "月", "日", "时", "分", "秒")
                .isCenterLabel(false)
                .isDialog(false);
        TimePickerView pvTime = builder.build();
        pvTime.show();
    }

    @Override
    public void setRepeat(Context ctx, final Repeat repeat) {
        // With no repeat passed in, the empty array leaves every day unchecked when the dialog
        // opens.
        Integer[] repeats = new Integer[0];
        if (repeat != null) {
            repeats = Util.getRepeatIndices(repeat.count);
        }
        // alwaysCallMultiChoiceCallback makes the callback run on every toggle, so ticking the
        // first entry can fill in the rest at once.
        new MaterialDialog.Builder(ctx)
                .title("设置重复")
                .theme(Theme.LIGHT)
                .items("全选", "周一", "周二", "周三", "周四", "周五", "周六", "周日")
                .alwaysCallMultiChoiceCallback()
                .itemsCallbackMultiChoice(repeats, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // index 0 is the "select all" entry
                        boolean isSelectAll = false;
                        for (int i = 0; i < which.length; i++) {
                            if (which[i] == 0) {
                                isSelectAll = true;
                                break;
                            }
                        }

                        if (isSelectAll) {
                            // The whole selection is replaced by the indices Util derives from
                            // 127, rather than added to what was already checked.
                            dialog.setSelectedIndices(Util.getRepeatIndices(127));
                        }
                        return true;
                    }
                })
                .positiveText("完成")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The selection is read from the dialog at confirm time, so it includes
                        // any changes made by the select-all handler.
                        Integer[] integers = dialog.getSelectedIndices();
                        // The checked indices are folded back into one int and written into the
                        // passed-in Repeat, or a new one when none was passed, so the caller's
                        // object changes in place before the view is told.
                        int newRepeat = Util.getRepeatMask(integers);
                        Repeat chosen = repeat != null ? repeat : new Repeat();
                        chosen.count = newRepeat;
                        mView.showRepeat(chosen, true);
                    }
                })
                .show();
    }

    @Override
    public void setReview(final Context ctx, Label firstReviewLabel) {
        // The stored review labels are sorted first so that the index found below is a position in
        // the list the dialog shows.
        final List<Label> labels = LabelStore.getInstance().loadReviewLabels(ctx);
        Util.sortLabel(labels);
        int index = -1;
        if (firstReviewLabel != null) {
            // indexOf relies on Label equality; if the current label is absent it returns -1 and
            // nothing is preselected, as when no label is passed.
            index = labels.indexOf(firstReviewLabel);
        }

        new MaterialDialog.Builder(ctx)
                .title("复习计划")
                .neutralText("自定义习惯")
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // The custom review dialog reports its new label straight to the view with
                        // the flag set to true, without adding it to this list.
                        ReviewLabelDialog d = new ReviewLabelDialog(ctx, null);
                        d.setCallback(new Callback() {
                            @Override
                            public void onUpdate(Label label) {
                                mView.showReviews(label, true);
                            }
                        });
                        AlertDialog alertDialog = d.create();
                        alertDialog.show();
                    }
                })
                .items(labels)
                .theme(Theme.LIGHT)
                .itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        Label label = labels.get(which);
                        // A choice from the list is always reported with the flag true, since it
                        // comes from the user rather than from stored data.
                        mView.showReviews(label, true);
                        return true;
                    }
                })
                .show();

    }

    @Override
    public void setNotify(final AppCompatActivity act, List<Label> timeLabels) {
        // The stored notify labels are merged with the task's current ones, skipping any the list
        // already contains, so every current label can be shown and checked.
        final List<Label> labels = LabelStore.getInstance().loadNotifyLabels(act);
        for (Label label : timeLabels) {
            if (!labels.contains(label)) {
                labels.add(label);
            }
        }

        // Sorting must happen before the indices below are computed, because it moves items; for
        // example stored [A, C] plus current [B] may sort to [A, B, C], giving preselected index 1
        // for B.
        Util.sortLabel(labels);

        final ArrayList<Integer> selectedIndices = new ArrayList<>();
        for (Label label : timeLabels) {
            if (labels.contains(label)) {
                selectedIndices.add(labels.indexOf(label));
            }
        }

        // The list is copied into a boxed Integer array because that is the type
        // itemsCallbackMultiChoice takes for the initial selection.
        final int count = selectedIndices.size();
        final Integer[] indices = new Integer[count];
        for (int i = 0; i < count; i++) {
            indices[i] = selectedIndices.get(i);
        }

        // autoDismiss(false) keeps this dialog open after the neutral button, so a custom label
        // can be added to it; the positive handler therefore dismisses it itself.
        new MaterialDialog.Builder(act)
                .title(R.string.setting_notify_time)
                .items(labels)
                .theme(Theme.LIGHT)
                .alwaysCallMultiChoiceCallback()
                .itemsCallbackMultiChoice(indices, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        return true;
                    }
                })
                .autoDismiss(false)
                .neutralText("自定义习惯")
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        // The AlertDialog is created before the callback is set so the callback
                        // can close it once the new label arrives.
                        final NotifyLabelDialog d = new NotifyLabelDialog(act, null);
                        final AlertDialog alertDialog = d.create();
                        d.setCallback(new Callback() {
                            @Override
                            public void onUpdate(Label newLabel) {
                                alertDialog.dismiss();

                                // A label already present in LabelStore is neither appended nor
                                // selected here.
                                if (!LabelStore.getInstance().isExist(act, newLabel)) {
                                    // The label is appended to both labels and the
                                    // dialog's items, which keeps their positions aligned for the
                                    // positive button's index lookup.
                                    labels.add(newLabel);
                                    ArrayList<CharSequence> items = dialog.getItems();

                                    // The appended item's position equals the old item count; with
                                    // three items it lands at index 3, which is what gets added to
                                    // the selection.
                                    int len = 1;
                                    if (items != null) {
                                        len = items.size();
                                    }

                                    items.add(newLabel.toString());
                                    Integer[] indices = dialog.getSelectedIndices();
                                    if (indices == null) {
                                        indices = new Integer[0];
                                    }
                                    // Collecting into a set keeps the earlier ticks and avoids a
                                    // repeated index when the new one is merged in.
                                    Set<Integer> set = new HashSet<>();
                                    for (int i = 0; i < indices.length; i++) {
                                        set.add(indices[i]);
                                    }
                                    // keep the previous selection and also select the appended item
                                    set.add(len);

                                    Integer[] newIndices = new Integer[set.size()];
                                    dialog.setSelectedIndices(set.toArray(newIndices));
                                    // Without this refresh the dialog would not show the appended
                                    // row or the updated ticks.
                                    dialog.notifyItemsChanged();
                                }
                            }
                        });

                        alertDialog.show();
                    }
                })
                .positiveText("创建")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Each checked position is turned back into its Label, giving the full
                        // list of chosen notify times in dialog order.
                        List<Label> notifyLabels = new ArrayList<Label>();
                        Integer[] integers = dialog.getSelectedIndices();
                        // Selected positions are mapped into labels, which only
                        // works while it stays aligned with the dialog's items.
                        for (int i = 0; i < integers.length; i++) {
                            notifyLabels.add(labels.get(integers[i]));
                        }
                        dialog.dismiss();

                        // The flag is always true here because the list reflects the user's
                        // confirmed choice.
                        mView.showNotifies(notifyLabels, true);
                    }
                })
                .show();
    }

    @Override
    public void initReview(final Context ctx, final int taskId, final boolean isEditMode) {
        // An AtomicBoolean lets the flag set inside the io-thread map be read later by the
        // subscriber on the main thread; a plain local could not be reassigned from the anonymous
        // class.
        final AtomicBoolean needCreated = new AtomicBoolean(false);
        Observable.just(taskId)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Integer, Label>() {
                    @Override
                    public Label call(Integer s) {
                        Label firstReviewLabel = null;
                        // In edit mode the task's stored reviews decide the label and the flag
                        // stays false; for a new task the stored default is used and the flag is
                        // true only if one exists.
                        if (isEditMode) {
                            List<Review> reviews = ReviewStore.getInstance().loadByTaskId(ctx, taskId);
                            if (reviews.size() > 0) {
                                Review review = reviews.get(0);
                                // A curve-type review is rebuilt as one label carrying the number
                                // of stored reviews, e.g. four curve reviews give a curve label
                                // with count 4; any other type is built from the first review
                                // alone.
                                if (review.type == Const.TIME_TYPE_CURVE) {
                                    firstReviewLabel = new Label(Label.USE_FOR_REVIEW, Const.TIME_TYPE_CURVE, reviews.size());
                                } else {
                                    firstReviewLabel = Label.create(review);
                                }
                            }
                        } else {
                            firstReviewLabel = LabelStore.getInstance().loadDefaultReview(ctx);
                            needCreated.set(firstReviewLabel != null);
                        }
                        return firstReviewLabel;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Label>() {
                    @Override
                    public void call(Label label) {
                        mView.showReviews(label, needCreated.get());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On any error the view is still called, with no label and whatever the
                        // flag held when the failure happened.
                        mView.showReviews(null, needCreated.get());
                    }
                });
    }

    @Override
    public void initNotify(final Context ctx, final int taskId, final boolean isEditMode) {
        // Same threading and flag scheme as initReview, but the result is a list of labels.
        final AtomicBoolean needCreated = new AtomicBoolean(false);
        Observable.just(taskId)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Integer, List<Label>>() {
                    @Override
                    public List<Label> call(Integer s) {
                        List<Label> notifyLabels = new ArrayList<Label>();
                        if (isEditMode) {
                            // In edit mode each stored Notify of the task becomes one label and
                            // the flag stays false; for a new task the default notifies are used
                            // and the flag is true only when there is at least one.
                            List<Notify> notifies = NotifyStore.getInstance().loadAllByTaskId(ctx, taskId);
                            for (Notify notify : notifies) {
                                notifyLabels.add(Label.create(notify));
                            }

                        } else {
                            notifyLabels = LabelStore.getInstance().loadDefaultNotifies(ctx);
                            needCreated.set(notifyLabels != null && notifyLabels.size() > 0);
                        }
                        // Sorting here, on the io thread, hands the view the labels already in
                        // display order.
                        Util.sortLabel(notifyLabels);
                        return notifyLabels;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Label>>() {
                    @Override
                    public void call(List<Label> labels) {
                        mView.showNotifies(labels, needCreated.get());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // As in initReview, a failure still reaches the view, with a null list.
                        mView.showNotifies(null, needCreated.get());
                    }
                });
    }
}
