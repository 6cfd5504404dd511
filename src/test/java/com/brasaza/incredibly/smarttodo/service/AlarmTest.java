/*
 * Drives reminder alarms and repeating tasks end to end under Robolectric, and reads every outcome
 * from stored rows, the shadow AlarmManager and the shadow NotificationManager. Tasks are added
 * through the real add screen (addTask), so the reminders come from the app's own code. Firing an
 * alarm sends its PendingIntent, and then the intent it carries is handed to AlarmIntentService by
 * hand. notifyAlarms keeps only the alarms whose PendingIntent starts a service, and
 * onlyNotifyAlarm also asserts that exactly one of them is set. Some tests freeze the Joda clock
 * to act as the next day, so realClock must run after each test.
 */
package com.brasaza.incredibly.smarttodo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.brasaza.incredibly.smarttodo.AppTest;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.add.AddActivity;
import com.brasaza.incredibly.smarttodo.base.loader.Loader;
import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Repeat;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.NotifyStore;
import com.brasaza.incredibly.smarttodo.base.provider.RepeatStore;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.main.MainActivity;
import com.brasaza.incredibly.smarttodo.timing.TimingActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AlarmTest extends AppTest {
    /**
     * 60000 ms; trigger times are compared to the millisecond, so offsets such as 5 * MINUTE must
     * be exact.
     */
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    /**
     * A frozen Joda clock would otherwise stay frozen for every later test in the same JVM.
     */
    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Two reminders fire in order, each alarm set after the last went off, and a reboot sets it again. */
    @Test
    public void remindersFireInOrderAndSurviveAReboot() throws Exception {
        MainActivity main = launch();
        // A one-element array lets the anonymous receiver below change a count captured from a
        // final local.
        final int[] wentOff = {0};
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wentOff[0]++;
            }
        }, new IntentFilter("ACTION_ALARM_WENT_OFF"));
        // Reminder labels of 5 and 3 minutes before, with an execute time 10 minutes ahead (set in
        // addTask), put the reminders at executeAt minus 5 and minus 3 minutes.
        Task task = addTask(main, "给妈妈打电话", null, new Label(2, 1, 5), new Label(2, 1, 3));
        // Both reminder rows are stored, but only the earlier one has an alarm.
        assertEquals(2, count("TABLE_NOTIFY"));
        ScheduledAlarm first = onlyNotifyAlarm();
        assertEquals(task.executeAt - 5 * MINUTE, first.getTriggerAtMs());
        assertTrue(notifications().getAllNotifications().isEmpty());

        // Firing shows the notification, deletes that reminder row and sets the alarm for the next
        // row, which is executeAt minus 3 minutes.
        fire(first);
        // The notification is keyed by the task id, so the second reminder is read back under the
        // same id below.
        Notification shown = notifications().getNotification(task.id);
        assertEquals("5 分钟后将执行任务", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("给妈妈打电话", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, count("TABLE_NOTIFY"));
        assertEquals(task.executeAt - 3 * MINUTE, onlyNotifyAlarm().getTriggerAtMs());

        ((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The boot broadcast starts AlarmIntentService, which sets the alarm again from the one
        // remaining stored row.
        boot();
        assertEquals(AlarmIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        ScheduledAlarm second = onlyNotifyAlarm();
        assertEquals(task.executeAt - 3 * MINUTE, second.getTriggerAtMs());

        // The last reminder fires, so afterwards no reminder row or service alarm is left.
        fire(second);
        assertEquals("3 分钟后将执行任务", notifications().getNotification(task.id).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(0, count("TABLE_NOTIFY"));
        assertTrue(notifyAlarms().isEmpty());
        // One ACTION_ALARM_WENT_OFF broadcast for each fired alarm.
        assertEquals(2, wentOff[0]);

        // shown still holds the first notification, and its content intent opens TimingActivity on
        // the task.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        TimingActivity timing = Robolectric.buildActivity(TimingActivity.class, tap).setup().get();
        assertEquals("给妈妈打电话", ((TextView) timing.findViewById(R.id.text_task_title)).getText().toString());
    }

    @Test
    public void aTaskDeletedBeforeItsReminderLeavesNoAlarm() throws Exception {
        MainActivity main = launch();
        addTask(main, "取快递", null, new Label(2, 1, 5));
        // One reminder label gives one stored row and one service alarm.
        assertEquals(1, notifyAlarms().size());

        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // A long-press selects the row and opens the delete action. The snackbar's action then
        // confirms the delete, as the assertions after it show.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(main).clickMenuItem(R.id.action_delete);
        idle();
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        // Deleting the task removes its reminder row and its alarm too.
        assertEquals(0, count("TABLE_NOTIFY"));
        assertTrue(notifyAlarms().isEmpty());
    }

    @Test
    public void launchDropsPastRemindersAndSetsTheAlarmForTheEarliestAhead() {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // near is kept so that its time and the id assigned when it is stored can be checked
        // against the alarm.
        Notify near = new Notify(now + 60 * MINUTE);
        // The reminders are stored out of order, at 2 hours ahead, 1 hour past and 1 hour ahead,
        // so the alarm has to come from the earliest future time and not from the order of
        // insertion.
        for (Notify notify : new Notify[]{new Notify(now + 120 * MINUTE), new Notify(now - 60 * MINUTE), near}) {
            NotifyStore.getInstance().updateSafely(app, notify);
        }
        launch();
        // Launch deletes the past reminder, which leaves the two future rows.
        assertEquals(2, count("TABLE_NOTIFY"));
        ScheduledAlarm alarm = onlyNotifyAlarm();
        assertEquals(near.notifyAt, alarm.getTriggerAtMs());
        // The alarm's intent carries the reminder's id under KEY_NOTIFY_ID.
        assertEquals(near.id, shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmIntentService.KEY_NOTIFY_ID, 0));
    }

    @Test
    public void reminderTimesComeFromTheLabelsAndPassedOnesAreNotKept() {
        // The execute time is 18:00 on a fixed day. The labels below are worked offsets from it.
        long exe = new DateTime(2030, 3, 15, 18, 0).getMillis();
        // In Label(2, unit, n), units 1 to 5 are n minutes, hours, days, weeks or months before,
        // and 9 is an absolute time. For example, (2, 1, 15) gives 17:45 and (2, 2, 2) gives
        // 16:00.
        Label[] labels = {new Label(2, 1, 15), new Label(2, 2, 2), new Label(2, 3, 1), new Label(2, 4, 1),
                new Label(2, 5, 1), new Label(2, 9, new DateTime(2030, 3, 1, 8, 0).getMillis())};
        DateTime[] expected = {new DateTime(2030, 3, 15, 17, 45), new DateTime(2030, 3, 15, 16, 0),
                new DateTime(2030, 3, 14, 18, 0), new DateTime(2030, 3, 8, 18, 0),
                new DateTime(2030, 2, 15, 18, 0), new DateTime(2030, 3, 1, 8, 0)};
        for (int i = 0; i < labels.length; i++) {
            Notify notify = new Notify();
            notify.computeNotifyTime(labels[i], exe);
            assertEquals(expected[i].getMillis(), notify.notifyAt);
        }

        Context app = RuntimeEnvironment.getApplication();
        Task task = new Task("开会", true, false);
        // The execute time is 10 minutes ahead, so a reminder one day before it is already in the
        // past.
        task.executeAt = System.currentTimeMillis() + 10 * MINUTE;
        // Of on time, one day before and 5 minutes before, the one-day reminder is dropped. The
        // earliest kept reminder is 5 minutes before, and the alarm is set for it.
        Loader.createNotifiesByLabels(app, task, Arrays.asList(new Label(2, 1, 0), new Label(2, 3, 1), new Label(2, 1, 5)));
        assertEquals(2, count("TABLE_NOTIFY"));
        assertEquals(task.executeAt - 5 * MINUTE, onlyNotifyAlarm().getTriggerAtMs());
    }

    /** The next day's launch clones a task repeating on that weekday, once. */
    @Test
    public void nextDaysLaunchClonesTheRepeatOfThatWeekdayOnce() throws Exception {
        MainActivity main = launch();
        DateTime tomorrow = DateTime.now().plusDays(1);
        // Joda numbers the days Monday=1 to Sunday=7, so Monday maps to 0x40 and Sunday to 0x01.
        // For example, Wednesday (3) gives 0x40 >> 2 = 0x10.
        int bit = 0x40 >> (tomorrow.getDayOfWeek() - 1);
        Task daily = addTask(main, "背单词", new Repeat(bit));
        // Every other weekday: Wednesday gives 0x7f & ~0x10 = 0x6f, so this task must not be
        // cloned tomorrow.
        Task other = addTask(main, "健身", new Repeat(0x7f & ~bit));

        // The Joda clock is frozen at tomorrow, and realClock restores it afterwards.
        DateTimeUtils.setCurrentMillisFixed(tomorrow.getMillis());
        launch();
        // The second launch on the same day must not clone again.
        launch();
        TaskStore ts = TaskStore.getInstance();
        // Two means the original plus exactly one clone.
        assertEquals(2, ts.getCountByRepeatId(main, daily.repeatId));
        assertEquals(1, ts.getCountByRepeatId(main, other.repeatId));
    }

    @Test
    public void eachWeekdayBitClonesOnItsOwnDay() {
        Context app = RuntimeEnvironment.getApplication();
        int[] repeatIds = new int[7];
        for (int i = 0; i < 7; i++) {
            // i = 0 is the Monday bit 0x40, and i = 6 is the Sunday bit 0x01.
            Repeat repeat = new Repeat(0x40 >> i);
            RepeatStore.getInstance().updateSafely(app, repeat);
            Task task = new Task("第" + i + "项", false, false);
            task.repeatId = repeatIds[i] = repeat.id;
            TaskStore.getInstance().updateSafely(app, task);
        }
        // The clock is stepped one day at a time through next week, from Monday on.
        DateTime monday = DateTime.now().plusWeeks(1).withDayOfWeek(1);
        for (int day = 0; day < 7; day++) {
            DateTimeUtils.setCurrentMillisFixed(monday.plusDays(day).getMillis());
            // The clone step is called directly, with no launch of the app.
            Loader.prepareRepeatTasks(app);
            for (int i = 0; i < 7; i++) {
                // The counts build up day by day. For example, by day 2 (Wednesday) the Monday,
                // Tuesday and Wednesday tasks have 2 each and the rest still have 1, so a clone
                // made earlier in the week is not made again.
                assertEquals("day " + day + " bit " + i, i <= day ? 2 : 1,
                        TaskStore.getInstance().getCountByRepeatId(app, repeatIds[i]));
            }
        }
    }

    /** Adds a task through AddActivity as the FAB opens it; reminders come with an execute time 10 minutes ahead. */
    private static Task addTask(MainActivity main, String content, Repeat repeat, Label... reminders) {
        main.findViewById(R.id.fab_add).performClick();
        // The FAB starts AddActivity for a result, and its intent is used to build the screen.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        AddActivity add = Robolectric.buildActivity(AddActivity.class, started.intent).setup().get();
        // Lets the add screen finish its setup before its views are filled in.
        idle();
        ((EditText) add.findViewById(R.id.edit_text)).setText(content);
        // The execute time is set only with reminders, because the reminders are offsets before
        // it.
        if (reminders.length > 0) {
            add.showExeTime(new Label(1, 1, 10));
            add.showNotifies(Arrays.asList(reminders), true);
        }
        if (repeat != null) {
            add.showRepeat(repeat, true);
        }
        // The create action sets the activity result. The test then hands that result to main
        // itself, as the system would.
        shadowOf(add).clickMenuItem(R.id.action_create);
        Intent result = shadowOf(add).getResultIntent();
        shadowOf(main).receiveResult(started.intent, shadowOf(add).getResultCode(), result);
        idle();
        // The result holds the new task's id under TASK_ID. The task is reloaded from the store so
        // that executeAt, id and repeatId are the stored values.
        return TaskStore.getInstance().loadTaskById(main, result.getIntExtra("TASK_ID", -1));
    }

    /** The alarm goes off: its PendingIntent is sent and the service handles the intent it carries. */
    private static void fire(ScheduledAlarm alarm) {
        // The carried intent is read before firing, because the service must be given that same
        // intent.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        alarms().fireAlarm(alarm);
        // Robolectric records a started service without running it, so the service is built here
        // and its onHandleIntent is called directly.
        Robolectric.buildService(AlarmIntentService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    /** What the system does at boot: it broadcasts BOOT_COMPLETED to the receivers the manifest registers. */
    private static void boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    private static List<ScheduledAlarm> notifyAlarms() {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Only alarms whose PendingIntent starts a service count as reminder alarms. Alarms
            // built from other kinds of PendingIntent are left out.
            if (shadowOf(alarm.operation).isServiceIntent()) found.add(alarm);
        }
        return found;
    }

    private static ScheduledAlarm onlyNotifyAlarm() {
        List<ScheduledAlarm> found = notifyAlarms();
        // Fails unless exactly one reminder alarm is set.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static org.robolectric.shadows.ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
