/*
 * Pairs the search screen's view and presenter: the presenter changes a task's done state or
 * deletes it, and state changes are reported back through changePosition with the row's position.
 */
package com.brasaza.incredibly.smarttodo.search;

import android.content.Context;

import com.brasaza.incredibly.smarttodo.base.model.Task;

interface SearchContract {
    interface View {
        void changePosition(Task task, int position);
    }

    interface Presenter {
        void unDoneTask(Context context, Task task, int position);

        void doneTask(Context context, Task task, int position);

        void deleteTask(Context context, Task task);
    }
}
