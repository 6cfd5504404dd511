/*
 * Tests searching from the main screen: results and the toast for no hit, the search history, and
 * right swipes and long-press deletes on results. It also checks that the main list reflects those
 * changes once the search activity's result is delivered back. A last test drives
 * `SearchPresenter` directly, with a view that records each `changePosition` call, to check how
 * done and undone move a plain task and a task with review rounds. The helpers store tasks, attach
 * reminders, type a search and read or swipe rows. Each of them waits for the main looper before
 * it returns or reads the list.
 */
package com.brasaza.incredibly.smarttodo.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brasaza.incredibly.smarttodo.AppTest;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Review;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.NotifyStore;
import com.brasaza.incredibly.smarttodo.base.provider.ReviewStore;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.main.MainActivity;
import com.brasaza.incredibly.smarttodo.main.TaskAdaptor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {
    /**
     * Added to each task's `createAt`, so that tasks made in quick succession get distinct
     * creation times. It is static, so it keeps counting across tests.
     */
    private static int sCreated;

    @Test
    public void searchFindsTasksKeepsItsHistoryAndAdvancesOrDeletesResults() throws Exception {
        task("买牛奶");
        Task bread = task("买面包");
        task("写报告");
        MainActivity main = launch();
        // The search screen opens from the main screen's menu. `next` returns the activity that
        // this started.
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = next(main, SearchActivity.class);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.recycler_result);

        search(search, "买");
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals("[买牛奶, 买面包]", texts(results, R.id.text_content).toString());
        // With no hit, the result list empties and a toast says that nothing was found.
        search(search, "火星");
        assertEquals("[]", texts(results, R.id.text_content).toString());
        assertEquals("没有找到相关任务", ShadowToast.getTextOfLatestToast());
        search.onBackPressed();

        // Reopening the search shows the history, newest first.
        shadowOf(main).clickMenuItem(R.id.action_search);
        search = next(main, SearchActivity.class);
        results = (RecyclerView) search.findViewById(R.id.recycler_result);
        RecyclerView history = (RecyclerView) search.findViewById(R.id.recycler_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("[火星, 买]", texts(history, R.id.text_title).toString());
        View delete = row(history, 0).findViewById(R.id.image_delete);
        // The history row is deleted, and the repeated tap removes nothing more. Only the other
        // entry remains.
        delete.performClick();
        // A second quick tap on the row on its way out does nothing.
        delete.performClick();
        assertEquals("[买]", texts(history, R.id.text_title).toString());
        // Tapping a history title puts it into the search field and runs the search again.
        row(history, 0).findViewById(R.id.text_title).performClick();
        assertEquals("买", ((EditText) search.findViewById(R.id.edit_search)).getText().toString());
        assertEquals("[买牛奶, 买面包]", texts(results, R.id.text_content).toString());

        swipe(results, 0, ItemTouchHelper.RIGHT);
        idle();
        assertEquals("1/1", ((TextView) row(results, 0).findViewById(R.id.text_progress)).getText().toString());
        // A long press on the second result, then the snackbar's action, deletes it from the list
        // and from the store.
        row(results, 1).performLongClick();
        idle();
        search.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals("[买牛奶]", texts(results, R.id.text_content).toString());
        assertNull(TaskStore.getInstance().loadTaskById(search, bread.id));
        search.onBackPressed();

        // Back on the main screen, the list shows what the search left.
        shadowOf(main).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), null);
        idle();
        TaskAdaptor list = (TaskAdaptor) ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getItemCount(); i++) {
            Task task = list.getTaskFromPosition(i);
            // Only the tasks from this test are kept, with their done flag added to the content.
            if (task.content.startsWith("买")) shown.add(task.content + task.isDone());
        }
        assertEquals("[买牛奶true]", shown.toString());
    }

    @Test
    public void historyPutsTheNewestTrimmedSearchFirstOnceAndIgnoresBlanks() {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = next(main, SearchActivity.class);
        search(search, "晚饭");
        search(search, "早饭");
        // The spaced repeat is trimmed into a duplicate of an existing entry, and only moves that
        // entry to the front. The blank and empty searches add nothing.
        search(search, " 晚饭 ");
        search(search, "   ");
        search(search, "");
        RecyclerView history = (RecyclerView) search.findViewById(R.id.recycler_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("[晚饭, 早饭]", texts(history, R.id.text_title).toString());
    }

    @Test
    public void doneAdvancesOneRoundAndUndoneStepsBackToTheRoundsReviewOrToTheStart() {
        Context app = RuntimeEnvironment.getApplication();
        final List<String> told = new ArrayList<>();
        // The fake view records each position change as content plus position, so the count and
        // order of calls can be checked.
        SearchPresenter presenter = new SearchPresenter(new SearchContract.View() {
            public void changePosition(Task task, int position) { told.add(task.content + position); }
        });
        Task plain = task("倒垃圾");
        // A time one hour ahead gives the reminder a notify time to compute.
        plain.executeAt = DateTime.now().plusHours(1).getMillis();
        notify(plain);
        // The second done does not move the task past state 1. Completing it removes every one of
        // its reminders.
        presenter.doneTask(app, plain, 2);
        presenter.doneTask(app, plain, 2);
        assertEquals(1, stored(plain).state);
        assertEquals(0, NotifyStore.getInstance().loadAllByTaskId(app, plain.id).size());
        // Undone twice brings the task back to state 0 with no time, and sets its deadline to the
        // last second of today.
        presenter.unDoneTask(app, plain, 2);
        presenter.unDoneTask(app, plain, 2);
        idle();
        // Every call, repeated ones too, reports the position it was given back to the view.
        assertEquals("[倒垃圾2, 倒垃圾2, 倒垃圾2, 倒垃圾2]", told.toString());
        assertEquals(0, stored(plain).state);
        assertEquals(-1, stored(plain).executeAt);
        // `withMaximumValue` keeps the current milliseconds, so both sides are compared in whole
        // seconds.
        assertEquals(DateTime.now().secondOfDay().withMaximumValue().getMillis() / 1000, stored(plain).deadline / 1000);

        Task review = task("背单词");
        // The reviews of rounds 1 and 2 are stored. The assertions below expect round n to set
        // `executeAt` n days ahead.
        review.maxState = 3;
        notify(review);
        for (int round = 1; round <= 2; round++) {
            Review r = new Review(3, round, round);
            r.taskId = review.id;
            ReviewStore.getInstance().updateSafely(app, r);
        }
        // Two dones reach state 2, so `executeAt` is two days ahead.
        presenter.doneTask(app, review, 0);
        presenter.doneTask(app, review, 0);
        assertEquals(2, stored(review).state);
        assertEquals(LocalDate.now().plusDays(2), new LocalDate(stored(review).executeAt));
        // One undone goes back to round 1's review: one day ahead, with a deadline at the end of
        // that day and the reminder five minutes before.
        presenter.unDoneTask(app, review, 0);
        Task back = stored(review);
        assertEquals(1, back.state);
        assertEquals(LocalDate.now().plusDays(1), new LocalDate(back.executeAt));
        assertEquals(new DateTime(back.executeAt).secondOfDay().withMaximumValue().getMillis(), back.deadline);
        assertEquals(back.executeAt - 5 * 60000, NotifyStore.getInstance().loadAllByTaskId(app, review.id).get(0).notifyAt);
    }

    private static Task stored(Task task) {
        return TaskStore.getInstance().loadTaskById(RuntimeEnvironment.getApplication(), task.id);
    }

    /**
     * A reminder of the kind used above, whose notify time is computed from the task's current
     * `executeAt`.
     */
    private static void notify(Task task) {
        Notify notify = new Notify(1, 5);
        notify.taskId = task.id;
        notify.computeNotifyTime(task.executeAt);
        NotifyStore.getInstance().updateSafely(RuntimeEnvironment.getApplication(), notify);
    }

    private static Task task(String content) {
        Task task = new Task(content, false, false);
        task.createAt += sCreated++;
        TaskStore.getInstance().updateSafely(RuntimeEnvironment.getApplication(), task);
        return task;
    }

    private static void search(SearchActivity search, String text) {
        EditText edit = (EditText) search.findViewById(R.id.edit_search);
        edit.setText(text);
        // The editor action is fired as the keyboard's search key would, then the test waits for
        // the results.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private static View row(RecyclerView list, int position) {
        // Waits first, so that pending updates are laid out before the view holder is looked up.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Hands the row to the list's ItemTouchHelper callback as a finished swipe. */
    private static void swipe(RecyclerView list, int position, int direction) throws Exception {
        idle();
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                        .onSwiped(list.findViewHolderForAdapterPosition(position), direction);
            }
        }
    }
}
