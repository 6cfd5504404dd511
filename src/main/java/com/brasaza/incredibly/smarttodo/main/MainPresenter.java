/*
 * Runs the main task list screen and keeps the local stores and the Bmob cloud in step. User
 * actions such as changing a tag, deleting, marking a task done or undone, or choosing a list
 * first change the local stores. They then report to the view through mView and last push to Bmob
 * in batches. Any change that could not be sent is kept as a Sync entry in SyncStore. sync() turns
 * that queue into insert, update and delete batches, and pullRemote() brings tags, repeats and
 * tasks down, then the notifies and reviews of the tasks that changed. Both report progress
 * through tryFinish calls on their callback, and conflicts are settled by comparing updateAt
 * timestamps.
 */
package com.brasaza.incredibly.smarttodo.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import cn.bmob.v3.BmobBatch;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListListener;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.BaseApp;
import com.brasaza.incredibly.smarttodo.base.listener.PullCallback;
import com.brasaza.incredibly.smarttodo.base.loader.Loader;
import com.brasaza.incredibly.smarttodo.base.loader.PushCallback;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Repeat;
import com.brasaza.incredibly.smarttodo.base.model.Review;
import com.brasaza.incredibly.smarttodo.base.model.Sync;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.model.User;
import com.brasaza.incredibly.smarttodo.base.provider.NotifyStore;
import com.brasaza.incredibly.smarttodo.base.provider.RepeatStore;
import com.brasaza.incredibly.smarttodo.base.provider.ReviewStore;
import com.brasaza.incredibly.smarttodo.base.provider.SyncStore;
import com.brasaza.incredibly.smarttodo.base.provider.TagStore;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.base.util.Const;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The view is the only instance state. The stores are fetched through getInstance() at each use,
 * so the presenter can be recreated freely along with its view.
 */
class MainPresenter implements MainContract.Presenter {
    /**
     * Log tag for the Log.i calls in deleteTasks and pullRepeat.
     */
    public static final String TAG = "main";
    /**
     * Receives every result meant for the screen. Calls made from the Rx pipelines reach it only
     * after observeOn(mainThread); the dialog and Snackbar handlers call it directly on the thread
     * that ran the click.
     */
    private MainContract.View mView;

    /**
     * The view is kept for the presenter's whole life and is never replaced.
     */
    MainPresenter(MainContract.View view) {
        mView = view;
    }

    /**
     * Shows the stored tag names in a single-choice dialog, with -1 meaning no row starts
     * selected. Picking a row prepares the tasks, hands the chosen name to onChangeTag and closes
     * the dialog. Dismissing the dialog changes nothing.
     */
    @Override
    public void handlerChangeTag(final Context context, final List<Task> tasks) {
        final List<String> items = TagStore.getInstance().loadNames(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_single_choice, items);

        new AlertDialog.Builder(context,
                android.R.style.Theme_Material_Light_Dialog_NoActionBar)
                .setTitle(R.string.change_tag)
                .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // refreshObjId runs on every task before onChangeTag, because that method
                        // sorts the tasks into remote updates or inserts by whether getObjectId()
                        // is empty.
                        TaskStore ts = TaskStore.getInstance();
                        for (Task task : tasks) {
                            ts.refreshObjId(context, task);
                        }
                        // which is the clicked row index, so it matches items, the same list that
                        // backs the adapter.
                        onChangeTag(context, items.get(which), tasks);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Moves every given task to the tag called name. The change is saved locally and queued before
     * any network call, the view is told, and only then does Bmob get it. A null or empty task
     * list returns at once, without even a view update.
     */
    private void onChangeTag(Context context, String name, List<Task> tasks) {
        if (tasks == null || tasks.size() == 0) {
            return;
        }
        // An unknown name creates the tag: it is saved, pushed, then read back by name, so that
        // tag.id below is the value held in the store rather than the one on the new object.
        Tag tag = TagStore.getInstance().loadByName(context, name);
        if (tag == null) {
            tag = new Tag(name, false);
            TagStore.getInstance().updateSafely(context, tag);
            TagStore.getInstance().pushRemote(context, tag);
            tag = TagStore.getInstance().loadByName(context, name);
        }
        // user is null when nobody is signed in. The tasks are still saved and queued, and only
        // the two remote batches at the end are skipped.
        User user = User.getCurrentUser(User.class);
        int count = tasks.size();
        List<BmobObject> update = new ArrayList<>();
        List<BmobObject> adds = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Task task = tasks.get(i);
            task.tagId = tag.id;
            task.user = user;
            // Each task reads the clock on its own. updateAt is the value that sync() and
            // pullRemote() compare to decide which side's copy wins.
            task.updateAt = System.currentTimeMillis();
            TaskStore.getInstance().updateSafely(context, task);
            // The Sync entry is written before any remote call, so a failed batch or a lost
            // process still leaves the change for a later sync(). The batch callbacks remove the
            // entry only for items that succeed.
            SyncStore.getInstance().updateSafely(context, TaskStore.getSync(task, false));
            // A task with no objectId has never been uploaded and has to be inserted; any other
            // task is updated in place on the server.
            if (TextUtils.isEmpty(task.getObjectId())) {
                adds.add(task);
            } else {
                update.add(task);
            }
        }
        // 数据更新
        mView.changeTag(name);
        // 同步后台
        if (user != null) {
            // Results are matched to update by position: result i belongs to update.get(i). Only
            // items that succeeded drop their queued entry. A failed item, or a whole batch
            // failing with e set, leaves the entry for the next sync().
            new BmobBatch().updateBatch(update).doBatch(new QueryListListener<BatchResult>() {
                @Override
                public void done(List<BatchResult> results, BmobException e) {
                    if (e == null) {
                        for (int i = 0; i < results.size(); i++) {
                            Task t = (Task) update.get(i);
                            BatchResult result = results.get(i);
                            BmobException ex = result.getError();
                            if (ex == null) {
                                SyncStore.getInstance().deleteTaskById(context, t.id);
                            }
                        }
                    }
                }
            });
            // On success each inserted task gets its new objectId, which is written to the local
            // store before the queued entry is removed. Its next change therefore goes out as an
            // update, not a second insert.
            new BmobBatch().insertBatch(adds).doBatch(new QueryListListener<BatchResult>() {
                @Override
                public void done(List<BatchResult> results, BmobException e) {
                    if (e == null) {
                        for (int i = 0; i < results.size(); i++) {
                            Task t = (Task) adds.get(i);
                            BatchResult result = results.get(i);
                            BmobException ex = result.getError();
                            if (ex == null) {
                                // Positions match adds, so result i carries the server id of
                                // adds.get(i).
                                t.setObjectId(result.getObjectId());
                                TaskStore.getInstance().updateSafely(context, t);
                                SyncStore.getInstance().deleteTaskById(context, t.id);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks for confirmation with a long Snackbar. Nothing is deleted unless its action is tapped.
     * A null or empty list returns before the Snackbar is shown.
     */
    @Override
    public void handlerDeleteTasks(final Activity activity, final List<Task> tasks) {
        if (tasks == null || tasks.size() == 0) {
            return;
        }
        Snackbar.make(activity.getWindow().getDecorView(), "删除这些任务?", Snackbar.LENGTH_LONG)
                .setAction("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaskStore ts = TaskStore.getInstance();
                        for (Task task : tasks) {
                            // refreshObjId runs first because deleteTasks sends remote deletes
                            // only for tasks whose getObjectId() is not empty. A task without one
                            // is removed locally only.
                            ts.refreshObjId(activity, task);
                        }
                        deleteTasks(activity, tasks);
                    }
                }).show();
    }

    /**
     * Deletes tasks together with their notifies and reviews. Local rows and their queued Sync
     * entries go at once, the view and the notification schedule are refreshed, and then three
     * Bmob delete batches remove the records that had reached the server. A remote delete that
     * fails is queued again through getSync with true, so the next sync() retries it through
     * deleteTask and pushNotify or pushReview.
     */
    private void deleteTasks(final Activity context, List<Task> deleteTasks) {

        TaskStore ts = TaskStore.getInstance();
        NotifyStore ns = NotifyStore.getInstance();
        ReviewStore rs = ReviewStore.getInstance();

        final List<BmobObject> deletes = new ArrayList<>();
        final List<BmobObject> notifyDeletes = new ArrayList<>();
        final List<BmobObject> reviewDeletes = new ArrayList<>();

        // One timestamp is used for the whole deletion. It is written into updateAt of every
        // record sent to the server, so all of them carry the same time into getSync if their
        // batch fails.
        final long now = System.currentTimeMillis();

        for (Task task : deleteTasks) {
            // The local row and any pending upload for the task are dropped first. A task that
            // never reached the server is then fully gone, because only tasks with an objectId are
            // collected for the remote batch.
            ts.deleteById(context, task.id);
            SyncStore.getInstance().deleteTaskById(context, task.id);
            if (!TextUtils.isEmpty(task.getObjectId())) {
                task.updateAt = now;
                deletes.add(task);
            }

            // Notifies are read before deleteByTaskId removes them. Read afterwards, the list of
            // remote copies to delete would be empty.
            List<Notify> notifies = ns.loadAllByTaskId(context, task.id);
            ns.deleteByTaskId(context, task.id);
            SyncStore.getInstance().deleteNotifyByTaskId(context, task.id);

            for (Notify notify : notifies) {
                if (!TextUtils.isEmpty(notify.getObjectId())) {
                    notify.updateAt = now;
                    notifyDeletes.add(notify);
                }
            }

            // Reviews follow the same order as the notifies above: read, delete locally, clear
            // queued entries, then collect the uploaded ones.
            List<Review> reviews = rs.loadByTaskId(context, task.id);
            rs.deleteByTaskId(context, task.id);
            SyncStore.getInstance().deleteReviewByTaskId(context, task.id);

            for (Review review : reviews) {
                if (!TextUtils.isEmpty(review.getObjectId())) {
                    review.updateAt = now;
                    reviewDeletes.add(review);
                }
            }
        }
        // The view and Loader.prepareNotifies are updated before the remote calls, so the screen
        // never waits on the network. The notification schedule is rebuilt without the deleted
        // tasks' notifies.
        mView.showDeleteTask();
        Loader.prepareNotifies(context);

        // 同步后台
        new BmobBatch().deleteBatch(deletes).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> results, BmobException e) {
                if (e == null) {
                    // A failed item inside a batch that succeeded: only that task is queued again
                    // for deletion. The tasks that were deleted need nothing more, as their
                    // entries were cleared above.
                    for (int i = 0; i < results.size(); i++) {
                        Task t = (Task) deletes.get(i);
                        BatchResult result = results.get(i);
                        if (!result.isSuccess()) {
                            SyncStore.getInstance().updateSafely(context, TaskStore.getSync(t, true));
                        }
                    }
                } else {
                    // When the whole batch fails, every task in it is queued again as a delete
                    // entry and its objectId is logged.
                    for (BmobObject obj : deletes) {
                        Task task = (Task) obj;
                        SyncStore.getInstance().updateSafely(context, TaskStore.getSync(task, true));
                        Log.i(TAG, "Task 失败：" + task.getObjectId());
                    }
                }
            }
        });
        // Same handling for notifies. Per-item failures, or a failed batch, become entries built
        // by NotifyStore.getSync(notify, true).
        new BmobBatch().deleteBatch(notifyDeletes).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> results, BmobException e) {
                if (e == null) {
                    for (int i = 0; i < results.size(); i++) {
                        Notify notify = (Notify) notifyDeletes.get(i);
                        BatchResult result = results.get(i);
                        if (!result.isSuccess()) {
                            SyncStore.getInstance().updateSafely(context, NotifyStore.getSync(notify, true));
                        }
                    }
                } else {
                    for (BmobObject obj : notifyDeletes) {
                        Notify notify = (Notify) obj;
                        SyncStore.getInstance().updateSafely(context, NotifyStore.getSync(notify, true));
                    }
                }
            }
        });
        // Same handling for reviews, with entries built by ReviewStore.getSync(review, true).
        new BmobBatch().deleteBatch(reviewDeletes).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> results, BmobException e) {
                if (e == null) {
                    for (int i = 0; i < results.size(); i++) {
                        Review review = (Review) reviewDeletes.get(i);
                        BatchResult result = results.get(i);
                        if (!result.isSuccess()) {
                            SyncStore.getInstance().updateSafely(context, ReviewStore.getSync(review, true));
                        }
                    }
                } else {
                    for (BmobObject obj : reviewDeletes) {
                        SyncStore.getInstance().updateSafely(context, ReviewStore.getSync((Review) obj, true));
                    }
                }
            }
        });
    }

    /**
     * Loads the tags that are not hidden on an io thread and hands them to fixNavMenus on the main
     * thread.
     */
    @Override
    public void prepareMenus(final Context context) {
        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Integer, List<Tag>>() {
                    @Override
                    public List<Tag> call(Integer integer) {
                        return TagStore.getInstance().loadAllWithoutHide(context);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Tag>>() {
                               @Override
                               public void call(List<Tag> tags) {
                                   mView.fixNavMenus(tags);
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   // A failed load still rebuilds the menu, with an empty tag
                                   // list, so the navigation drawer is never left stale.
                                   mView.fixNavMenus(new ArrayList<Tag>());
                               }
                           }
                );
    }

    /**
     * Moves a task back one state on an io thread, reschedules it or clears its schedule, saves it
     * locally and pushes it, then tells the view on the main thread. A task already at state 0
     * comes back unchanged, yet changePosition is still called for it.
     */
    @Override
    public void unDoneTask(final Context context, Task task, final int position) {
        Observable.just(task)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Task, Task>() {
                    @Override
                    public Task call(Task task) {
                        // 任务没有同步过，先同步任务
                        if (TextUtils.isEmpty(task.getObjectId())) {
                            TaskStore.getInstance().refreshObjId(context, task);
                        }

                        // State 0 is the floor. Nothing is saved, pushed or rescheduled for it.
                        if (task.state == 0) {
                            return task;
                        }

                        TaskStore ts = TaskStore.getInstance();
                        // subState(1) changes task.state before anything else, because the review
                        // lookup below is keyed by the new state.
                        task.subState(1);
                        task.updateAt = System.currentTimeMillis();
                        // When a review exists for that state, its getFixTime() becomes the
                        // execution time and the deadline becomes the last second of the same day.
                        // For example, a fix time at 09:30 gives a deadline of 23:59:59 that day.
                        // The notifications are then rebuilt for the new execution time.
                        Review review = ReviewStore.getInstance().loadReviewByState(context, task.id, task.state);
                        if (review != null) {
                            task.executeAt = review.getFixTime();
                            task.deadline = new DateTime(task.executeAt).secondOfDay().withMaximumValue().getMillis();
                            Loader.recreateNotifiesByTaskId(context, task.id, task.executeAt);
                        } else {
                            // With no review, the task goes back to state 0 and has no execution
                            // time. An executeAt of -1 is what the deadline branch of
                            // prepareTaskObservable selects with executeAt < 0, and the deadline
                            // moves to the end of today.
                            task.state = 0;
                            task.executeAt = -1;
                            task.deadline = new DateTime().secondOfDay().withMaximumValue().getMillis();
                            Loader.clearNotifiesByTaskId(context, task.id);
                        }

                        // The local save comes before pushRemote, so the store holds the new state
                        // whatever the push does.
                        ts.updateSafely(context, task);
                        ts.pushRemote(context, task);

                        return task;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Task>() {
                    @Override
                    public void call(Task task) {
                        // Runs on the main thread because of observeOn. position is the row the
                        // caller passed, so the view can move that row.
                        mView.changePosition(task, position);
                    }
                });
    }

    /**
     * Works like unDoneTask in the other direction. It advances the task one state, reschedules it
     * from the review for the new state, saves and pushes it, then updates the view on the main
     * thread. A task for which isDone() is already true comes back unchanged, and the view is
     * still told.
     */
    @Override
    public void doneTask(final Context context, final Task task, final int position) {

        Observable.just(task)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Task, Task>() {
                    @Override
                    public Task call(Task task) {
                        TaskStore ts = TaskStore.getInstance();

                        // 任务没有同步过，先同步任务
                        if (TextUtils.isEmpty(task.getObjectId())) {
                            ts.refreshObjId(context, task);
                        }
                        if (task.isDone()) {
                            return task;
                        }
                        // addState(1) runs before the lookup, so the review found is the one for
                        // the state just reached.
                        task.addState(1);
                        task.updateAt = System.currentTimeMillis();

                        Review review = ReviewStore.getInstance().loadReviewByState(context, task.id, task.state);
                        // A review for the new state sets the next execution at its fix time, with
                        // the deadline at the last second of that day, the same rule as
                        // unDoneTask.
                        if (review != null) {
                            task.executeAt = review.getFixTime();
                            task.deadline = new DateTime(task.executeAt).secondOfDay().withMaximumValue().getMillis();
                            Loader.recreateNotifiesByTaskId(context, task.id, task.executeAt);
                        } else {
                            // With no review for the new state, only the notifications are
                            // cleared. executeAt and deadline keep their old values, whereas
                            // unDoneTask resets them.
                            Loader.clearNotifiesByTaskId(context, task.id);
                        }
                        ts.updateSafely(context, task);
                        ts.pushRemote(context, task);

                        return task;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Task>() {
                    @Override
                    public void call(Task task) {
                        mView.changePosition(task, position);
                    }
                });
    }

    /**
     * Picks one of the five loaders from the navigation type. Any other value loads nothing and
     * leaves the view as it was. Only loadTag reads tag, and only loadSomeDay reads dateTime;
     * loadSomeDay also ignores context.
     */
    @Override
    public void loadTasks(Context context, int type, String tag, DateTime dateTime) {
        // 1 今天, 2 本周, 3 本月, 4 标签, 5 指定日期
        if (type == Const.TYPE_NAV_TODAY) {
            loadToday(context);
        } else if (type == Const.TYPE_NAV_WEEK) {
            loadWeek(context);
        } else if (type == Const.TYPE_NAV_MONTH) {
            loadMonth(context);
        } else if (type == Const.TYPE_NAV_TAG) {
            loadTag(context, tag);
        } else if (type == Const.TYPE_NAV_SOME_DAY) {
            loadSomeDay(dateTime);
        }
    }

    /**
     * Shows today's tasks. The view is set to its refreshing state, the query runs on an io
     * thread, and the result reaches showTasks on the main thread. Any error shows an empty list
     * instead of leaving the spinner running.
     */
    @Override
    public void loadToday(final Context context) {
        mView.refresh(true);

        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Integer, List<Task>>() {
                    @Override
                    public List<Task> call(Integer integer) {
                        // Midnight at the start of the current day, in the default time zone.
                        DateTime start = DateTime.now().withTimeAtStartOfDay();
                        // loadAllByTime leaves out its start, so each window starts 1 ms early.
                        long startAt = start.getMillis() - 1;
                        // plusDays(1) moves to the next local midnight, so a day of 23 or 25 hours
                        // under daylight saving still ends at midnight rather than after a fixed
                        // 24 hours.
                        long endAt = start.plusDays(1).getMillis();
                        return TaskStore.getInstance().loadAllByTime(context, startAt, endAt);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Task>>() {
                               @Override
                               public void call(List<Task> tasks) {
                                   mView.showTasks(tasks);
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   // On error the list is replaced by an empty one, so the view
                                   // leaves its refreshing state either way.
                                   mView.showTasks(new ArrayList<Task>());
                               }
                           }
                );
    }

    /**
     * Same pipeline as loadToday, over the current week.
     */
    @Override
    public void loadWeek(final Context context) {
        mView.refresh(true);

        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Integer, List<Task>>() {
                    @Override
                    public List<Task> call(Integer integer) {
                        // dayOfWeek().withMinimumValue() gives Monday under Joda's ISO weeks. On
                        // any weekday the window therefore runs from that week's Monday 00:00,
                        // less 1 ms, to the following Monday 00:00 through plusDays(7).
                        DateTime start = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
                        long startAt = start.getMillis() - 1;
                        long endAt = start.plusDays(7).getMillis();
                        return TaskStore.getInstance().loadAllByTime(context, startAt, endAt);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Task>>() {
                               @Override
                               public void call(List<Task> tasks) {
                                   mView.showTasks(tasks);
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   mView.showTasks(new ArrayList<Task>());
                               }
                           }
                );
    }

    /**
     * Same pipeline as loadToday, over the current calendar month.
     */
    @Override
    public void loadMonth(final Context context) {
        mView.refresh(true);

        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Integer, List<Task>>() {
                    @Override
                    public List<Task> call(Integer integer) {
                        // First day of this month at 00:00, taken from the present moment each
                        // time the query runs.
                        DateTime start = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                        long startAt = start.getMillis() - 1;
                        // The end is the first day of the next month at 00:00. A start on the
                        // first of a 28-day month gives an end 28 days later, and a 31-day month
                        // gives 31, with no fixed month length involved.
                        long endAt = start.plusMonths(1).dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
                        return TaskStore.getInstance().loadAllByTime(context, startAt, endAt);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Task>>() {
                               @Override
                               public void call(List<Task> tasks) {
                                   mView.showTasks(tasks);
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   mView.showTasks(new ArrayList<Task>());
                               }
                           }
                );
    }

    /**
     * Loads the tasks of a chosen day. There is no Context parameter, so the application instance
     * from BaseApp is used, and dateTime is read only inside the io step.
     */
    @Override
    public void loadSomeDay(DateTime dateTime) {
        mView.refresh(true);
        // The application context is used because the io step may outlive any Activity that made
        // the call.
        final Context context = BaseApp.getInstance();
        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Integer, List<Task>>() {
                    @Override
                    public List<Task> call(Integer integer) {
                        // The window runs from that day's midnight minus 1 ms to the next
                        // midnight. plusDays comes before withTimeAtStartOfDay, so whatever time
                        // of day dateTime carries, the window is the same.
                        long startAt = dateTime.withTimeAtStartOfDay().getMillis() - 1;
                        long endAt = dateTime.plusDays(1).withTimeAtStartOfDay().getMillis();
                        return TaskStore.getInstance().loadAllByTime(context, startAt, endAt);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Task>>() {
                               @Override
                               public void call(List<Task> tasks) {
                                   mView.showTasks(tasks);
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   mView.showTasks(new ArrayList<Task>());
                               }
                           }
                );

    }

    /**
     * Lists the tasks of one tag by its local id. The tag lookup, and creating the tag if the name
     * is unknown, run on the calling thread; only the task query runs on the io scheduler.
     */
    @Override
    public void loadTag(final Context context, String name) {
        mView.refresh(true);

        Tag tag = TagStore.getInstance().loadByName(context, name);
        // A missing tag is only created locally, with no pushRemote as in onChangeTag, and is then
        // read back so that its stored id is the one queried.
        if (tag == null) {
            tag = new Tag(name, false);
            TagStore.getInstance().updateSafely(context, tag);
            tag = TagStore.getInstance().loadByName(context, name);
        }

        // Only the id is copied into a final local for the io step, so the Tag object itself is
        // not captured.
        final long id = tag.id;

        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Integer, List<Task>>() {
                    @Override
                    public List<Task> call(Integer integer) {
                        return TaskStore.getInstance().loadByTag(context, id);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Task>>() {
                               @Override
                               public void call(List<Task> tasks) {
                                   mView.showTasks(tasks);
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   mView.showTasks(new ArrayList<Task>());
                               }
                           }
                );
    }

    /**
     * Pulls remote changes along three paths started one after another without waiting: tags,
     * repeats, and the caller's task query. Each step reports its own number to
     * callback.tryFinish: 1 for tags, 5 for repeats, 4 for tasks, 2 for notifies and 3 for
     * reviews. The task step works out which tasks changed and then starts the notify and review
     * pulls for only those.
     */
    @Override
    public void pullRemote(final Context context, Observable<List<Task>> taskObservable, final PullCallback callback) {
        // Taken once here and passed to the notify and review pulls, which filter on this user's
        // objectId.
        final User user = User.getCurrentUser(User.class);

        // 同步标签
        pullTag(context, callback);

        // 同步循环方式
        pullRepeat(context, callback);

        // 同步任务
        taskObservable.subscribe(
                new Action1<List<Task>>() {
                    @Override
                    public void call(List<Task> tasks) {
                        // A null list ends the task step at once with 4. The notify and review
                        // pulls are not started on this path, and neither 2 nor 3 is reported.
                        if (tasks == null) {
                            callback.tryFinish(4);
                            return;
                        }
                        TaskStore ts = TaskStore.getInstance();
                        List<Integer> needUpdates = new ArrayList<>();

                        for (Task task : tasks) {
                            // A remote task wins when no local row has its id, or when its
                            // updateAt is strictly newer. For example, remote 500 against local
                            // 400 replaces the local copy, 400 against 500 does not, and equal
                            // times keep the local one.
                            Task nativeTask = ts.loadTaskById(context, task.id);
                            boolean needUpdate = false;
                            if (nativeTask == null) {
                                needUpdate = true;
                            } else if (task.updateAt > nativeTask.updateAt) {
                                needUpdate = true;
                            }

                            if (needUpdate) {
                                // The server copy overwrites the local task, and its queued upload
                                // is dropped because the local change would now be stale.
                                ts.updateSafely(context, task);
                                SyncStore.getInstance().deleteTaskById(context, task.id);
                                needUpdates.add(task.id);

                                // 删除其他数据
                                NotifyStore.getInstance().deleteByTaskId(context, task.id);
                                // The replaced task's local notifies and reviews, and their queued
                                // entries, are all cleared. The pulls below then rebuild them from
                                // the server instead of mixing two sets.
                                SyncStore.getInstance().deleteNotifyByTaskId(context, task.id);
                                ReviewStore.getInstance().deleteByTaskId(context, task.id);
                                SyncStore.getInstance().deleteReviewByTaskId(context, task.id);
                            }
                        }
                        // The notify and review pulls run only when some task changed, and they
                        // report 2 and 3 themselves. When nothing changed, both numbers are
                        // reported here.
                        if (needUpdates.size() != 0) {
                            // 同步相关提醒
                            pullNotifies(context, user, needUpdates, callback);
                            // 同步相关复习记录信息
                            pullReview(context, user, needUpdates, callback);
                        } else {
                            callback.tryFinish(2);
                            callback.tryFinish(3);
                        }
                        // 4 is reported as soon as the notify and review pulls have been started,
                        // not when they finish.
                        callback.tryFinish(4);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed task query reports only 4.
                        callback.tryFinish(4);
                    }
                }
        );
    }

    /**
     * Pushes every queued local change to Bmob. Each Sync entry is sorted by record type, by
     * whether it already has a remote objectId, and by its delete flag, into insert lists, update
     * maps or delete sets. The batches then run without waiting for one another. Tags, tasks and
     * repeats are inserted, updated or deleted one record at a time. Reviews and notifies are
     * replaced per task: every remote one for an affected task is deleted and the local ones are
     * inserted again.
     */
    @Override
    public void sync(final Context context, final PushCallback callback) {
        final User user = User.getCurrentUser(User.class);
        // This list is the only copy of the pending work once the queue is cleared, so every
        // branch below must either send an entry or queue it again.
        final List<Sync> syncs = SyncStore.getInstance().loadAll(context);
        // The whole queue is cleared before anything is sent. Entries whose query, batch or batch
        // item fails are queued again by the callbacks. Entries that succeed are simply gone.
        SyncStore.getInstance().deleteAll(context);

        final List<BmobObject> saveTags = new ArrayList<>();
        final List<BmobObject> saveTasks = new ArrayList<>();
        final List<BmobObject> saveNotifies = new ArrayList<>();
        final List<BmobObject> saveReviews = new ArrayList<>();
        final List<BmobObject> saveRepeats = new ArrayList<>();

        // Keyed by local id and holding the Sync entry itself. Its updateTime is compared with the
        // remote record's, and the entry is written back unchanged if the query fails.
        final Map<Integer, Sync> deleteTagIds = new HashMap<>();
        final Map<Integer, Sync> deleteTaskIds = new HashMap<>();
        final Map<Integer, Sync> deleteNotifyIds = new HashMap<>();
        final Map<Integer, Sync> deleteReviewIds = new HashMap<>();
        final Map<Integer, Sync> deleteRepeatIds = new HashMap<>();

        // Loaded local objects by id. The push methods remove the ids they find on the server and
        // insert whatever remains as new records.
        final Map<Integer, Tag> updateTags = new HashMap<>();
        final Map<Integer, Task> updateTasks = new HashMap<>();
        final Map<Integer, Repeat> updateRepeats = new HashMap<>();

        // Task ids whose remote notifies or reviews are all deleted before the local ones in
        // saveNotifies or saveReviews are inserted. They are sets, so a task with several queued
        // entries is added only once.
        final Set<Integer> deleteNotifyTaskIds = new HashSet<>();
        final Set<Integer> deleteReviewTaskIds = new HashSet<>();

        // sync.type: 1 任务, 2 复习记录, 3 提醒, 4 标签, 5 循环方式
        int count = syncs.size();
        for (int i = 0; i < count; i++) {
            Sync sync = syncs.get(i);
            String objId = sync.objId;
            // An empty objId means the record has never been uploaded.
            boolean isNative = TextUtils.isEmpty(objId);

            // A record that never reached the server and is now deleted needs nothing sent. Its
            // entry is simply dropped.
            if (isNative && sync.isDelete) {
                // 数据不在远程磁盘中并且要删除
                SyncStore.getInstance().delete(context, sync);
            } else if (isNative && !sync.isDelete) {
                // 数据不在远程磁盘中并且不需要要删除
                if (sync.type == Sync.TYPE_REPEAT) {
                    // Each loader returns null once the local row is gone. Such entries are
                    // skipped and, with the queue already cleared, are not kept.
                    Repeat repeat = RepeatStore.getInstance().loadRepeatById(context, sync.id);
                    if (repeat != null) {
                        repeat.user = user;
                        saveRepeats.add(repeat);
                    }
                } else if (sync.type == Sync.TYPE_REVIEW) {
                    // The task id is recorded even for a first upload, so pushReview clears that
                    // task's remote reviews before inserting this one.
                    deleteReviewTaskIds.add(sync.taskId);
                    Review review = ReviewStore.getInstance().loadReviewById(context, sync.id);
                    if (review != null) {
                        review.user = user;
                        saveReviews.add(review);
                    }
                } else if (sync.type == Sync.TYPE_TAG) {
                    Tag tag = TagStore.getInstance().loadById(context, sync.id);
                    if (tag != null) {
                        tag.user = user;
                        saveTags.add(tag);
                    }
                } else if (sync.type == Sync.TYPE_TASK) {
                    Task task = TaskStore.getInstance().loadTaskById(context, sync.id);
                    if (task != null) {
                        task.user = user;
                        saveTasks.add(task);
                    }
                } else if (sync.type == Sync.TYPE_NOTIFY) {
                    // Same as reviews: the task's remote notifies are wiped before this one is
                    // inserted.
                    deleteNotifyTaskIds.add(sync.taskId);

                    Notify notify = NotifyStore.getInstance().loadNotifyById(context, sync.id);
                    if (notify != null) {
                        notify.user = user;
                        saveNotifies.add(notify);
                    }
                }
            } else if (!isNative && sync.isDelete) {
                // 数据已经在远程磁盘中，并且需要删除
                if (sync.type == Sync.TYPE_REPEAT) {
                    // Repeats, tags and tasks keep the whole Sync entry for the timestamp check in
                    // their delete methods.
                    deleteRepeatIds.put(sync.id, sync);
                } else if (sync.type == Sync.TYPE_REVIEW) {
                    // Deleting a review or a notify only adds its task id. All of that task's
                    // remote records of the type are wiped, and only entries still queued for
                    // insertion are sent back.
                    deleteReviewTaskIds.add(sync.taskId);
                } else if (sync.type == Sync.TYPE_TAG) {
                    deleteTagIds.put(sync.id, sync);
                } else if (sync.type == Sync.TYPE_TASK) {
                    deleteTaskIds.put(sync.id, sync);
                } else if (sync.type == Sync.TYPE_NOTIFY) {
                    deleteNotifyTaskIds.add(sync.taskId);
                }
            } else if (!isNative && !sync.isDelete) {
                // 数据已经在远程磁盘中，并且不需要删除
                if (sync.type == Sync.TYPE_REPEAT) {
                    // Records that already exist remotely and changed locally: repeats, tags and
                    // tasks go to the update maps, keyed by id.
                    Repeat repeat = RepeatStore.getInstance().loadRepeatById(context, sync.id);
                    if (repeat != null) {
                        repeat.user = user;
                        updateRepeats.put(sync.id, repeat);
                    }
                } else if (sync.type == Sync.TYPE_REVIEW) {
                    // Changed reviews and notifies are not updated in place. The task id joins the
                    // wipe set and the local copy is inserted again.
                    deleteReviewTaskIds.add(sync.taskId);
                    Review review = ReviewStore.getInstance().loadReviewById(context, sync.id);
                    if (review != null) {
                        review.user = user;
                        saveReviews.add(review);
                    }
                } else if (sync.type == Sync.TYPE_TAG) {
                    Tag tag = TagStore.getInstance().loadById(context, sync.id);
                    if (tag != null) {
                        tag.user = user;
                        updateTags.put(sync.id, tag);
                    }
                } else if (sync.type == Sync.TYPE_TASK) {
                    Task task = TaskStore.getInstance().loadTaskById(context, sync.id);
                    if (task != null) {
                        task.user = user;
                        updateTasks.put(sync.id, task);
                    }
                } else if (sync.type == Sync.TYPE_NOTIFY) {
                    deleteNotifyTaskIds.add(sync.taskId);
                    Notify notify = NotifyStore.getInstance().loadNotifyById(context, sync.id);
                    if (notify != null) {
                        notify.user = user;
                        saveNotifies.add(notify);
                    }
                }
            }
        }

        // 开始同步
        saveTasks(context, callback, saveTasks);
        // These calls, together with saveTasks just above, run without waiting for one another.
        // saveTasks, saveTags, saveRepeats and the three delete methods report callback.tryFinish
        // once each, and the five push methods report twice each. That makes sixteen reports in
        // all when every query and batch callback runs.
        saveTags(context, callback, saveTags);
        saveRepeats(context, callback, saveRepeats);

        deleteTask(context, callback, deleteTaskIds);
        deleteRepeat(context, callback, deleteRepeatIds);
        deleteTag(context, callback, deleteTagIds);

        pushTask(context, callback, updateTasks);
        pushRepeat(context, callback, updateRepeats);
        pushTag(context, callback, updateTags);

        // Reviews and notifies go last. Each method deletes the remote records of its task ids and
        // only then inserts, so the new records cannot be caught by the delete.
        pushReview(context, callback, deleteReviewTaskIds, saveReviews);
        pushNotify(context, callback, deleteNotifyTaskIds, saveNotifies);
    }

    /**
     * Deletes remote tags where the local deletion is newer than the remote copy. The user's tags
     * with the queued ids are fetched on an io thread. A tag joins the batch only if its Sync
     * entry's updateTime is later than the remote updateAt, so a tag changed elsewhere after the
     * local delete is kept. For example, updateTime 200 against remote 150 deletes the tag, and
     * against 250 keeps it.
     */
    private void deleteTag(final Context context, final PushCallback callback, final Map<Integer, Sync> deleteIds) {

        User user = User.getCurrentUser(User.class);
        BmobQuery<Tag> query = new BmobQuery<>();
        query.addWhereEqualTo("user", user.getObjectId());

        List<Integer> ids = new ArrayList<>();
        for (Integer item : deleteIds.keySet()) {
            ids.add(item);
        }
        query.addWhereContainedIn("id", ids);
        final List<BmobObject> deletes = new ArrayList<>();
        Observable<List<Tag>> observable = query.findObjectsObservable(Tag.class);
        observable.subscribeOn(Schedulers.io()).subscribe(
                new Action1<List<Tag>>() {
                    @Override
                    public void call(List<Tag> items) {
                        for (Tag item : items) {
                            int id = item.id;
                            Sync sync = deleteIds.get(id);
                            // A tag that loses this comparison is neither deleted nor queued
                            // again, so the remote copy stands.
                            if (sync.updateTime > item.updateAt) {
                                deletes.add(item);
                            }
                        }

                        new BmobBatch().deleteBatch(deletes).doBatch(new QueryListListener<BatchResult>() {
                            @Override
                            public void done(List<BatchResult> results, BmobException ex) {
                                if (ex == null) {
                                    for (int i = 0; i < results.size(); i++) {
                                        Tag item = (Tag) deletes.get(i);
                                        BatchResult result = results.get(i);
                                        if (!result.isSuccess()) {
                                            SyncStore.getInstance().updateSafely(context, TagStore.getSync(item, true));
                                        }
                                    }
                                } else {
                                    for (BmobObject item : deletes) {
                                        SyncStore.getInstance().updateSafely(context, TagStore.getSync((Tag) item, true));
                                    }
                                }
                                // Reported exactly once, after the batch returns, whether it
                                // succeeded or not.
                                callback.tryFinish();
                            }
                        });
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // If the query itself fails, the original Sync entries are written back as
                        // they were, so the next sync() sees the same deletions.
                        for (Sync sync : deleteIds.values()) {
                            SyncStore.getInstance().updateSafely(context, sync);
                        }
                        callback.tryFinish();
                    }
                });
    }

    /**
     * Works like deleteTag, for repeats: the same user and id query, the same updateTime check,
     * and the same re-queueing on failure.
     */
    private void deleteRepeat(final Context context, final PushCallback callback, final Map<Integer, Sync> deleteIds) {
        User user = User.getCurrentUser(User.class);
        BmobQuery<Repeat> query = new BmobQuery<>();
        query.addWhereEqualTo("user", user.getObjectId());
        List<Integer> ids = new ArrayList<>();
        for (Integer item : deleteIds.keySet()) {
            ids.add(item);
        }
        query.addWhereContainedIn("id", ids);
        final List<BmobObject> deletes = new ArrayList<>();
        Observable<List<Repeat>> observable = query.findObjectsObservable(Repeat.class);
        observable.subscribeOn(Schedulers.io()).subscribe(new Action1<List<Repeat>>() {
            @Override
            public void call(List<Repeat> items) {
                for (Repeat item : items) {
                    int id = item.id;
                    // The map is keyed by the local id, so the remote record's id field finds its
                    // Sync entry.
                    Sync sync = deleteIds.get(id);
                    if (sync.updateTime > item.updateAt) {
                        deletes.add(item);
                    }
                }
                new BmobBatch().deleteBatch(deletes).doBatch(new QueryListListener<BatchResult>() {
                    @Override
                    public void done(List<BatchResult> results, BmobException ex) {
                        if (ex == null) {
                            for (int i = 0; i < results.size(); i++) {
                                Repeat item = (Repeat) deletes.get(i);
                                BatchResult result = results.get(i);
                                if (!result.isSuccess()) {
                                    SyncStore.getInstance().updateSafely(context, RepeatStore.getSync(item, true));
                                }
                            }
                        } else {
                            for (BmobObject item : deletes) {
                                SyncStore.getInstance().updateSafely(context, RepeatStore.getSync((Repeat) item, true));
                            }
                        }
                        callback.tryFinish();
                    }
                });
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                for (Sync sync : deleteIds.values()) {
                    SyncStore.getInstance().updateSafely(context, sync);
                }
                callback.tryFinish();
            }
        });

    }

    /**
     * Works like deleteTag, for tasks. A remote task is deleted only when the queued deletion is
     * newer than its updateAt, and failed items are queued again as deletes.
     */
    private void deleteTask(final Context context, final PushCallback callback, final Map<Integer, Sync> deleteTaskIds) {

        User user = User.getCurrentUser(User.class);
        BmobQuery<Task> taskQuery = new BmobQuery<>();
        taskQuery.addWhereEqualTo("user", user.getObjectId());

        List<Integer> taskIds = new ArrayList<>();
        for (Integer item : deleteTaskIds.keySet()) {
            taskIds.add(item);
        }
        taskQuery.addWhereContainedIn("id", taskIds);
        final List<BmobObject> deletes = new ArrayList<>();
        Observable<List<Task>> tasksObservable = taskQuery.findObjectsObservable(Task.class);
        tasksObservable.subscribeOn(Schedulers.io()).subscribe(
                new Action1<List<Task>>() {
                    @Override
                    public void call(List<Task> tasks) {
                        for (Task task : tasks) {
                            int id = task.id;
                            // The Sync entry for this remote task carries the time of the local
                            // deletion, which is compared with the server's updateAt.
                            Sync sync = deleteTaskIds.get(id);
                            if (sync.updateTime > task.updateAt) {
                                deletes.add(task);
                            }
                        }

                        new BmobBatch().deleteBatch(deletes).doBatch(new QueryListListener<BatchResult>() {
                            @Override
                            public void done(List<BatchResult> results, BmobException ex) {
                                if (ex == null) {
                                    for (int i = 0; i < results.size(); i++) {
                                        Task t = (Task) deletes.get(i);
                                        BatchResult result = results.get(i);
                                        if (!result.isSuccess()) {
                                            SyncStore.getInstance().updateSafely(context, TaskStore.getSync(t, true));
                                        }
                                    }
                                } else {
                                    for (BmobObject item : deletes) {
                                        SyncStore.getInstance().updateSafely(context, TaskStore.getSync((Task) item, true));
                                    }
                                }
                                callback.tryFinish();
                            }
                        });
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        for (Sync sync : deleteTaskIds.values()) {
                            SyncStore.getInstance().updateSafely(context, sync);
                        }
                        callback.tryFinish();
                    }
                });
    }

    /**
     * Inserts tasks that have never been uploaded. Results are matched to saveTasks by position.
     * Each success stores the new objectId locally, so later changes go out as updates, and each
     * failure is queued again as an entry built with getSync(task, false).
     */
    private void saveTasks(final Context context, final PushCallback callback, final List<BmobObject> saveTasks) {
        new BmobBatch().insertBatch(saveTasks).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> results, BmobException ex) {
                if (ex == null) {
                    int count = results.size();
                    for (int i = 0; i < count; i++) {
                        Task task = (Task) saveTasks.get(i);
                        BatchResult result = results.get(i);
                        if (result.isSuccess()) {
                            task.setObjectId(result.getObjectId());
                            // Without this local save the objectId would live only on this object,
                            // and the next change would be inserted as a second remote record.
                            TaskStore.getInstance().updateSafely(context, task);
                        } else {
                            SyncStore.getInstance().updateSafely(context, TaskStore.getSync(task, false));
                        }
                    }
                } else {
                    // When the whole batch fails, the tasks are written back to the store
                    // unchanged and queued again.
                    for (BmobObject saveItem : saveTasks) {
                        Task item = (Task) saveItem;
                        TaskStore.getInstance().updateSafely(context, item);
                        SyncStore.getInstance().updateSafely(context, TaskStore.getSync(item, false));
                    }
                }
                callback.tryFinish();
            }
        });

    }

    /**
     * Same insert pattern as saveTasks, for tags.
     */
    private void saveTags(final Context context, final PushCallback callback, final List<BmobObject> saveTags) {

        new BmobBatch().insertBatch(saveTags).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> results, BmobException ex) {
                if (ex == null) {
                    int count = results.size();
                    for (int i = 0; i < count; i++) {
                        Tag tag = (Tag) saveTags.get(i);
                        BatchResult result = results.get(i);
                        if (result.isSuccess()) {
                            tag.setObjectId(result.getObjectId());
                            TagStore.getInstance().updateSafely(context, tag);
                        } else {
                            SyncStore.getInstance().updateSafely(context, TagStore.getSync(tag, false));
                        }
                    }
                } else {
                    for (BmobObject saveItem : saveTags) {
                        Tag item = (Tag) saveItem;
                        TagStore.getInstance().updateSafely(context, item);
                        SyncStore.getInstance().updateSafely(context, TagStore.getSync(item, false));
                    }
                }
                callback.tryFinish();
            }
        });
    }

    /**
     * Same insert pattern as saveTasks, for repeats.
     */
    private void saveRepeats(final Context context, final PushCallback callback, final List<BmobObject> saveRepeats) {

        new BmobBatch().insertBatch(saveRepeats).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> results, BmobException ex) {
                if (ex == null) {
                    int count = results.size();
                    for (int i = 0; i < count; i++) {
                        Repeat repeat = (Repeat) saveRepeats.get(i);
                        BatchResult result = results.get(i);
                        if (result.isSuccess()) {
                            repeat.setObjectId(result.getObjectId());
                            RepeatStore.getInstance().updateSafely(context, repeat);
                        } else {
                            SyncStore.getInstance().updateSafely(context, RepeatStore.getSync(repeat, false));
                        }
                    }
                } else {
                    for (BmobObject saveItem : saveRepeats) {
                        Repeat item = (Repeat) saveItem;
                        RepeatStore.getInstance().updateSafely(context, item);
                        SyncStore.getInstance().updateSafely(context, RepeatStore.getSync(item, false));
                    }
                }
                callback.tryFinish();
            }
        });

    }

    /**
     * Same insert pattern as saveTasks, for notifies. It is called only from pushNotify, after
     * that method's delete batch has returned.
     */
    private void saveNotifies(final Context context, final PushCallback callback, final List<BmobObject> saveNotifies) {

        new BmobBatch().insertBatch(saveNotifies).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> results, BmobException ex) {
                if (ex == null) {
                    int count = results.size();
                    for (int i = 0; i < count; i++) {
                        Notify notify = (Notify) saveNotifies.get(i);
                        BatchResult result = results.get(i);
                        if (result.isSuccess()) {
                            notify.setObjectId(result.getObjectId());
                            NotifyStore.getInstance().updateSafely(context, notify);
                        } else {
                            SyncStore.getInstance().updateSafely(context, NotifyStore.getSync(notify, false));
                        }
                    }
                } else {
                    for (BmobObject saveNotify : saveNotifies) {
                        Notify notify = (Notify) saveNotify;
                        NotifyStore.getInstance().updateSafely(context, notify);
                        SyncStore.getInstance().updateSafely(context, NotifyStore.getSync(notify, false));
                    }
                }
                callback.tryFinish();
            }
        });


    }

    /**
     * Same insert pattern as saveTasks, for reviews. It is called only from pushReview, after that
     * method's delete batch has returned.
     */
    private void saveReviews(final Context context, final PushCallback callback, final List<BmobObject> saveReviews) {

        new BmobBatch().insertBatch(saveReviews).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> results, BmobException ex) {
                if (ex == null) {
                    int count = results.size();
                    for (int i = 0; i < count; i++) {
                        Review review = (Review) saveReviews.get(i);
                        BatchResult result = results.get(i);
                        if (result.isSuccess()) {
                            review.setObjectId(result.getObjectId());
                            ReviewStore.getInstance().updateSafely(context, review);
                        } else {
                            SyncStore.getInstance().updateSafely(context, ReviewStore.getSync(review, false));
                        }
                    }
                } else {
                    for (BmobObject saveReview : saveReviews) {
                        Review review = (Review) saveReview;
                        ReviewStore.getInstance().updateSafely(context, review);
                        SyncStore.getInstance().updateSafely(context, ReviewStore.getSync(review, false));
                    }
                }
                callback.tryFinish();
            }
        });
    }

    /**
     * Updates changed tags on the server, or inserts them again where the server has no copy. The
     * user's remote tags with these ids are fetched, and each id found is taken out of updateTags.
     * A found tag is sent as an update only when its local updateAt is strictly newer. The ids
     * left in the map had no remote record and are inserted as new ones.
     */
    private void pushTag(final Context context, final PushCallback callback, final Map<Integer, Tag> updateTags) {

        User user = User.getCurrentUser(User.class);
        BmobQuery<Tag> tagQuery = new BmobQuery<>();
        tagQuery.addWhereEqualTo("user", user.getObjectId());

        List<Integer> tagIds = new ArrayList<>();
        for (Integer updateTagId : updateTags.keySet()) {
            tagIds.add(updateTagId);
        }
        tagQuery.addWhereContainedIn("id", tagIds);
        final List<BmobObject> updates = new ArrayList<>();
        Observable<List<Tag>> observable = tagQuery.findObjectsObservable(Tag.class);
        observable.subscribeOn(Schedulers.io()).subscribe(
                new Action1<List<Tag>>() {
                    @Override
                    public void call(List<Tag> items) {
                        for (Tag item : items) {
                            Tag nativeItem = updateTags.get(item.id);
                            // Removing each found id is what leaves only the missing ones for the
                            // insert below. The map passed in by sync() is changed too.
                            updateTags.remove(item.id);
                            // An equal or older local time skips the update. With local 300 and
                            // remote 300 nothing is sent, and because the queue was cleared, the
                            // change is not kept.
                            if (nativeItem.updateAt > item.updateAt) {
                                updates.add(nativeItem);
                            }
                        }

                        new BmobBatch().updateBatch(updates).doBatch(new QueryListListener<BatchResult>() {
                            @Override
                            public void done(List<BatchResult> results, BmobException ex) {
                                if (ex == null) {
                                    for (int i = 0; i < results.size(); i++) {
                                        Tag item = (Tag) updates.get(i);
                                        BatchResult result = results.get(i);
                                        if (!result.isSuccess()) {
                                            SyncStore.getInstance().updateSafely(context, TagStore.getSync(item, false));
                                        }
                                    }
                                } else {
                                    for (BmobObject item : updates) {
                                        SyncStore.getInstance().updateSafely(context, TagStore.getSync((Tag) item, false));
                                    }
                                }
                                callback.tryFinish();
                            }
                        });

                        final List<BmobObject> saves = new ArrayList<>();
                        for (Tag item : updateTags.values()) {
                            // The objectId is cleared because the server holds no such record. The
                            // insert assigns a new one, which is saved locally on success.
                            item.setObjectId(null);
                            saves.add(item);
                        }

                        new BmobBatch().insertBatch(saves).doBatch(new QueryListListener<BatchResult>() {
                            @Override
                            public void done(List<BatchResult> results, BmobException ex) {
                                if (ex == null) {
                                    for (int i = 0; i < results.size(); i++) {
                                        Tag item = (Tag) saves.get(i);
                                        BatchResult result = results.get(i);
                                        if (result.isSuccess()) {
                                            item.setObjectId(result.getObjectId());
                                            TagStore.getInstance().updateSafely(context, item);
                                        } else {
                                            SyncStore.getInstance().updateSafely(context, TagStore.getSync(item, false));
                                        }
                                    }
                                } else {
                                    for (BmobObject item : saves) {
                                        SyncStore.getInstance().updateSafely(context, TagStore.getSync((Tag) item, false));
                                    }
                                }
                                callback.tryFinish();
                            }
                        });
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        for (Tag item : updateTags.values()) {
                            SyncStore.getInstance().updateSafely(context, TagStore.getSync(item, false));
                        }
                        // Two reports stand in for the two batch callbacks that do not run when
                        // the query fails.
                        callback.tryFinish();
                        callback.tryFinish();
                    }
                }
        );
    }

    /**
     * Replaces the remote notifies of the given tasks. Every one of the user's notifies with those
     * task ids is deleted, whatever its timestamp. Only when that delete batch returns does
     * saveNotifies insert the local ones, so the fresh records cannot be caught by the delete.
     */
    private void pushNotify(final Context context, final PushCallback callback, final Set<Integer> deleteNotifyTaskIds, final List<BmobObject> saveItems) {
        User user = User.getCurrentUser(User.class);
        BmobQuery<Notify> query = new BmobQuery<>();
        query.addWhereEqualTo("user", user.getObjectId());
        List<Integer> taskIds = new ArrayList<>();
        for (Integer item : deleteNotifyTaskIds) {
            taskIds.add(item);
        }
        query.addWhereContainedIn("taskId", taskIds);
        final List<BmobObject> deletes = new ArrayList<>();
        Observable<List<Notify>> observable = query.findObjectsObservable(Notify.class);
        observable.subscribeOn(Schedulers.io()).subscribe(new Action1<List<Notify>>() {
            @Override
            public void call(List<Notify> items) {
                // Every remote notify of an affected task is deleted, not just the ones changed
                // locally. The inserts afterwards bring back the local set.
                for (Notify item : items) {
                    deletes.add(item);
                }
                new BmobBatch().deleteBatch(deletes).doBatch(new QueryListListener<BatchResult>() {
                    @Override
                    public void done(List<BatchResult> results, BmobException ex) {
                        if (ex == null) {
                            for (int i = 0; i < results.size(); i++) {
                                Notify item = (Notify) deletes.get(i);
                                BatchResult result = results.get(i);
                                if (!result.isSuccess()) {
                                    SyncStore.getInstance().updateSafely(context, NotifyStore.getSync(item, true));
                                }
                            }
                        } else {
                            for (BmobObject item : deletes) {
                                SyncStore.getInstance().updateSafely(context, NotifyStore.getSync((Notify) item, true));
                            }
                        }
                        // saveNotifies reports its own tryFinish, which makes two reports for this
                        // method on the success path, the same count as the failure path.
                        saveNotifies(context, callback, saveItems);
                        callback.tryFinish();
                    }
                });
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Nothing was deleted when the query fails. The pending inserts are queued again,
                // and since each carries its task id, the next sync() repeats both the wipe and
                // the insert for those tasks.
                for (BmobObject item : saveItems) {
                    SyncStore.getInstance().updateSafely(context, NotifyStore.getSync((Notify) item, false));
                }
                callback.tryFinish();
                callback.tryFinish();
            }
        });
    }

    /**
     * Works like pushNotify, for reviews: every remote review of the task ids is deleted, then
     * saveReviews inserts the local ones once that batch has returned.
     */
    private void pushReview(final Context context, final PushCallback callback, final Set<Integer> deleteReviewTaskIds, final List<BmobObject> saveItems) {

        User user = User.getCurrentUser(User.class);
        BmobQuery<Review> query = new BmobQuery<>();
        query.addWhereEqualTo("user", user.getObjectId());
        List<Integer> taskIds = new ArrayList<>();
        for (Integer item : deleteReviewTaskIds) {
            taskIds.add(item);
        }
        query.addWhereContainedIn("taskId", taskIds);

        final List<BmobObject> deletes = new ArrayList<>();

        Observable<List<Review>> observable = query.findObjectsObservable(Review.class);
        observable.subscribeOn(Schedulers.io()).subscribe(new Action1<List<Review>>() {
            @Override
            public void call(List<Review> items) {
                for (Review item : items) {
                    deletes.add(item);
                }
                new BmobBatch().deleteBatch(deletes).doBatch(new QueryListListener<BatchResult>() {
                    @Override
                    public void done(List<BatchResult> results, BmobException ex) {
                        if (ex == null) {
                            for (int i = 0; i < results.size(); i++) {
                                Review item = (Review) deletes.get(i);
                                BatchResult result = results.get(i);
                                if (!result.isSuccess()) {
                                    SyncStore.getInstance().updateSafely(context, ReviewStore.getSync(item, true));
                                }
                            }
                        } else {
                            for (BmobObject item : deletes) {
                                SyncStore.getInstance().updateSafely(context, ReviewStore.getSync((Review) item, true));
                            }
                        }
                        // The inserts start only after the delete batch, whatever its outcome, and
                        // saveReviews adds the second tryFinish.
                        saveReviews(context, callback, saveItems);
                        callback.tryFinish();
                    }
                });

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Queueing the inserts again also brings their task ids back into the wipe set on
                // the next sync().
                for (BmobObject item : saveItems) {
                    SyncStore.getInstance().updateSafely(context, ReviewStore.getSync((Review) item, false));
                }
                callback.tryFinish();
                callback.tryFinish();
            }
        });

    }

    /**
     * Works like pushTag, for repeats. A repeat found remotely is updated only when the local copy
     * is strictly newer, and any id not found on the server is inserted with a fresh objectId.
     */
    private void pushRepeat(final Context context, final PushCallback callback, final Map<Integer, Repeat> updateItems) {

        User user = User.getCurrentUser(User.class);
        BmobQuery<Repeat> query = new BmobQuery<>();
        query.addWhereEqualTo("user", user.getObjectId());

        List<Integer> ids = new ArrayList<>();
        for (Integer id : updateItems.keySet()) {
            ids.add(id);
        }
        query.addWhereContainedIn("id", ids);
        final List<BmobObject> updates = new ArrayList<>();
        Observable<List<Repeat>> observable = query.findObjectsObservable(Repeat.class);
        observable.subscribeOn(Schedulers.io()).subscribe(
                new Action1<List<Repeat>>() {
                    @Override
                    public void call(List<Repeat> items) {
                        for (Repeat item : items) {
                            Repeat nativeItem = updateItems.get(item.id);
                            updateItems.remove(item.id);
                            // For example, local updateAt 700 against remote 650 sends the update,
                            // while 650 against 700 leaves the server copy alone.
                            if (nativeItem.updateAt > item.updateAt) {
                                updates.add(nativeItem);
                            }
                        }

                        new BmobBatch().updateBatch(updates).doBatch(new QueryListListener<BatchResult>() {
                            @Override
                            public void done(List<BatchResult> results, BmobException ex) {
                                if (ex == null) {
                                    for (int i = 0; i < results.size(); i++) {
                                        Repeat item = (Repeat) updates.get(i);
                                        BatchResult result = results.get(i);
                                        if (!result.isSuccess()) {
                                            SyncStore.getInstance().updateSafely(context, RepeatStore.getSync(item, false));
                                        }
                                    }
                                } else {
                                    for (BmobObject item : updates) {
                                        SyncStore.getInstance().updateSafely(context, RepeatStore.getSync((Repeat) item, false));
                                    }
                                }
                                callback.tryFinish();
                            }
                        });

                        List<BmobObject> saves = new ArrayList<>();
                        for (Repeat item : updateItems.values()) {
                            // Cleared so that the insert creates a new remote record instead of
                            // pointing at one the server no longer has.
                            item.setObjectId(null);
                            saves.add(item);
                        }

                        new BmobBatch().insertBatch(saves).doBatch(new QueryListListener<BatchResult>() {
                            @Override
                            public void done(List<BatchResult> results, BmobException ex) {
                                if (ex == null) {
                                    for (int i = 0; i < results.size(); i++) {
                                        Repeat item = (Repeat) saves.get(i);
                                        BatchResult result = results.get(i);
                                        if (result.isSuccess()) {
                                            item.setObjectId(result.getObjectId());
                                            RepeatStore.getInstance().updateSafely(context, item);
                                        } else {
                                            SyncStore.getInstance().updateSafely(context, RepeatStore.getSync(item, false));
                                        }
                                    }
                                } else {
                                    for (BmobObject item : saves) {
                                        SyncStore.getInstance().updateSafely(context, RepeatStore.getSync((Repeat) item, false));
                                    }
                                }
                                callback.tryFinish();
                            }
                        });
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        for (Repeat item : updateItems.values()) {
                            SyncStore.getInstance().updateSafely(context, RepeatStore.getSync(item, false));
                        }
                        callback.tryFinish();
                        callback.tryFinish();
                    }
                }
        );
    }

    /**
     * Works like pushTag, for tasks. The user's remote tasks with the queued ids are fetched. A
     * task found there is updated when the local copy is strictly newer, and a task missing there
     * is inserted again with its objectId cleared.
     */
    private void pushTask(final Context context, final PushCallback callback, final Map<Integer, Task> updateTasks) {

        User user = User.getCurrentUser(User.class);
        BmobQuery<Task> taskQuery = new BmobQuery<>();
        taskQuery.addWhereEqualTo("user", user.getObjectId());

        List<Integer> taskIds = new ArrayList<>();
        for (Integer updateTaskId : updateTasks.keySet()) {
            taskIds.add(updateTaskId);
        }
        taskQuery.addWhereContainedIn("id", taskIds);
        final List<BmobObject> updates = new ArrayList<>();
        Observable<List<Task>> tasksObservable = taskQuery.findObjectsObservable(Task.class);
        tasksObservable.subscribeOn(Schedulers.io()).subscribe(
                new Action1<List<Task>>() {
                    @Override
                    public void call(List<Task> tasks) {
                        for (Task task : tasks) {
                            Task nativeTask = updateTasks.get(task.id);
                            updateTasks.remove(task.id);
                            // The local copy wins only with a strictly newer updateAt. If the
                            // times are equal, nothing is sent.
                            if (nativeTask.updateAt > task.updateAt) {
                                updates.add(nativeTask);
                            }
                        }

                        new BmobBatch().updateBatch(updates).doBatch(new QueryListListener<BatchResult>() {
                            @Override
                            public void done(List<BatchResult> results, BmobException ex) {
                                if (ex == null) {
                                    for (int i = 0; i < results.size(); i++) {
                                        Task t = (Task) updates.get(i);
                                        BatchResult result = results.get(i);
                                        if (!result.isSuccess()) {
                                            SyncStore.getInstance().updateSafely(context, TaskStore.getSync(t, false));
                                        }
                                    }
                                } else {
                                    for (BmobObject item : updates) {
                                        SyncStore.getInstance().updateSafely(context, TaskStore.getSync((Task) item, false));
                                    }
                                }
                                callback.tryFinish();
                            }
                        });

                        List<BmobObject> saves = new ArrayList<>();
                        for (Task task : updateTasks.values()) {
                            // Tasks left in the map have no remote record under this user, so they
                            // go out as new inserts and receive new objectIds.
                            task.setObjectId(null);
                            saves.add(task);
                        }

                        new BmobBatch().insertBatch(saves).doBatch(new QueryListListener<BatchResult>() {
                            @Override
                            public void done(List<BatchResult> results, BmobException ex) {
                                if (ex == null) {
                                    for (int i = 0; i < results.size(); i++) {
                                        Task t = (Task) saves.get(i);
                                        BatchResult result = results.get(i);
                                        if (result.isSuccess()) {
                                            t.setObjectId(result.getObjectId());
                                            TaskStore.getInstance().updateSafely(context, t);
                                        } else {
                                            SyncStore.getInstance().updateSafely(context, TaskStore.getSync(t, false));
                                        }
                                    }
                                } else {
                                    for (BmobObject item : saves) {
                                        SyncStore.getInstance().updateSafely(context, TaskStore.getSync((Task) item, false));
                                    }
                                }
                                callback.tryFinish();
                            }
                        });
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        for (Task item : updateTasks.values()) {
                            SyncStore.getInstance().updateSafely(context, TaskStore.getSync(item, false));
                        }
                        // Two reports match the update and insert callbacks that a failed query
                        // skips.
                        callback.tryFinish();
                        callback.tryFinish();
                    }
                }
        );
    }

    /**
     * Loads sync_anim with each run lasting 500 ms. A repeat count of 16 means 17 runs, about 8.5
     * seconds in all unless the animation is cancelled earlier.
     */
    public static Animation getSyncAnimation(Context context) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.sync_anim);
        animation.setDuration(500);
        animation.setRepeatCount(16);
        return animation;
    }

    /**
     * Fetches the user's reviews for the changed task ids and stores each one. pullRemote has
     * already cleared the local reviews of these tasks, so this refills them. Step 3 is reported
     * on every path.
     */
    private void pullReview(final Context context, final User user, List<Integer> needUpdates, final PullCallback callback) {

        BmobQuery<Review> query = new BmobQuery<>();
        query.addWhereEqualTo("user", user.getObjectId());
        query.addWhereContainedIn("taskId", needUpdates);

        Observable<List<Review>> reviewObservable = query.findObjectsObservable(Review.class);
        reviewObservable.subscribeOn(Schedulers.io()).subscribe(
                new Action1<List<Review>>() {
                    @Override
                    public void call(List<Review> reviews) {
                        // A null result still finishes step 3, with the local reviews of these
                        // tasks left empty.
                        if (reviews == null) {
                            callback.tryFinish(3);
                            return;
                        }
                        ReviewStore rs = ReviewStore.getInstance();
                        for (Review review : reviews) {
                            rs.updateSafely(context, review);
                        }
                        callback.tryFinish(3);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        callback.tryFinish(3);
                    }
                }
        );

    }

    /**
     * Works like pullReview, for notifies: fetched by task id, stored one by one, and step 2
     * reported on every path.
     */
    private void pullNotifies(final Context context, final User user, List<Integer> needUpdates, final PullCallback callback) {

        BmobQuery<Notify> query = new BmobQuery<>();
        query.addWhereEqualTo("user", user.getObjectId());
        query.addWhereContainedIn("taskId", needUpdates);
        Observable<List<Notify>> notifyObservable = query.findObjectsObservable(Notify.class);
        notifyObservable.subscribeOn(Schedulers.io()).subscribe(
                new Action1<List<Notify>>() {
                    @Override
                    public void call(List<Notify> notifies) {
                        if (notifies == null) {
                            callback.tryFinish(2);
                            return;
                        }
                        NotifyStore ns = NotifyStore.getInstance();
                        for (Notify notify : notifies) {
                            ns.updateSafely(context, notify);
                        }
                        callback.tryFinish(2);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        callback.tryFinish(2);
                    }
                }
        );
    }

    /**
     * Pulls all of the user's repeats. A remote repeat replaces the local one when no local repeat
     * has its id, or when the local updateAt is strictly older, and its queued upload is then
     * dropped. Equal timestamps keep the local copy. Step 5 is reported on every path.
     */
    private void pullRepeat(final Context context, final PullCallback callback) {
        User user = User.getCurrentUser(User.class);
        BmobQuery<Repeat> query = new BmobQuery<>();
        query.addWhereEqualTo("user", user.getObjectId());
        Observable<List<Repeat>> repeatObservable = query.findObjectsObservable(Repeat.class);
        repeatObservable.subscribeOn(Schedulers.io()).subscribe(new Action1<List<Repeat>>() {
            @Override
            public void call(List<Repeat> repeats) {
                if (repeats == null) {
                    callback.tryFinish(5);
                    return;
                }
                RepeatStore repeatStore = RepeatStore.getInstance();
                for (Repeat repeat : repeats) {
                    Log.i(TAG, "Repeat repeat: " + repeat.id);
                    Repeat nativeRepeat = repeatStore.loadRepeatById(context, repeat.id);
                    // For example, local 100 against remote 120 stores the remote repeat, and
                    // local 120 against remote 120 only logs the two times.
                    if (nativeRepeat == null || nativeRepeat.updateAt < repeat.updateAt) {
                        Log.i(TAG, "updateSafely:  " + repeat.updateAt);

                        repeatStore.updateSafely(context, repeat);
                        SyncStore.getInstance().deleteRepeatById(context, repeat.id);
                    } else {
                        Log.i(TAG, ": " + nativeRepeat.updateAt + " " + repeat.updateAt);
                    }
                }
                callback.tryFinish(5);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                callback.tryFinish(5);
            }
        });

    }

    /**
     * Pulls all of the user's tags. A name not present locally is stored outright. For a known
     * name, the local row with the remote id is compared, and the remote copy is stored when that
     * row is missing or older. Step 1 is reported on every path.
     */
    private void pullTag(final Context context, final PullCallback callback) {
        User user = User.getCurrentUser(User.class);
        BmobQuery<Tag> query = new BmobQuery<>();
        query.addWhereEqualTo("user", user.getObjectId());
        Observable<List<Tag>> tagObservable = query.findObjectsObservable(Tag.class);
        tagObservable.subscribeOn(Schedulers.io()).subscribe(new Action1<List<Tag>>() {
                                                                 @Override
                                                                 public void call(List<Tag> tags) {
                                                                     if (tags == null) {
                                                                         callback.tryFinish(1);
                                                                         return;
                                                                     }
                                                                     TagStore ts = TagStore.getInstance();
                                                                     for (Tag tag : tags) {
                                                                         // The name is checked first, then the id. If the
                                                                         // name exists under a different local id, loadById
                                                                         // returns null and the remote tag is still stored.
                                                                         boolean isExist = ts.isExist(context, tag.name);
                                                                         if (!isExist) {
                                                                             ts.updateSafely(context, tag);
                                                                             SyncStore.getInstance().deleteTagById(context, tag.id);
                                                                         } else {
                                                                             Tag nativeTag = ts.loadById(context, tag.id);
                                                                             if (nativeTag == null || nativeTag.updateAt < tag.updateAt) {
                                                                                 ts.updateSafely(context, tag);
                                                                                 SyncStore.getInstance().deleteTagById(context, tag.id);
                                                                             }
                                                                         }
                                                                     }
                                                                     callback.tryFinish(1);
                                                                 }
                                                             },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        callback.tryFinish(1);
                    }
                }
        );
    }

    /**
     * Builds the Bmob task query that pullRemote consumes for the list on screen. A tag list asks
     * for the user's tasks carrying that tag's local id. Every other list asks for tasks whose
     * executeAt falls in the window, or tasks that have no execution time and a deadline in the
     * window.
     */
    public static Observable<List<Task>> prepareTaskObservable(User user, int type, String tag, DateTime dateTime) {
        BmobQuery<Task> query = new BmobQuery<>();
        if (type == Const.TYPE_NAV_TAG) {
            query.addWhereEqualTo("user", user.getObjectId());
            Tag t = TagStore.getInstance().loadByName(BaseApp.getInstance(), tag);
            // If the tag name is not stored locally, there is no tagId filter and all of the
            // user's tasks are fetched.
            if (t != null) {
                query.addWhereEqualTo("tagId", t.id);
            }
        } else {
            DateTime now = DateTime.now();
            // These defaults are the today window, and any type not matched below keeps them.
            long startAt = now.withTimeAtStartOfDay().getMillis();
            // Windows here run from 00:00 of the first day to 00:00 of the day after the last,
            // with the upper bound exclusive, like the local lists.
            long endAt = now.withTimeAtStartOfDay().plusDays(1).getMillis();

            if (type == Const.TYPE_NAV_TODAY) {
                startAt = now.withTimeAtStartOfDay().getMillis();
                endAt = now.withTimeAtStartOfDay().plusDays(1).getMillis();
            } else if (type == Const.TYPE_NAV_WEEK) {
                // Week: Monday 00:00 up to 00:00 on the Monday after. The last weekday plus one
                // day gives the same end as seven days from the start.
                startAt = now.dayOfWeek().withMinimumValue().withTimeAtStartOfDay().getMillis();
                endAt = now.dayOfWeek().withMaximumValue().withTimeAtStartOfDay().plusDays(1).getMillis();
            } else if (type == Const.TYPE_NAV_MONTH) {
                // Month: first day at 00:00 up to 00:00 on the first of the next month, because
                // the last day plus one day lands there. A 30-day month spans exactly 30 days.
                startAt = now.dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
                endAt = now.dayOfMonth().withMaximumValue().withTimeAtStartOfDay().plusDays(1).getMillis();
            } else if (type == Const.TYPE_NAV_SOME_DAY) {
                // Chosen day: its midnight up to the next midnight, so the time of day in dateTime
                // does not matter.
                startAt = dateTime.withTimeAtStartOfDay().getMillis();
                endAt = dateTime.withTimeAtStartOfDay().plusDays(1).getMillis();
            }

            BmobQuery<Task> exeQuery = new BmobQuery<>();
            exeQuery.addWhereGreaterThanOrEqualTo("executeAt", startAt);
            exeQuery.addWhereLessThan("executeAt", endAt);
            exeQuery.addWhereEqualTo("user", user.getObjectId());

            BmobQuery<Task> deadlineQuery = new BmobQuery<>();
            // executeAt < 0 picks tasks with no execution time, the -1 that unDoneTask leaves,
            // whose deadline decides the window instead.
            deadlineQuery.addWhereLessThan("executeAt", 0);
            deadlineQuery.addWhereGreaterThanOrEqualTo("deadline", startAt);
            deadlineQuery.addWhereLessThan("deadline", endAt);
            deadlineQuery.addWhereEqualTo("user", user.getObjectId());

            List<BmobQuery<Task>> queryList = new ArrayList<>();
            queryList.add(exeQuery);
            queryList.add(deadlineQuery);
            // The user filter sits inside each sub-query because the outer query holds only the
            // or() of the two.
            query.or(queryList);
        }

        // Nothing is sent until the caller subscribes; pullRemote does that directly, without
        // choosing a scheduler.
        return query.findObjectsObservable(Task.class);
    }
}
