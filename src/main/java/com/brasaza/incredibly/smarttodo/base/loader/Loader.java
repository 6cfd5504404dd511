/*
 * Seeds default data on first launch, arms the next reminder alarm, clones repeating tasks for
 * today, and creates or deletes notifies, reviews and repeats. Local work goes through the store
 * singletons, and each remote change is a Bmob batch issued only afterwards. Each batch callback
 * pairs results with the submitted list by index, so both lists must keep the same order. Rows
 * that did not reach the backend get a Sync entry from getSync. Successful inserts store the new
 * objectId and delete the Sync row. Any method that adds, moves or deletes notifies calls
 * prepareNotifies afterwards so the one shared alarm targets the earliest remaining notify.
 */
package com.brasaza.incredibly.smarttodo.base.loader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.bmob.v3.BmobBatch;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListListener;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Repeat;
import com.brasaza.incredibly.smarttodo.base.model.Review;
import com.brasaza.incredibly.smarttodo.base.model.Sync;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.model.User;
import com.brasaza.incredibly.smarttodo.base.provider.LabelStore;
import com.brasaza.incredibly.smarttodo.base.provider.NotifyStore;
import com.brasaza.incredibly.smarttodo.base.provider.RepeatStore;
import com.brasaza.incredibly.smarttodo.base.provider.ReviewStore;
import com.brasaza.incredibly.smarttodo.base.provider.SyncStore;
import com.brasaza.incredibly.smarttodo.base.provider.TagStore;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.base.util.Const;
import com.brasaza.incredibly.smarttodo.service.AlarmIntentService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Has no fields; its state lives in the store singletons, default SharedPreferences, the alarm
 * service and the backend.
 */
public class Loader {

    /**
     * Writes PREFS_FIRST_BOOT as false only after all seeding, so a call that throws part-way
     * leaves the flag true and the next call seeds again from the start.
     */
    public static void prepareFirstBoot(Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isFirstBoot = sp.getBoolean(Const.PREFS_FIRST_BOOT, true);
        if (isFirstBoot) {

            LabelStore store = LabelStore.getInstance();
            // Seven delay presets: 5 min, 30 min, 1 h, 2 h, 4 h, 1 day, 1 week.
            store.updateSafely(context, new Label(Label.USE_FOR_DELAY, Const.TIME_TYPE_MINUTE, 5));
            store.updateSafely(context, new Label(Label.USE_FOR_DELAY, Const.TIME_TYPE_MINUTE, 30));
            store.updateSafely(context, new Label(Label.USE_FOR_DELAY, Const.TIME_TYPE_HOUR, 1));
            store.updateSafely(context, new Label(Label.USE_FOR_DELAY, Const.TIME_TYPE_HOUR, 2));
            store.updateSafely(context, new Label(Label.USE_FOR_DELAY, Const.TIME_TYPE_HOUR, 4));
            store.updateSafely(context, new Label(Label.USE_FOR_DELAY, Const.TIME_TYPE_DAY, 1));
            store.updateSafely(context, new Label(Label.USE_FOR_DELAY, Const.TIME_TYPE_WEEK, 1));

            // The zero-minute notify label is the only seeded label marked isDefault.
            Label notify = new Label(Label.USE_FOR_NOTIFY, Const.TIME_TYPE_MINUTE, 0);
            notify.isDefault = true;
            store.updateSafely(context, notify);
            store.updateSafely(context, new Label(Label.USE_FOR_NOTIFY, Const.TIME_TYPE_MINUTE, 3));
            store.updateSafely(context, new Label(Label.USE_FOR_NOTIFY, Const.TIME_TYPE_MINUTE, 5));
            store.updateSafely(context, new Label(Label.USE_FOR_NOTIFY, Const.TIME_TYPE_MINUTE, 15));
            store.updateSafely(context, new Label(Label.USE_FOR_NOTIFY, Const.TIME_TYPE_MINUTE, 30));
            store.updateSafely(context, new Label(Label.USE_FOR_NOTIFY, Const.TIME_TYPE_HOUR, 1));
            store.updateSafely(context, new Label(Label.USE_FOR_NOTIFY, Const.TIME_TYPE_HOUR, 2));
            store.updateSafely(context, new Label(Label.USE_FOR_NOTIFY, Const.TIME_TYPE_DAY, 2));
            // Review presets; the two curve labels carry counts 4 and 6, which
            // createReviewsByLabels uses as the number of curve reviews to create.
            store.updateSafely(context, new Label(Label.USE_FOR_REVIEW, Const.TIME_TYPE_DAY, 1));
            store.updateSafely(context, new Label(Label.USE_FOR_REVIEW, Const.TIME_TYPE_DAY, 2));
            store.updateSafely(context, new Label(Label.USE_FOR_REVIEW, Const.TIME_TYPE_DAY, 4));
            store.updateSafely(context, new Label(Label.USE_FOR_REVIEW, Const.TIME_TYPE_WEEK, 1));
            store.updateSafely(context, new Label(Label.USE_FOR_REVIEW, Const.TIME_TYPE_WEEKEND, 1));
            store.updateSafely(context, new Label(Label.USE_FOR_REVIEW, Const.TIME_TYPE_MONTH, 1));
            store.updateSafely(context, new Label(Label.USE_FOR_REVIEW, Const.TIME_TYPE_CURVE, 4));
            store.updateSafely(context, new Label(Label.USE_FOR_REVIEW, Const.TIME_TYPE_CURVE, 6));

            // The tag is stored locally and pushed remotely, and its name is saved as the default
            // tag. tag.id is read after the store call for every sample task below.
            Tag tag = new Tag(Tag.DEFAULT, false);
            TagStore.getInstance().updateSafely(context, tag);
            TagStore.getInstance().pushRemote(context, tag);
            sp.edit().putString(Const.DEFAULT_TAG, tag.name).apply();

            TaskStore ts = TaskStore.getInstance();
            // Four sample tasks share the default tag; their numbered titles are inserted in the
            // order 1, 3, 2, 4. Each deadline is moved 6 ms before the constructor's value.
            Task task = new Task("1.向右滑动推进或完成任务,向左滑动可以回退任务。", true, false);
            task.deadline -= 6L;
            task.tagId = tag.id;
            ts.updateSafely(context, task);
            Task task1 = new Task("3.长按可以删除任务", false, false);
            task1.deadline -= 6L;
            task1.tagId = tag.id;
            ts.updateSafely(context, task1);
            Task task2 = new Task("2.点击颜色块将计时执行任务。", true, true);
            task2.deadline -= 6L;
            task2.tagId = tag.id;
            ts.updateSafely(context, task2);
            Task task3 = new Task("4.可以为任务创建复习计划。", false, true);
            task3.deadline -= 6L;
            task3.tagId = tag.id;
            ts.updateSafely(context, task3);

            // Each preference goes in its own edit with apply(), so every write is queued
            // separately.
            sp.edit().putBoolean(Const.PREFS_FIRST_BOOT, false).apply();
            // The six curve intervals 1, 2, 4, 7, 15 and 30 match the fallbacks that
            // createReviewsByLabels passes to getInt.
            sp.edit().putInt(Const.PREFS_CURVE_1_COUNT, 1).apply();
            sp.edit().putInt(Const.PREFS_CURVE_2_COUNT, 2).apply();
            sp.edit().putInt(Const.PREFS_CURVE_3_COUNT, 4).apply();
            sp.edit().putInt(Const.PREFS_CURVE_4_COUNT, 7).apply();
            sp.edit().putInt(Const.PREFS_CURVE_5_COUNT, 15).apply();
            sp.edit().putInt(Const.PREFS_CURVE_6_COUNT, 30).apply();
            // The colour is stored as the resolved int, not as a resource id.
            sp.edit().putInt(Const.PREFS_THEME_COLOR, context.getResources().getColor(R.color.color_theme_5)).apply();
        }
    }

    /**
     * Schedules one alarm for the notify returned by loadFirstNotify. If that returns null,
     * nothing is scheduled and the alarm set before, whose notify is gone, is cancelled.
     */
    public static void prepareNotifies(Context context) {

        NotifyStore ns = NotifyStore.getInstance();
        Notify n = ns.loadFirstNotify(context);
        if (n != null) {

            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            // AlarmIntentService receives both the notify id and its task id in the extras.
            Intent intent = new Intent(context, AlarmIntentService.class);
            Bundle extras = new Bundle();
            extras.putInt(AlarmIntentService.KEY_NOTIFY_ID, n.id);
            extras.putInt(AlarmIntentService.KEY_ALARM_TASK_ID, n.taskId);
            intent.putExtras(extras);

            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notify,
            // so each call replaces the extras and the earlier alarm: only one notify is armed at
            // a time.
            PendingIntent pendingIntent = PendingIntent.getService(context, 1,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // From API 23 the alarm may fire during Doze; from API 19 it is exact; below that,
            // set() is already exact on those platforms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, n.notifyAt, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, n.notifyAt, pendingIntent);
            } else {

                alarmManager.set(AlarmManager.RTC_WAKEUP, n.notifyAt, pendingIntent);
            }
        } else {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getService(context, 1,
                    new Intent(context, AlarmIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * For each repeat with a linked task whose weekday mask includes today, stores a fresh copy of
     * the task due today. If a user is logged in, the copies are also inserted remotely.
     */
    public static void prepareRepeatTasks(final Context context) {

        final User user = User.getCurrentUser(User.class);
        DateTime today = DateTime.now();
        // Joda numbers days 1 for Monday to 7 for Sunday.
        final int week = today.getDayOfWeek();
        List<BmobObject> items = new ArrayList<>();
        List<Repeat> repeats = RepeatStore.getInstance().loadAll(context);
        for (Repeat repeat : repeats) {

            // Repeats whose task is gone are skipped, not deleted; clearRepeats removes them.
            Task task = TaskStore.getInstance().loadTaskByRepeatId(context, repeat.id);
            if (task == null) continue;

            // Example: count 0x41 matches on Monday through bit 0x40 and on Sunday through 0x1,
            // and on no other day.
            int count = repeat.count;
            // Weekday bitmask: 0x40 is Monday down to 0x1 for Sunday
            if (week == 1 && (count & 0x40) != 0
                    || week == 2 && (count & 0x20) != 0
                    || week == 3 && (count & 0x10) != 0
                    || week == 4 && (count & 0x8) != 0
                    || week == 5 && (count & 0x4) != 0
                    || week == 6 && (count & 0x2) != 0
                    || week == 7 && (count & 0x1) != 0) {

                // The clone restarts at state 0 with maxState 1, new timestamps and no comment.
                Task newTask = task.clone();
                newTask.state = 0;
                newTask.maxState = 1;
                newTask.createAt = System.currentTimeMillis();
                newTask.updateAt = System.currentTimeMillis();
                newTask.comment = null;
                // Deadline is 23:59:59 today; the millisecond part keeps the value from now.
                newTask.deadline = today.secondOfDay().withMaximumValue().getMillis();

                // A negative executeAt means no start time, normalised to -1. Otherwise the clone
                // gets today's date with the original hour and minute, and seconds from now: 08:30
                // on an earlier day at 14:12:05 becomes 08:30:05 today.
                if (task.executeAt < 0) {
                    newTask.executeAt = -1;
                } else {
                    DateTime dateTime = new DateTime(task.executeAt);
                    DateTime newTime = today.hourOfDay().setCopy(dateTime.getHourOfDay())
                            .minuteOfHour().setCopy(dateTime.getMinuteOfHour());
                    newTask.executeAt = newTime.getMillis();
                }
                // Set even when user is null, so local-only clones carry no user.
                newTask.user = user;
                items.add(newTask);
                TaskStore.getInstance().updateSafely(context, newTask);
            }
        }

        // Clones are stored locally above; a successful remote insert adds their objectIds.
        if (user != null) {

            // Issued after every clone is stored locally, so a remote failure never loses a clone.
            // If e is non-null, nothing is written for any item.
            new BmobBatch().insertBatch(items).doBatch(new QueryListListener<BatchResult>() {
                @Override
                public void done(List<BatchResult> results, BmobException e) {
                    if (e == null) {
                        int count = results.size();
                        for (int i = 0; i < count; i++) {

                            // items holds only the clones, so the cast matches; index i pairs each
                            // clone with its result.
                            Task task = (Task) items.get(i);
                            BatchResult result = results.get(i);
                            if (result.isSuccess()) {

                                // Stores the clone again so the local row keeps its remote
                                // objectId.
                                task.setObjectId(result.getObjectId());
                                TaskStore.getInstance().updateSafely(context, task);
                            } else {

                                // The clone has no objectId yet, so getSync gets false as on the
                                // other insert paths.
                                Sync sync = TaskStore.getSync(task, false);
                                SyncStore.getInstance().updateSafely(context, sync);
                            }
                        }

                    }
                }
            });
        }
    }

    /**
     * Deletes notifies that needClearNotifies reports, both locally and remotely.
     */
    public static void clearNotifies(final Context context) {

        NotifyStore ns = NotifyStore.getInstance();
        final List<BmobObject> items = new ArrayList<>();
        // Read before clearInvalidNotifies runs, so the list reflects the rows as they were before
        // the local clear.
        List<Notify> notifies = ns.needClearNotifies(context);
        ns.clearInvalidNotifies(context);
        for (Notify notify : notifies) {

            notify.updateAt = System.currentTimeMillis();
            // Notifies without an objectId were never uploaded, so they and their Sync rows are
            // just deleted locally. The others are queued for remote deletion.
            if (TextUtils.isEmpty(notify.getObjectId())) {
                ns.deleteById(context, notify.id);
                SyncStore.getInstance().deleteNotifyById(context, notify.id);
            } else {

                items.add(notify);
            }
        }

        // Runs whether or not a user is logged in, and also when items is empty. Successes are
        // only logged.
        new BmobBatch().deleteBatch(items).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> results, BmobException e) {
                if (e == null) {
                    for (int i = 0; i < results.size(); i++) {

                        Notify notify = (Notify) items.get(i);
                        BatchResult result = results.get(i);
                        if (result.isSuccess()) {

                            Log.i(Const.TAG, "第" + i + "个成功：" + result.getObjectId() + "," + result.getUpdatedAt());
                        } else {

                            // A failed remote delete records a Sync entry with the flag true.
                            SyncStore.getInstance().updateSafely(context, NotifyStore.getSync(notify, true));
                        }
                    }
                }
            }
        });
    }

    /**
     * Deletes every notify of the task, locally and remotely, and re-arms the alarm.
     */
    public static void clearNotifiesByTaskId(final Context context, final int taskId) {

        NotifyStore ns = NotifyStore.getInstance();
        // Loaded before the local delete so the list is still available for Sync entries below.
        final List<Notify> notifies = ns.loadAllByTaskId(context, taskId);
        ns.deleteByTaskId(context, taskId);
        SyncStore.getInstance().deleteNotifyByTaskId(context, taskId);
        // One of the deleted notifies may be the one armed, so the alarm is rescheduled at once.
        prepareNotifies(context);

        User user = User.getCurrentUser(User.class);
        // Without a user nothing is sent; a Sync entry is recorded for each deleted notify.
        if (user == null) {

            for (Notify item : notifies) {

                SyncStore.getInstance().updateSafely(context, NotifyStore.getSync(item, true));
            }
        } else {

            // Only rows updated before this moment are selected, so a notify saved remotely after
            // this call is left alone.
            BmobQuery<Notify> query = new BmobQuery<>();
            query.addWhereEqualTo("user", user.getObjectId());
            query.addWhereEqualTo("taskId", taskId);
            query.addWhereLessThan("updateAt", System.currentTimeMillis());

            Observable<List<Notify>> observable = query.findObjectsObservable(Notify.class);
            // The query runs on the io scheduler; on success the found rows are deleted in one
            // batch, and on failure the error action runs.
            observable.subscribeOn(Schedulers.io()).subscribe(new Action1<List<Notify>>() {
                @Override
                public void call(List<Notify> items) {

                    // The deletes come from the remote result, not from the local list, so Sync
                    // entries on a failed delete use the remote copies.
                    final List<BmobObject> deletes = new ArrayList<>();
                    for (Notify item : items) deletes.add(item);
                    new BmobBatch().deleteBatch(deletes).doBatch(new QueryListListener<BatchResult>() {
                        @Override
                        public void done(List<BatchResult> results, BmobException e) {
                            if (e == null) {
                                for (int i = 0; i < results.size(); i++) {

                                    Notify item = (Notify) deletes.get(i);
                                    BatchResult result = results.get(i);
                                    if (!result.isSuccess()) {

                                        SyncStore.getInstance().updateSafely(context, NotifyStore.getSync(item, true));
                                    }
                                }
                            }
                        }
                    });
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {

                    // When the query fails, every locally loaded notify gets a Sync entry with the
                    // flag true.
                    for (Notify item : notifies) {

                        SyncStore.getInstance().updateSafely(context, NotifyStore.getSync(item, true));
                    }
                }
            });
        }
    }

    /**
     * Follows clearNotifiesByTaskId for reviews, without any alarm step.
     */
    public static void clearReviewsByTaskId(final Context context, final int taskId) {

        // Read before the local delete so the error path can still build Sync entries.
        final List<Review> reviews = ReviewStore.getInstance().loadByTaskId(context, taskId);
        ReviewStore.getInstance().deleteByTaskId(context, taskId);
        SyncStore.getInstance().deleteReviewByTaskId(context, taskId);

        User user = User.getCurrentUser(User.class);
        // Without a user, a Sync entry is recorded for each review.
        if (user == null) {

            for (Review item : reviews) {

                SyncStore.getInstance().updateSafely(context, ReviewStore.getSync(item, true));
            }
        } else {

            // Same filter as for notifies: this user, this task, updateAt before now.
            BmobQuery<Review> query = new BmobQuery<>();
            query.addWhereEqualTo("user", user.getObjectId());
            query.addWhereEqualTo("taskId", taskId);
            query.addWhereLessThan("updateAt", System.currentTimeMillis());

            Observable<List<Review>> observable = query.findObjectsObservable(Review.class);
            // Per-item failures get a Sync entry built from the remote copy; a query error uses
            // the local list.
            observable.subscribeOn(Schedulers.io()).subscribe(new Action1<List<Review>>() {
                @Override
                public void call(List<Review> items) {

                    final List<BmobObject> deletes = new ArrayList<>();
                    for (Review item : items) deletes.add(item);
                    new BmobBatch().deleteBatch(deletes).doBatch(new QueryListListener<BatchResult>() {
                        @Override
                        public void done(List<BatchResult> results, BmobException e) {
                            if (e == null) {
                                for (int i = 0; i < results.size(); i++) {

                                    Review item = (Review) deletes.get(i);
                                    BatchResult result = results.get(i);
                                    if (!result.isSuccess()) {

                                        SyncStore.getInstance().updateSafely(context, ReviewStore.getSync(item, true));
                                    }
                                }
                            }
                        }
                    });
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {

                    for (Review item : reviews) {

                        SyncStore.getInstance().updateSafely(context, ReviewStore.getSync(item, true));
                    }
                }
            });
        }
    }

    /**
     * Deletes repeats that no task references any more.
     */
    public static void clearRepeats(final Context context) {

        List<Repeat> repeats = RepeatStore.getInstance().loadAll(context);
        final List<BmobObject> items = new ArrayList<>();
        for (Repeat repeat : repeats) {

            // A count of 0 means no task uses this repeat id.
            int count = TaskStore.getInstance().getCountByRepeatId(context, repeat.id);
            if (count == 0) {

                RepeatStore.getInstance().deleteById(context, repeat.id);
                // Rows without an objectId are only deleted locally; the rest are timestamped and
                // queued for remote deletion.
                if (TextUtils.isEmpty(repeat.getObjectId())) continue;
                repeat.updateAt = System.currentTimeMillis();
                items.add(repeat);
            }
        }

        // Issued without checking for a user, and also when items is empty.
        new BmobBatch().deleteBatch(items).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> results, BmobException e) {
                if (e == null) {

                    for (int i = 0; i < results.size(); i++) {

                        Repeat item = (Repeat) items.get(i);
                        BatchResult result = results.get(i);
                        // Failure is read from getError here rather than isSuccess; a non-null
                        // error records a Sync entry.
                        BmobException ex = result.getError();
                        if (ex != null) {

                            Sync sync = RepeatStore.getSync(item, true);
                            SyncStore.getInstance().updateSafely(context, sync);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds one Notify per label and stores those that fall in the future, then re-arms the alarm
     * and inserts them remotely.
     */
    public static void createNotifiesByLabels(final Context context, Task task, List<Label> labels) {

        // Null or empty labels return before any work, so prepareNotifies is not called.
        if (labels == null || labels.size() == 0) return;
        final User user = User.getCurrentUser(User.class);
        final List<BmobObject> items = new ArrayList<>();

        long executeAt = task.executeAt;
        for (Label label : labels) {

            boolean canNotify = false;
            Notify notify = new Notify();
            notify.type = label.type;
            notify.count = label.count;
            notify.updateAt = System.currentTimeMillis();
            notify.taskId = task.id;
            notify.user = user;

            // With a start time, notifyAt is computed from the label and executeAt and kept only
            // if it is later than now.
            if (executeAt != -1) {
                notify.computeNotifyTime(label, executeAt);
                if (notify.notifyAt > System.currentTimeMillis()) canNotify = true;
            } else {
                // Without a start time (-1), only TIME_TYPE_FIX labels qualify. Their notifyAt is
                // not computed here, so the check uses whatever value the Notify already holds.
                if (label.type == Const.TIME_TYPE_FIX && notify.notifyAt > System.currentTimeMillis())
                    canNotify = true;
            }

            // Stored locally with a Sync entry first; the entry stays unless the remote insert
            // succeeds.
            if (canNotify) {

                NotifyStore.getInstance().updateSafely(context, notify);
                Sync sync = NotifyStore.getSync(notify, false);
                SyncStore.getInstance().updateSafely(context, sync);
                items.add(notify);
            }
        }

        // Called after every new notify is stored, so the earliest one can be armed.
        prepareNotifies(context);
        if (user != null) {

            // Nothing is sent without a user; the Sync entries written above remain.
            new BmobBatch().insertBatch(items).doBatch(new QueryListListener<BatchResult>() {
                @Override
                public void done(List<BatchResult> results, BmobException e) {
                    if (e == null) {
                        for (int i = 0; i < results.size(); i++) {

                            Notify n = (Notify) items.get(i);
                            BatchResult result = results.get(i);
                            BmobException ex = result.getError();
                            // On success the objectId is stored and the Sync row deleted; a failed
                            // item keeps its Sync row.
                            if (ex == null) {

                                n.setObjectId(result.getObjectId());
                                NotifyStore.getInstance().updateSafely(context, n);
                                SyncStore.getInstance().deleteNotifyById(context, n.id);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Creates the review schedule for a task from one label and sets task.maxState; the task
     * itself is changed in place but not stored here.
     */
    public static void createReviewsByLabels(final Context context, Task task, Label curve) {

        User user = User.getCurrentUser(User.class);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        List<Review> reviews = new ArrayList<>();
        // A null curve creates no reviews and leaves task state untouched; with a user an empty
        // insert batch is still issued.
        if (curve != null) {

            int type = curve.type;
            int count = curve.count;
            // Curve type makes count reviews. Review i takes its interval from
            // PREFS_CURVE_i_COUNT; count 4 gives intervals 1, 2, 4 and 7 with indices 1 to 4.
            if (type == Const.TIME_TYPE_CURVE) {

                for (int i = 1; i <= count; i++) {

                    Review review = null;
                    if (i == 1) review = new Review(Const.TIME_TYPE_CURVE, sp.getInt(Const.PREFS_CURVE_1_COUNT, 1), i);
                    else if (i == 2) review = new Review(Const.TIME_TYPE_CURVE, sp.getInt(Const.PREFS_CURVE_2_COUNT, 2), i);
                    else if (i == 3) review = new Review(Const.TIME_TYPE_CURVE, sp.getInt(Const.PREFS_CURVE_3_COUNT, 4), i);
                    else if (i == 4) review = new Review(Const.TIME_TYPE_CURVE, sp.getInt(Const.PREFS_CURVE_4_COUNT, 7), i);
                    else if (i == 5) review = new Review(Const.TIME_TYPE_CURVE, sp.getInt(Const.PREFS_CURVE_5_COUNT, 15), i);
                    else if (i == 6) review = new Review(Const.TIME_TYPE_CURVE, sp.getInt(Const.PREFS_CURVE_6_COUNT, 30), i);
                    review.taskId = task.id;
                    review.user = user;
                    reviews.add(review);
                }
                // One state per review plus one, so count 4 gives maxState 5.
                task.maxState = count + 1;
            } else {
                // A weekend label always gives one review with count 1, whatever the label's
                // count.
                if (type == Const.TIME_TYPE_WEEKEND) {

                    Review r = new Review(type, 1, 1);
                    r.taskId = task.id;
                    r.user = user;
                    reviews.add(r);
                    task.maxState = 2;
                } else {

                    // Any other type gives a single review with the label's own count; maxState 2
                    // covers one review.
                    Review r = new Review(type, count, 1);
                    r.taskId = task.id;
                    r.user = user;
                    reviews.add(r);
                    task.maxState = 2;
                }
            }

            // Every review is stored with a Sync entry before any remote call.
            for (Review review : reviews) {

                review.user = user;
                ReviewStore.getInstance().updateSafely(context, review);
                Sync sync = ReviewStore.getSync(review, false);
                SyncStore.getInstance().updateSafely(context, sync);
            }
            // The task restarts at state 0 for any non-null curve.
            task.state = 0;
        }

        // items copies reviews as BmobObject so the index order matches the results.
        if (user != null) {

            final List<BmobObject> items = new ArrayList<>();
            for (Review review : reviews) items.add(review);
            new BmobBatch().insertBatch(items).doBatch(new QueryListListener<BatchResult>() {
                @Override
                public void done(List<BatchResult> results, BmobException e) {
                    if (e == null) {
                        for (int i = 0; i < results.size(); i++) {
                            Review r = (Review) items.get(i);
                            BatchResult result = results.get(i);
                            BmobException ex = result.getError();
                            // Success stores the objectId and deletes the Sync row; failures keep
                            // it.
                            if (ex == null) {

                                r.setObjectId(result.getObjectId());
                                ReviewStore.getInstance().updateSafely(context, r);
                                SyncStore.getInstance().deleteReviewById(context, r.id);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Moves every notify of the task to match a new executeAt, then re-arms the alarm and pushes
     * changes remotely.
     */
    public static void recreateNotifiesByTaskId(final Context context, int taskId, long executeAt) {

        final List<Notify> notifies = NotifyStore.getInstance().loadAllByTaskId(context, taskId);
        // A task without notifies returns at once, without touching the alarm.
        if (notifies == null || notifies.size() == 0) return;
        final User user = User.getCurrentUser(User.class);
        final List<BmobObject> adds = new ArrayList<>();
        final List<BmobObject> updates = new ArrayList<>();

        long now = System.currentTimeMillis();
        for (Notify notify : notifies) {

            notify.user = user;
            // Each notify is recomputed from executeAt alone, using the type and count it already
            // holds.
            notify.computeNotifyTime(executeAt);
            notify.updateAt = System.currentTimeMillis();
            // Notifies now in the past are skipped: not stored, no Sync entry, in neither batch. A
            // notifyAt equal to now is kept.
            if (notify.notifyAt < now) continue;

            NotifyStore.getInstance().updateSafely(context, notify);
            Sync sync = NotifyStore.getSync(notify, true);
            SyncStore.getInstance().updateSafely(context, sync);
            // No objectId means the row was never uploaded, so it goes to the insert batch; the
            // others are updated.
            if (TextUtils.isEmpty(notify.getObjectId())) {

                adds.add(notify);
            } else {

                updates.add(notify);
            }
        }

        // Armed once right away, then again after each batch callback.
        prepareNotifies(context);
        if (user != null) {

            // The insert and update batches run independently; neither waits for the other.
            new BmobBatch().insertBatch(adds).doBatch(new QueryListListener<BatchResult>() {
                @Override
                public void done(List<BatchResult> results, BmobException e) {
                    if (e == null) {
                        for (int i = 0; i < results.size(); i++) {

                            Notify notify = (Notify) adds.get(i);
                            BatchResult result = results.get(i);
                            BmobException ex = result.getError();
                            if (ex == null) {

                                notify.setObjectId(result.getObjectId());
                                NotifyStore.getInstance().updateSafely(context, notify);
                                SyncStore.getInstance().deleteNotifyById(context, notify.id);
                            }
                        }
                    }
                    // Runs even when the batch failed, so the alarm always reflects the stored
                    // notifies.
                    Loader.prepareNotifies(context);
                }
            });

            // A successful update only deletes the Sync row; the local row already holds the new
            // time.
            new BmobBatch().updateBatch(updates).doBatch(new QueryListListener<BatchResult>() {
                @Override
                public void done(List<BatchResult> results, BmobException e) {
                    if (e == null) {
                        for (int i = 0; i < results.size(); i++) {

                            Notify n = (Notify) updates.get(i);
                            BatchResult result = results.get(i);
                            BmobException ex = result.getError();
                            if (ex == null) {
                                SyncStore.getInstance().deleteNotifyById(context, n.id);
                            }
                        }
                    }
                    // Re-arms the alarm after the update batch, whatever its outcome.
                    Loader.prepareNotifies(context);
                }
            });
        }
    }
}
