/*
 * Applies search-screen actions to a task: stepping its state back or forward, or deleting it
 * together with its notifies and reviews. unDoneTask and doneTask do their store, reminder and
 * remote work on an io thread, then hand the task and its list position to the view on the main
 * thread. deleteTask works on the caller's thread: it removes the task locally and remotely,
 * removes its notifies and reviews locally, then batch-deletes the ones that have a remote
 * objectId. Each remote delete that does not succeed is recorded in SyncStore.
 */
package com.brasaza.incredibly.smarttodo.search;

import android.content.Context;
import android.text.TextUtils;

import cn.bmob.v3.BmobBatch;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListListener;

import com.brasaza.incredibly.smarttodo.base.loader.Loader;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Review;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.NotifyStore;
import com.brasaza.incredibly.smarttodo.base.provider.ReviewStore;
import com.brasaza.incredibly.smarttodo.base.provider.SyncStore;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SearchPresenter implements SearchContract.Presenter {

    private SearchContract.View mView;

    public SearchPresenter(SearchContract.View view) {
        mView = view;
    }

    @Override
    public void unDoneTask(final Context context, Task task, final int position) {
        Observable.just(task).subscribeOn(Schedulers.io())
                .map(new Func1<Task, Task>() {
                    @Override
                    public Task call(Task task) {
                        // A task with an empty objectId has it refreshed from the store before the
                        // update and remote push below.
                        if (TextUtils.isEmpty(task.getObjectId()))
                            TaskStore.getInstance().refreshObjId(context, task);
                        // State 0 is left untouched; any other state steps back by one through
                        // subState(1).
                        if (task.state != 0) {
                            task.subState(1);
                            task.updateAt = System.currentTimeMillis();
                            // The review stored for the new state decides the timing: its fix time
                            // becomes executeAt and the task's notifies are recreated for that
                            // time.
                            Review review = ReviewStore.getInstance().loadReviewByState(context, task.id, task.state);
                            if (review != null) {
                                task.executeAt = review.getFixTime();
                                // The deadline is the last second of executeAt's day in the
                                // default time zone; an executeAt at 10:30 gives a deadline of
                                // 23:59:59.999 that same day.
                                task.deadline = new DateTime(task.executeAt).secondOfDay().withMaximumValue().getMillis();
                                Loader.recreateNotifiesByTaskId(context, task.id, task.executeAt);
                            } else {
                                // With no review for the new state, the task falls back to state 0
                                // with executeAt of -1, a deadline at the end of today, and no
                                // notifies.
                                task.state = 0;
                                task.executeAt = -1L;
                                task.deadline = new DateTime().secondOfDay().withMaximumValue().getMillis();
                                Loader.clearNotifiesByTaskId(context, task.id);
                            }
                            TaskStore.getInstance().updateSafely(context, task);
                            TaskStore.getInstance().pushRemote(context, task);
                        }
                        // Returned whether or not anything changed, so the view gets
                        // changePosition on every call.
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

    @Override
    public void doneTask(final Context context, Task task, final int position) {
        Observable.just(task).subscribeOn(Schedulers.io())
                .map(new Func1<Task, Task>() {
                    @Override
                    public Task call(Task task) {
                        TaskStore ts = TaskStore.getInstance();
                        if (TextUtils.isEmpty(task.getObjectId()))
                            ts.refreshObjId(context, task);
                        // A task that is already done is returned unchanged; otherwise its state
                        // steps forward by one.
                        if (!task.isDone()) {
                            task.addState(1);
                            task.updateAt = System.currentTimeMillis();
                            Review review = ReviewStore.getInstance().loadReviewByState(context, task.id, task.state);
                            if (review != null) {
                                task.executeAt = review.getFixTime();
                                task.deadline = new DateTime(task.executeAt).secondOfDay().withMaximumValue().getMillis();
                                Loader.recreateNotifiesByTaskId(context, task.id, task.executeAt);
                            } else {
                                // Unlike unDoneTask, a missing review leaves state, executeAt and
                                // deadline as they are and only clears the notifies.
                                Loader.clearNotifiesByTaskId(context, task.id);
                            }
                            ts.updateSafely(context, task);
                            ts.pushRemote(context, task);
                        }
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

    @Override
    public void deleteTask(final Context context, Task task) {
        final NotifyStore ns = NotifyStore.getInstance();
        final ReviewStore rs = ReviewStore.getInstance();
        // Filled below and read inside the batch callbacks, which is why they are final.
        final List<BmobObject> notifyDeletes = new ArrayList<>();
        final List<BmobObject> reviewDeletes = new ArrayList<>();
        TaskStore.getInstance().deleteById(context, task.id);
        TaskStore.getInstance().deleteRemote(context, task);
        //先从数据库中获得所有通知
        List<Notify> notifies = ns.loadAllByTaskId(context, task.id);
        //然后从数据库中删除所有通知
        ns.deleteByTaskId(context, task.id);
        // Pending sync entries for the task's notifies are dropped as well, then
        // Loader.prepareNotifies runs with those notifies already gone.
        SyncStore.getInstance().deleteNotifyByTaskId(context, task.id);
        Loader.prepareNotifies(context);
        //收集已有远程 objectId 的通知，用于批量删除远程数据。
        for (Notify notify : notifies) {
            if (!TextUtils.isEmpty(notify.getObjectId()))
                notifyDeletes.add(notify);
        }
        // Reviews follow the same order as notifies: load them first so their objectIds survive
        // the local delete, then keep only those with an objectId.
        List<Review> reviews = rs.loadByTaskId(context, task.id);
        rs.deleteByTaskId(context, task.id);
        SyncStore.getInstance().deleteReviewByTaskId(context, task.id);
        for (Review review : reviews) {
            if (!TextUtils.isEmpty(review.getObjectId()))
                reviewDeletes.add(review);
        }
        // On success the code pairs result i with entry i of notifyDeletes; any notify whose
        // result is not a success gets a sync record from NotifyStore.getSync(notify, true) saved
        // in SyncStore.
        new BmobBatch().deleteBatch(notifyDeletes).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> list, BmobException e) {
                if (e == null) {
                    for (int i = 0; i < list.size(); i++) {
                        Notify notify = (Notify) notifyDeletes.get(i);
                        BatchResult result = list.get(i);
                        if (!result.isSuccess()) {
                            SyncStore.getInstance().updateSafely(context, NotifyStore.getSync(notify, true));
                        }
                    }
                } else {
                    // When the whole batch request fails, every notify that was sent gets a sync
                    // record.
                    for (BmobObject delete : notifyDeletes) {
                        Notify notify = (Notify) delete;
                        SyncStore.getInstance().updateSafely(context, NotifyStore.getSync(notify, true));
                    }
                }
            }
        });
        // Same handling as the notify batch, with sync records built by ReviewStore.getSync for
        // reviews that were not deleted remotely.
        new BmobBatch().deleteBatch(reviewDeletes).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> list, BmobException e) {
                if (e == null) {
                    for (int i = 0; i < list.size(); i++) {
                        Review review = (Review) reviewDeletes.get(i);
                        BatchResult result = list.get(i);
                        if (!result.isSuccess()) {
                            SyncStore.getInstance().updateSafely(context, ReviewStore.getSync(review, true));
                        }
                    }
                } else {
                    for (BmobObject delete : reviewDeletes) {
                        SyncStore.getInstance().updateSafely(context,ReviewStore.getSync((Review) delete, true));
                    }
                }
            }
        });
    }
}
