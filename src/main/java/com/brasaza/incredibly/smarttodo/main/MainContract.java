/*
 * Declares the two sides of the main screen. The presenter drives the View to show tasks, drawer
 * tags, the title and the refresh state, and the view calls the Presenter to load, complete,
 * delete, retag and sync tasks.
 */
package com.brasaza.incredibly.smarttodo.main;

import android.app.Activity;
import android.content.Context;

import com.brasaza.incredibly.smarttodo.base.listener.PullCallback;
import com.brasaza.incredibly.smarttodo.base.loader.PushCallback;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.model.Task;

import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;

/**
 * Package-private, so only classes in the main package implement or use these interfaces.
 */
interface MainContract {
    /**
     * The main screen: task list, title, drawer tags and the refresh indicator.
     */
    interface View {
        void showTitle();

        void showTasks(List<Task> tasks);

        void updateHeader();

        void fixNavMenus(List<Tag> tags);

        void showDeleteTask();

        void refresh(boolean show);

        void changeTag(String tag);

        void changePosition(Task task, int position);

        void showRefresh();
    }

    /**
     * Loads, changes and syncs the tasks of the main screen.
     * Navigation types: 1 today, 2 week, 3 month, 4 tag, 5 selected day.
     */
    interface Presenter {
        /**
         * Receives the list of tasks whose tag is to change.
         */
        void handlerChangeTag(Context context, List<Task> tasks);

        void handlerDeleteTasks(Activity activity, List<Task> tasks);

        void prepareMenus(Context context);

        /**
         * Receives both the task and its list position, so the presenter can report back through
         * View.changePosition.
         */
        void unDoneTask(Context context, Task task, int position);

        void doneTask(Context context, Task task, int position);

        void loadTasks(Context context, int type, String tag, DateTime dateTime);

        void loadToday(Context context);

        void loadWeek(Context context);

        void loadMonth(Context context);

        void loadSomeDay(DateTime dateTime);

        void loadTag(Context context, String name);

        /**
         * Takes a PullCallback whose onDone runs once on the main thread after all five parts of
         * the pull have reported through tryFinish.
         */
        void pullRemote(Context context, Observable<List<Task>> taskObservable, PullCallback callback);

        void sync(Context context, PushCallback callback);
    }
}
