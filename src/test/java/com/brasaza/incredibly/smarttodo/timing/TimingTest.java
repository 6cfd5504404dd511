/*
 * Drives the timing screen under Robolectric. Tasks are written to TaskStore, the screen is built
 * from an intent that carries the task id, and run() moves the clock on in one-second steps while
 * choreographer frames are paused. The display is read back indirectly: digits() matches each
 * TimelyView's control points against the ten digit outlines, and ring() reads TimeView's angle by
 * reflection. Robolectric records started activities rather than launching them, so the timing
 * screen's result is handed back to MainActivity by hand through receiveResult before the list
 * rows are checked.
 */
package com.brasaza.incredibly.smarttodo.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brasaza.incredibly.smarttodo.AppTest;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.base.view.NumberUtils;
import com.brasaza.incredibly.smarttodo.base.view.TimeView;
import com.brasaza.incredibly.smarttodo.base.view.TimelyView;
import com.brasaza.incredibly.smarttodo.main.MainActivity;
import com.brasaza.incredibly.smarttodo.main.TaskAdaptor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TimingTest extends AppTest {

    /** The colour block opens the timer; pick, start, pause, back, count down, restart, complete. */
    @Test
    public void timesATaskFromItsRow() throws Exception {
        // 1800000 ms is 30 minutes, which is why the screen first shows 30:00.
        Task task = stored("读完第三章", 1800000L);
        MainActivity main = launch();
        // Frames only come as the clock is moved on, so the timer's clock is the test's.
        ShadowChoreographer.setPaused(true);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        int position = 0;
        while (((TaskAdaptor) list.getAdapter()).getTaskFromPosition(position).id != task.id) position++;

        IntentForResult started = openTiming(main, list, position);
        // MainActivity's start is only recorded, so the test builds TimingActivity itself from
        // that same intent.
        TimingActivity timing = Robolectric.buildActivity(TimingActivity.class, started.intent).setup().get();
        assertEquals("读完第三章", text(timing, R.id.text_task_title));
        assertEquals("30:00", digits(timing));

        timing.findViewById(R.id.text_task_title).performClick();
        run(1);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking the first choice sets 5 minutes, as the 05:00 below checks.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        run(1);
        assertEquals("05:00", digits(timing));

        timing.findViewById(R.id.image_task_timer).performClick();
        run(60);
        timing.findViewById(R.id.image_task_timer).performClick();
        // The timer counts 60 s and then pauses, so the following 30 s must not count: 300 − 60 =
        // 240 s gives 04:00 and a ring of 240/300 = 0.8.
        run(30);
        assertEquals("暂停中", text(timing, R.id.text_task_indicator));
        assertEquals("04:00", digits(timing));
        assertEquals(0.8f, ring(timing), 0.001f);

        timing.onBackPressed();
        run(1);
        // Back on a paused timer writes the time left, 240000 ms, to the store.
        assertEquals(240000L, TaskStore.getInstance().loadTaskById(main, task.id).countDownAt);
        // Delivers the timing screen's result to MainActivity as the system would, and the row
        // checked next depends on it.
        shadowOf(main).receiveResult(started.intent, shadowOf(timing).getResultCode(), shadowOf(timing).getResultIntent());
        run(1);
        assertTrue(rowText(list, position, R.id.text_time).endsWith("剩余 04:00"));

        started = openTiming(main, list, position);
        timing = Robolectric.buildActivity(TimingActivity.class, started.intent).setup().get();
        assertEquals("04:00", digits(timing));
        timing.findViewById(R.id.image_task_timer).performClick();
        // 241 s covers the 240 s left plus one more step, after which the result panel replaces
        // the info panel.
        run(241);
        ViewGroup result = (ViewGroup) timing.findViewById(R.id.layout_result);
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals(View.GONE, timing.findViewById(R.id.info_layout).getVisibility());
        assertEquals("00:00", digits(timing));

        result.getChildAt(0).performClick();
        // The first result button restarts from the full 5 minutes, not from the 4 minutes left
        // before: 300 − 10 = 290 s, shown as 04:50.
        run(10);
        assertEquals(View.GONE, result.getVisibility());
        assertEquals("04:50", digits(timing));
        // 291 s runs the restarted countdown past its 290 s before the second result button is
        // pressed.
        run(291);
        result.getChildAt(1).performClick();
        run(1);
        assertTrue(timing.isFinishing());
        assertEquals(1, TaskStore.getInstance().loadTaskById(main, task.id).state);
        shadowOf(main).receiveResult(started.intent, shadowOf(timing).getResultCode(), shadowOf(timing).getResultIntent());
        run(1);
        assertEquals("1/1", rowText(list, position, R.id.text_progress));
    }

    @Test
    public void digitsAndRingComeFromTheTimeLeftAndEveryDigitHasItsOwnShape() throws Exception {
        Task task = stored("背单词", 900000L);
        // 754000 ms is 754 s, or 12 min 34 s; the ring is that part of the 900 s duration, 754/900
        // ≈ 0.838.
        task.countDownAt = 754000L;
        TaskStore.getInstance().updateSafely(RuntimeEnvironment.getApplication(), task);
        TimingActivity timing = Robolectric.buildActivity(TimingActivity.class, timingIntent(task.id)).setup().get();
        assertEquals("12:34", digits(timing));
        assertEquals(754f / 900f, ring(timing), 0.001f);

        // digits() reads each view by its nearest outline, so every outline must have the 13
        // points it compares and differ from all the others.
        for (int a = 0; a < 10; a++) {
            assertEquals(13, NumberUtils.getControlPointsFor(a).length);
            for (int b = 0; b < a; b++) {
                assertFalse(a + " looks like " + b,
                        Arrays.deepEquals(NumberUtils.getControlPointsFor(a), NumberUtils.getControlPointsFor(b)));
            }
        }
    }

    @Test
    public void backWhileCountingGoesHomeAndKeepsCounting() throws Exception {
        Task task = stored("跑步", 300000L);
        // The controller is kept so that the screen can be destroyed later in the test.
        ActivityController<TimingActivity> screen = Robolectric.buildActivity(TimingActivity.class, timingIntent(task.id)).setup();
        TimingActivity timing = screen.get();
        ShadowChoreographer.setPaused(true);
        timing.findViewById(R.id.image_task_timer).performClick();
        run(10);
        timing.onBackPressed();
        run(1);
        // Back while the timer is counting sends the user home instead of finishing, so the screen
        // and its countdown stay alive.
        assertTrue(shadowOf(timing).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(timing.isFinishing());
        // Only the 10 s counted before back are saved: 300 − 10 = 290 s.
        assertEquals(290000L, TaskStore.getInstance().loadTaskById(timing, task.id).countDownAt);
        run(9);
        // The countdown kept going after back: 300 − (10 + 1 + 9) = 280 s, shown as 04:40.
        assertEquals("04:40", digits(timing));
        // Once the screen is destroyed its countdown stops.
        screen.destroy();
        // 290 s is more than the 280 s left, so if the countdown were still running the digits
        // would have changed.
        run(290);
        assertEquals("04:40", digits(timing));
    }

    @Test
    public void aTaskThatIsGoneOnlyToasts() {
        // This test never stores id 42, so loading the task fails.
        TimingActivity timing = Robolectric.buildActivity(TimingActivity.class, timingIntent(42)).setup().get();
        assertEquals("载入出错", ShadowToast.getTextOfLatestToast());
        assertTrue(timing.isFinishing());
    }

    private static Task stored(String content, long duration) {
        Task task = new Task(content, true, false);
        // Both fields get the same value, so a fresh task starts with its whole duration left.
        task.duration = task.countDownAt = duration;
        TaskStore.getInstance().updateSafely(RuntimeEnvironment.getApplication(), task);
        return task;
    }

    private static Intent timingIntent(int id) {
        return new Intent(RuntimeEnvironment.getApplication(), TimingActivity.class).putExtra("TIMING_TASK", id);
    }

    private static IntentForResult openTiming(MainActivity main, RecyclerView list, int position) {
        // Clicking the row's colour block starts the timing screen, and the started intent is then
        // taken from MainActivity's shadow.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.view_tag_color).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Moves the clock on a second at a time, as the screen would see it. With the frames paused, a
     * view change holds back the main looper's messages until the next frame, so a plain idle()
     * is not enough here.
     */
    private static void run(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static float ring(Activity activity) throws Exception {
        // The tests treat mAngle as the fraction of time left, for example 0.8 for 240 of 300 s.
        return (Float) field(activity.findViewById(R.id.image_task_timer), TimeView.class, "mAngle");
    }

    /** Reads MM:SS off the four TimelyViews: each shows the digit whose outline is nearest. */
    private static String digits(Activity activity) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int id : new int[]{R.id.timely_first, R.id.timely_second, R.id.timely_three, R.id.timely_four}) {
            // mControlPoints holds the outline the view is currently drawing.
            float[][] shown = (float[][]) field(activity.findViewById(id), TimelyView.class, "mControlPoints");
            int best = -1;
            double bestDistance = Double.MAX_VALUE;
            for (int digit = 0; digit < 10; digit++) {
                float[][] points = NumberUtils.getControlPointsFor(digit);
                double distance = 0;
                // Sums the absolute x and y differences over the digit's 13 points, so shown must
                // have at least that many points.
                for (int i = 0; i < points.length; i++) {
                    distance += Math.abs(points[i][0] - shown[i][0]) + Math.abs(points[i][1] - shown[i][1]);
                }
                // The strict comparison keeps the lower digit on a tie, but no two outlines are
                // equal, as the second test checks.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = digit;
                }
            }
            // A colon goes in once two digits are written, so the digits 1, 2, 3, 4 read as 12:34.
            out.append(out.length() == 2 ? ":" : "").append(best);
        }
        return out.toString();
    }

    private static Object field(Object target, Class<?> type, String name) throws Exception {
        // getDeclaredField sees only the fields declared on that exact class, so callers name
        // TimeView or TimelyView rather than the view's runtime class.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
