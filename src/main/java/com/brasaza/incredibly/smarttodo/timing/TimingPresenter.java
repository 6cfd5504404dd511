/*
 * Bridges the countdown screen and storage: toggleTiming turns the current running flag into the
 * opposite view call, and the other two public methods do their work on the io scheduler, then
 * call the view back on the main thread. Both go through save, which fills in a missing object id,
 * writes the task locally and pushes it remote. finishComplete also advances an unfinished task,
 * moving its execute time and deadline to the review for its new state and rebuilding or clearing
 * its notifications.
 */
package com.brasaza.incredibly.smarttodo.timing;

import android.content.Context;
import android.text.TextUtils;

import com.brasaza.incredibly.smarttodo.base.loader.Loader;
import com.brasaza.incredibly.smarttodo.base.model.Review;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.ReviewStore;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;

import org.joda.time.DateTime;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Presenter for the countdown screen. The view owns the timer; the presenter decides whether to
 * start or stop it, and stores the task on the io thread before the view leaves.
 */
class TimingPresenter implements TimingContract.Presenter {
    private TimingContract.View mView;

    TimingPresenter(TimingContract.View view) {
        mView = view;
    }

    @Override
    public void toggleTiming(boolean isTiming) {
        // A running timer is stopped and a stopped one started; the view holds the actual state.
        if (isTiming) {
            mView.stopTiming();
        } else {
            mView.startTiming();
        }
    }

    /**
     * A finished countdown advances the task one state, as swiping the row does in the main list,
     * then stores and pushes it.
     */
    @Override
    public void finishComplete(final Context context, Task task) {
        Observable.just(task)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Task, Task>() {
                    @Override
                    public Task call(Task task) {
                        // A task that is already done is only saved, not advanced.
                        if (!task.isDone()) {
                            task.addState(1);
                            task.updateAt = System.currentTimeMillis();
                            // The review for the new state gives the task's next execute time.
                            Review review = ReviewStore.getInstance().loadReviewByState(context, task.id, task.state);
                            if (review != null) {
                                task.executeAt = review.getFixTime();
                                // Moves the deadline to the last second of the execute day in the
                                // default zone, e.g. an executeAt at 09:00 gives 23:59:59 of that
                                // same day.
                                task.deadline = new DateTime(task.executeAt).secondOfDay().withMaximumValue().getMillis();
                                Loader.recreateNotifiesByTaskId(context, task.id, task.executeAt);
                            } else {
                                // Without a review for the new state, the task's notifications are
                                // cleared and none are created.
                                Loader.clearNotifiesByTaskId(context, task.id);
                            }
                        }
                        // Reached whether or not the task advanced, so every finished countdown is
                        // stored.
                        return save(context, task);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Task>() {
                    @Override
                    public void call(Task task) {
                        mView.finishComplete();
                    }
                });
    }

    /**
     * Stores the time left. While the countdown runs the screen stays alive and only goes home.
     */
    @Override
    public void backAndSave(final Context context, Task task, final boolean isTiming) {
        Observable.just(task)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Task, Task>() {
                    @Override
                    public Task call(Task task) {
                        return save(context, task);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Task>() {
                    @Override
                    public void call(Task task) {
                        // isTiming was captured when backAndSave was called, so the running state
                        // at that moment picks the destination.
                        if (isTiming) {
                            mView.backToHome();
                        } else {
                            mView.backToMainActivity();
                        }
                    }
                });
    }

    /**
     * Runs on the io thread for both callers and changes and returns the same Task object.
     */
    private Task save(Context context, Task task) {
        TaskStore ts = TaskStore.getInstance();
        // 任务没有同步过，先同步任务
        if (TextUtils.isEmpty(task.getObjectId())) {
            ts.refreshObjId(context, task);
        }
        // The local write comes before the remote push.
        ts.updateSafely(context, task);
        ts.pushRemote(context, task);
        return task;
    }
}
