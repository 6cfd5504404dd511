/*
 * Runs a countdown for one stored task, which is loaded by the id in the launching intent. The
 * task's saved remaining and total milliseconds drive a progress ring (TimeView) and four flip
 * digits (TimelyView) that show minutes and seconds. Taps on the ring pass the isTiming flag to
 * TimingPresenter, and the TimingContract.View methods here are the callbacks it can use. The
 * inner Timer writes the remaining time into countDownTime on each tick, so a later start resumes
 * from that value. When the countdown finishes, the result panel replaces the info panel and the
 * device vibrates; pressing Back stores both times in the task before handing it to the presenter.
 */
package com.brasaza.incredibly.smarttodo.timing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.BaseActivity;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.base.util.Const;
import com.brasaza.incredibly.smarttodo.base.util.Util;
import com.brasaza.incredibly.smarttodo.base.view.NumberUtils;
import com.brasaza.incredibly.smarttodo.base.view.TimeView;
import com.brasaza.incredibly.smarttodo.base.view.TimelyView;

import org.joda.time.Duration;

public class TimingActivity extends BaseActivity implements View.OnClickListener,TimingContract.View{

    private Task mTask;
    private boolean isTiming = false;
    private TimingPresenter mTimingPresenter;
    /**
     * Milliseconds still to run. It starts at the task's countDownAt, is updated on every tick,
     * and is the value each new Timer counts down from.
     */
    private long countDownTime;
    /**
     * Full countdown length in milliseconds; the ring draws countDownTime divided by this value.
     */
    private long executeDuration;
    /**
     * List position passed in by the caller and returned unchanged in the result intent.
     */
    private int position;
    private AlphaAnimation fadeLoopAnim;
    private static final int DURATION=600;//数字翻滚动画时间;
    private static final int FADE_DURATION =2000;//文字淡入淡出时间

    /**
     * These hold the digits currently drawn, so each flip animation starts from what is on screen.
     */
    private int firstDefault,secondDefault,thirdDefault,fourDefault;//数字时钟默认值
    private Timer timer;//倒数计时器

    @Bind(R.id.activity_time)
    PercentRelativeLayout mMainLayout;
    @Bind(R.id.image_task_timer)
    TimeView mTimeView;
    @Bind(R.id.timely_first)
    TimelyView mTimelyFirst;
    @Bind(R.id.timely_second)
    TimelyView mTimelySecond;
    @Bind(R.id.timely_three)
    TimelyView mTimelyThree;
    @Bind(R.id.timely_four)
    TimelyView mTimelyFour;
    @Bind(R.id.text_task_indicator)
    TextView mTaskIndicatorText;
    @Bind(R.id.text_task_title)
    TextView mTaskTitleText;
    @Bind(R.id.layout_result)
    LinearLayout resultLayout;
    @Bind(R.id.info_layout)
    LinearLayout infoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing);
        ButterKnife.bind(this);

        // A missing extra yields -1, which is passed to the store unchanged; only a null task
        // closes the screen.
        int id = getIntent().getIntExtra("TIMING_TASK", -1);
        mTask = TaskStore.getInstance().loadTaskById(this,id);
        if(mTask == null) {
            Toast.makeText(this,"载入出错",Toast.LENGTH_SHORT).show();
            finish();
        }else{
            // Both times come from the saved task, so a countdown stored by onBackPressed reopens
            // where it stopped.
            countDownTime = mTask.countDownAt;
            executeDuration = mTask.duration;
            position = getIntent().getIntExtra(Const.TIMING_TASK_POSITION,-1);
            mTimingPresenter = new TimingPresenter(this);
            // Indicator pulse: opacity goes from 1.0 to 0.2 over 2000 ms, then reverses, and
            // repeats forever. It is started in startTiming.
            fadeLoopAnim = new AlphaAnimation(1.0f,0.2f);
            fadeLoopAnim.setRepeatCount(Animation.INFINITE);
            fadeLoopAnim.setRepeatMode(Animation.REVERSE);
            fadeLoopAnim.setDuration(FADE_DURATION);
            prepareView();
        }
    }

    @Override
    public boolean needFullScreen() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTimingPresenter = null;
        fadeLoopAnim = null;
        // Cancelling keeps the CountDownTimer from posting further onTick or onFinish calls into
        // the views of a destroyed activity.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    private void prepareView() {
        mMainLayout.setBackgroundColor(mTask.getColor());
        mTaskTitleText.setText(mTask.content);
        mTaskIndicatorText.setText("准备执行");

        mTimeView.setOnClickListener(this);
        mTaskTitleText.setOnClickListener(this);
        mTaskIndicatorText.setTypeface(Util.getSplashFont());

        // Draws the starting digits and ring from countDownTime before any tick; for example,
        // 754000 ms shows 12:34.
        updateDefaultDigit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_task_timer:
                // Only the current isTiming flag is passed; the presenter decides what follows.
                mTimingPresenter.toggleTiming(isTiming);
                break;
            case R.id.text_task_title:
                // Opens a single-choice list of lengths with nothing preselected (-1).
                new AlertDialog.Builder(TimingActivity.this,android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                        .setTitle("选择任务时长")
                        .setSingleChoiceItems(durations,-1,mOnClickListener)
                        .show();
                break;
        }
    }
    String[] durations = new String[]{"5分钟","15分钟","30分钟","45分钟"};
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // A length choice is ignored while counting down. Indexes 0 to 3 follow the order of
            // durations, so index 2 sets 30 minutes.
            if(!isTiming){
                if(which == 0) updateDigit(5);
                else if(which == 1) updateDigit(15);
                else if(which == 2) updateDigit(30);
                else if(which == 3) updateDigit(45);
            }

        }
    };

    @Override
    public void onBackPressed() {
        // Copies the latest remaining and total times into the task and stamps updateAt before the
        // presenter receives it.
        mTask.countDownAt = countDownTime;
        mTask.duration = executeDuration;
        mTask.updateAt = System.currentTimeMillis();
        mTimingPresenter.backAndSave(this,mTask,isTiming);
    }
    /**
     * Ticks every 500 ms, as set in startTiming, and mirrors each remaining value into the
     * activity's fields and views.
     */
    class Timer extends CountDownTimer{

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        Timer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Storing the remaining time here is what lets stopTiming followed by startTiming
            // resume the countdown instead of restarting it.
            countDownTime = millisUntilFinished;
            Duration duration = new Duration(countDownTime);
            long minutes = duration.getStandardMinutes();
            long seconds = duration.getStandardSeconds();
            // Example: 754000 ms is 12 standard minutes and 754 standard seconds. 12 % 60 gives
            // the digits 1 and 2, and 754 % 60 = 34 gives 3 and 4.
            int first = (int) ((minutes % 60) / 10);
            int second = (int) ((minutes % 60) % 10);
            int third = (int) ((seconds % 60) / 10);
            int four = (int) ((seconds % 60) % 10);
            // Ring fraction: 150000 ms left out of 300000 gives 0.5.
            mTimeView.setAngle((millisUntilFinished * 1.0f) / (executeDuration * 1.0f));//设置时间圆环进度
            mTimelyFirst.animate(firstDefault,first).setDuration(DURATION).start();
            mTimelySecond.animate(secondDefault,second).setDuration(DURATION).start();
            mTimelyThree.animate(thirdDefault,third).setDuration(DURATION).start();
            mTimelyFour.animate(fourDefault,four).setDuration(DURATION).start();
            // Remembers what is now shown, so the next tick animates from these values.
            firstDefault = first;secondDefault = second;thirdDefault = third;fourDefault = four;
        }

        @Override
        public void onFinish() {
            mTimeView.setAngle(0);//时间圆环归零
            // Animates each digit from its last shown value to 0 and zeroes the remaining time, so
            // updateDefaultDigit then draws 00:00 with an empty ring.
            mTimelyFirst.animate(firstDefault,0).setDuration(DURATION).start();
            mTimelySecond.animate(secondDefault,0).setDuration(DURATION).start();
            mTimelyThree.animate(thirdDefault,0).setDuration(DURATION).start();
            mTimelyFour.animate(fourDefault,0).setDuration(DURATION).start();
            countDownTime = 0;
            firstDefault = secondDefault = thirdDefault = fourDefault = 0;
            updateDefaultDigit();
            //倒计时结束,切换到选择界面
            resultLayout.setVisibility(View.VISIBLE);
            resultLayout.animate().alpha(1.0f).setDuration(FADE_DURATION).start();
            infoLayout.setVisibility(View.GONE);
            infoLayout.animate().alpha(0.0f).setDuration(FADE_DURATION).start();

            // The task now records zero remaining time. Clearing timer means a later stopTiming
            // does nothing.
            mTask.countDownAt = countDownTime;
            mTask.duration = executeDuration;
            isTiming = false;
            timer = null;
            /**
             * 时间到了,震动提醒
             */
            vibrate();
        }
    }

    @Override
    public void startTiming() {
        // Each start builds a new Timer from countDownTime, the value left by the last tick, by
        // updateDigit or by onFinishRefresh, with ticks every 500 ms.
        isTiming = true;
        mTaskIndicatorText.startAnimation(fadeLoopAnim);
        mTaskIndicatorText.setText("执行中");
        timer = new Timer(countDownTime,500);
        timer.start();
    }

    @Override
    public void stopTiming() {
        // Does nothing before the first start or after onFinish, since both leave timer null. The
        // cancelled Timer is kept, but startTiming always creates a new one.
        if(timer != null){
            mTaskIndicatorText.setText("暂停中");
            timer.cancel();
            isTiming = false;
        }
    }

    public void onFinishRefresh() {
        // Refills the remaining time to the full length. When reached from onRestartTask after a
        // finish, isTiming is false when it reaches the presenter.
        countDownTime = executeDuration;
        mTimingPresenter.toggleTiming(isTiming);
    }

    public void onFinishComplete(){
        mTask.updateAt = System.currentTimeMillis();
        mTimingPresenter.finishComplete(this,mTask);
    }

    @Override
    public void finishComplete() {
        selectLayoutFadeOut();
        backToMainActivity();
    }

    public void onFinishCancel() {
        // Resets the remaining time to the full length and redraws the digits and ring without
        // starting a countdown.
        countDownTime = executeDuration;
        updateDefaultDigit();
        selectLayoutFadeOut();
    }

    private void selectLayoutFadeOut() {
        // Brings the title and indicator back to full opacity over 2000 ms and replaces the
        // indicator text.
        mTaskTitleText.animate().alpha(1.0f).setDuration(FADE_DURATION).start();
        mTaskIndicatorText.animate().alpha(1.0f).setDuration(FADE_DURATION).start();
        mTaskIndicatorText.setText("任务执行完成");
    }

    @Override
    public void updateDefaultDigit(){
        // Uses the same digit math as onTick, but sets the digit shapes directly with no animation
        // and records them as the starting values for the next flip.
        Duration duration = new Duration(countDownTime);
        long minutes = duration.getStandardMinutes();
        long seconds = duration.getStandardSeconds();
        firstDefault = (int) ((minutes % 60) / 10);
        secondDefault = (int) ((minutes % 60) % 10);
        thirdDefault = (int) ((seconds % 60) / 10);
        fourDefault = (int) ((seconds % 60) % 10);
        mTimelyFirst.setControlPoints(NumberUtils.getControlPointsFor(firstDefault));
        mTimelySecond.setControlPoints(NumberUtils.getControlPointsFor(secondDefault));
        mTimelyThree.setControlPoints(NumberUtils.getControlPointsFor(thirdDefault));
        mTimelyFour.setControlPoints(NumberUtils.getControlPointsFor(fourDefault));
        mTimeView.setAngle((countDownTime * 1.0f) / (executeDuration * 1.0f));//设置时间圆环进度
    }

    @Override
    public void updateDigit(int minutes) {
        // For example, 15 becomes 900000 ms. Both remaining and total times are set, so the ring
        // starts full.
        countDownTime = minutes * 60 * 1000;
        executeDuration = countDownTime;
        updateDefaultDigit();
    }

    @Override
    public void backToMainActivity() {
        Intent intent = new Intent();
        // The caller gets back the same position it passed in, together with RESULT_OK.
        intent.putExtra(Const.TIMING_TASK_POSITION,position);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public void backToHome() {
        // Sends the user to the launcher with a home intent; this activity is not finished.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Has the public void (View) shape of a layout-declared click handler. It swaps the result
     * panel back for the info panel, then refills the time and toggles through onFinishRefresh.
     */
    public void onRestartTask(View view) {
        resultLayout.setVisibility(View.GONE);
        resultLayout.animate().alpha(0.0f).setDuration(FADE_DURATION).start();
        infoLayout.setVisibility(View.VISIBLE);
        infoLayout.animate().alpha(1.0f).setDuration(FADE_DURATION).start();
        onFinishRefresh();
    }

    public void onCompleteTask(View view) {
        onFinishComplete();
    }

    private void vibrate(){
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if(vibrator.hasVibrator()){
            // The pattern alternates waiting and vibrating: wait 2000 ms, vibrate 1000, wait 2000,
            // vibrate 1000, wait 2000. A repeat index of -1 plays it once.
            vibrator.vibrate(new long[]{2000,1000,2000,1000,2000},-1);
        }
    }
}
