/*
 * Runs in two roles: on each creation it schedules a daily wake-up alarm for the next midnight
 * that opens SplashActivity, and for each handled intent carrying a notify id and a task id it
 * posts a sound notification for that task. After posting, the fired Notify record is removed
 * remotely and locally, Loader.prepareNotifies schedules the following ones, and a local
 * ACTION_ALARM_WENT_OFF broadcast tells in-app listeners the alarm has fired. IntentService runs
 * onCreate before onHandleIntent, so mNotificationManager is set before any intent is handled.
 */
package com.brasaza.incredibly.smarttodo.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.loader.Loader;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.provider.NotifyStore;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.base.util.Const;
import com.brasaza.incredibly.smarttodo.base.util.StringUtil;
import com.brasaza.incredibly.smarttodo.splash.SplashActivity;
import com.brasaza.incredibly.smarttodo.timing.TimingActivity;

import org.joda.time.DateTime;

/**
 * 接收日常数据准备广播,按期准备当天(手机调用时)闹钟通知.
 * 接收到按期闹钟通知广播,可以展示通知
 */
public class AlarmIntentService extends IntentService {

    /**
     * Extra key for the int id of the Notify row that fired; Bundle.getInt reads a missing key as
     * 0.
     */
    public static final String KEY_NOTIFY_ID = "KEY_NOTIFY_ID";
    public static final String KEY_ALARM_TASK_ID = "KEY_ALARM_TASK_ID";
    private NotificationManager mNotificationManager;


    public AlarmIntentService() {
        super(AlarmIntentService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent allDayIntent = new Intent(this, SplashActivity.class);
        // Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier daily PendingIntent with the
        // same request code before a new one is made.
        PendingIntent allDayPendingIntent = PendingIntent.getActivity(this, 1, allDayIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        DateTime current = DateTime.now();
        // Next local midnight: if the service is created at 15:30 on any day, start is 00:00 of
        // the following day, and the alarm then repeats every INTERVAL_DAY.
        DateTime start = current.plusDays(1).withTimeAtStartOfDay();
        long startTime = start.getMillis();
        // From KitKat the inexact variant lets the system batch this wake-up with others near
        // midnight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime, AlarmManager.INTERVAL_DAY, allDayPendingIntent);
        else
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, AlarmManager.INTERVAL_DAY, allDayPendingIntent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            int notifyId = bundle.getInt(KEY_NOTIFY_ID);
            int taskId = bundle.getInt(KEY_ALARM_TASK_ID);

            NotifyStore notifyStore = NotifyStore.getInstance();
            Notify notify = notifyStore.loadNotifyById(this, notifyId);

//            使用任务id做requestCode,避免出现提醒通知间被覆盖pendingIntent的问题
            Intent timingIntent = new Intent(this, TimingActivity.class);
            // TimingActivity reads the task id from the TIMING_TASK extra.
            timingIntent.putExtra("TIMING_TASK", taskId);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, taskId, timingIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                    .setContentTitle(StringUtil.getNotificationString(notify))
                    .setContentText(TaskStore.getInstance().loadContentById(this, taskId))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND);

            // The task id doubles as the notification id, so a later alarm for the same task
            // replaces its notification instead of adding a second one.
            mNotificationManager.notify(taskId, builder.build());

            // The record is deleted only after the notification is built, since its data feeds the
            // title; a failed lookup yields null and skips deletion.
            if (notify != null) {
                notifyStore.deleteRemote(this, notify);
                notifyStore.deleteById(this, notify.id);
            }
            Loader.prepareNotifies(this);

            Intent wentOffIntent = new Intent(Const.ACTION_ALARM_WENT_OFF);
            LocalBroadcastManager.getInstance(context).sendBroadcast(wentOffIntent);
        }

    }

}
