/*
 * Lets the user create a new task or edit a stored one, and saves it to the task, tag and repeat
 * stores. onCreate binds the views and wires the listeners first, then initData either loads the
 * task by the id in the intent or builds a new one. It then fills the tag, deadline, execute time,
 * notify, review and repeat sections. Clicks on a section row go to an AddPresenter built with
 * this activity, and the show* methods of AddContract.View refresh a section and record whether it
 * changed. Back or the create action checks the input, writes everything through addTask and
 * returns the task id to the caller.
 */
package com.brasaza.incredibly.smarttodo.add;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.dialog.SelectTaskInfoDialog;
import com.brasaza.incredibly.smarttodo.base.loader.Loader;
import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.model.Repeat;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.LabelStore;
import com.brasaza.incredibly.smarttodo.base.provider.RepeatStore;
import com.brasaza.incredibly.smarttodo.base.provider.TagStore;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.base.util.Const;
import com.brasaza.incredibly.smarttodo.base.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class AddActivity extends AppCompatActivity implements View.OnClickListener, AddContract.View {

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Bind(R.id.app_tag_text)
    TextView mTagText;

    @Bind(R.id.edit_text)
    TextInputEditText mContentEdit;

    @Bind(R.id.text_input_layout)
    FrameLayout mContentLayout;

    @Bind(R.id.task_deadline_text)
    TextView mInfoText;

    /**
     * 执行时间
     */
    @Bind(R.id.linear_execute_time)
    LinearLayout mExecuteTimeLayout;
    @Bind(R.id.icon_execute_time)
    ImageView mExecuteTimeIcon;
    @Bind(R.id.text_execute_time)
    TextView mExecuteTimeText;
    @Bind(R.id.image_execute_time)
    FrameLayout mExecuteTimeImage;


    /**
     * 通知
     */
    @Bind(R.id.linear_execute_notify)
    LinearLayout mNotifyLayout;
    @Bind(R.id.icon_execute_notify)
    ImageView mNotifyIcon;
    @Bind(R.id.text_execute_notify)
    TextView mNotifyText;
    @Bind(R.id.image_execute_notify)
    FrameLayout mNotifyImage;

    /**
     * 重复
     */
    @Bind(R.id.linear_execute_repeat)
    LinearLayout mRepeatLayout;
    @Bind(R.id.icon_execute_repeat)
    ImageView mRepeatIcon;
    @Bind(R.id.text_execute_repeat)
    TextView mRepeatText;
    @Bind(R.id.image_execute_repeat)
    FrameLayout mRepeatImage;

    /**
     * 复习
     */
    @Bind(R.id.linear_execute_review)
    LinearLayout mReviewLayout;
    @Bind(R.id.icon_execute_review)
    ImageView mReviewIcon;
    @Bind(R.id.text_execute_review)
    TextView mReviewText;
    @Bind(R.id.image_execute_review)
    FrameLayout mReviewImage;

    private String mTag;
    private Task mTask;
    private Repeat mRepeat;
    private AddPresenter mAddPresenter;
    /**
     * Set only when addTask has to create the chosen tag; it is returned to the caller as
     * TAG_CREATED.
     */
    private boolean isTagCreated;
    /**
     * The three needUpdate flags are set by the show* methods. addTask reads them to decide
     * whether the repeat, review or notify records must be rewritten.
     */
    private boolean needUpdateRepeat;
    private boolean needUpdateReview;
    private boolean needUpdateNotify;
    private int accentColor;
    private List<Label> mNotifyLabels = new ArrayList<>();
    private Label mExeTimeLabel;
    private Label mReviewLabel;

    /**
     * The working deadline. It starts as mTask.deadline, is moved by showDeadline, showExeTime and
     * showFixTime, and is copied back into mTask only in addTask.
     */
    private long deadline;
    /**
     * Working copies of the task's important and hard flags. The info dialog edits them, and
     * addTask writes them back.
     */
    private boolean mImportant;
    private boolean mHard;
    private int blackColor;
    private int weekColor;
    private boolean isEditMode;
    private SharedPreferences mSharedPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound and the colours read in initViews before initData runs, because
        // initData writes text into the views and calls the tint helpers.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        initViews();
        initData();
    }

    private void initData() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        isEditMode = getIntent().getBooleanExtra(Const.ADD_TASK_IS_EDIT_MODE, false);
        if (isEditMode) {
            // An id of -1 is used when the extra is absent. The store lookup then decides whether
            // a task comes back. A null result shows an error toast and finishes, and the return
            // skips every later step that would dereference mTask.
            int id = getIntent().getIntExtra(Const.ADD_TASK_ID, -1);
            mTask = TaskStore.getInstance().loadTaskById(this, id);
            if (mTask == null) {
                Toast.makeText(AddActivity.this, "任务出错!", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            Tag tag = TagStore.getInstance().loadById(this, mTask.tagId);
            // When the task's tag id no longer matches a stored tag, the default tag name from
            // preferences is shown instead.
            if (tag == null) {
                mTag = mSharedPreferences.getString(Const.DEFAULT_TAG, Tag.DEFAULT);
            } else {
                mTag = tag.name;
            }
            mContentEdit.setText(mTask.content);
            mContentEdit.setSelection(mTask.content.length());
        } else {
            // The tag name is resolved in three steps: the intent title, then the default tag
            // saved in preferences, then Tag.DEFAULT. This keeps mTag from being empty, so addTask
            // always has a name to look up or create.
            mTag = getIntent().getStringExtra(Const.ADD_TASK_TITLE);
            if (TextUtils.isEmpty(mTag)) {
                mTag = mSharedPreferences.getString(Const.DEFAULT_TAG, Tag.DEFAULT);
            }
            if (TextUtils.isEmpty(mTag)) {
                mTag = Tag.DEFAULT;
            }
            mTask = new Task();
            // The fallback passed is the task's own deadline plus one, and one is then subtracted.
            // Without the extra the deadline is unchanged; with an extra of 1000 it becomes 999.
            mTask.deadline = getIntent().getLongExtra(Const.ADD_TASK_DEAD_LINE, mTask.deadline + 1) - 1;
        }
        mTagText.setText(mTag);

        mImportant = mTask.important;
        mHard = mTask.hard;
        // deadline must be set before initExecuteTime runs, because showExeTime compares the
        // execute time against it.
        deadline = mTask.deadline;
        mInfoText.setText(StringUtil.getDeadlineString(mTask.deadline));
        // Needs mImportant and mHard from the lines above to pick the tag colour.
        updateBackground();

        mAddPresenter = new AddPresenter(this);

        // The presenter is created just before this point because the notify and review setup uses
        // it. isEditMode tells it whether to load existing entries for mTask.id.
        initExecuteTime();
        mAddPresenter.initNotify(this, mTask.id, isEditMode);
        mAddPresenter.initReview(this, mTask.id, isEditMode);
        initRepeat();
    }

    @Override
    protected void onDestroy() {
        // Drops the references to the presenter and the task state once the activity is destroyed.
        super.onDestroy();
        mAddPresenter = null;
        mRepeat = null;
        mExeTimeLabel = null;
        mReviewLabel = null;
        mNotifyLabels = null;
        mTask = null;
    }

    private void initViews() {
        ButterKnife.bind(this);

        // The toolbar becomes the action bar, so getSupportActionBar below returns it. The later
        // calls assume that result is not null.
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // These two colours are the highlighted and the normal states used by every tint helper.
        accentColor = getResources().getColor(R.color.accent_light);
        blackColor = getResources().getColor(R.color.color_default_label);

        mInfoText.setOnClickListener(this);
        mTagText.setOnClickListener(this);
        mExecuteTimeLayout.setOnClickListener(this);
        mNotifyLayout.setOnClickListener(this);
        mRepeatLayout.setOnClickListener(this);
        mReviewLayout.setOnClickListener(this);

        // The clear buttons share this listener with the rows. onClick tells them apart by view id
        // and resets only that section.
        mExecuteTimeImage.setOnClickListener(this);
        mRepeatImage.setOnClickListener(this);
        mReviewImage.setOnClickListener(this);
        mNotifyImage.setOnClickListener(this);
    }

    /**
     * 根据重要、困难程度更新标签颜色
     */
    public void updateBackground() {
        // Each of the four combinations of mImportant and mHard picks its own colour for the tag
        // text. Invalidating the options menu makes the menu get built again.
        weekColor = blackColor;
        if (mImportant && mHard) {
            weekColor = getResources().getColor(R.color.color_important_hard_week);
        } else if (!mHard && mImportant) {
            weekColor = getResources().getColor(R.color.color_important_easy_week);
        } else if (mHard && !mImportant) {
            weekColor = getResources().getColor(R.color.color_hard_week);
        } else if (!mHard && !mImportant) {
            weekColor = getResources().getColor(R.color.color_easy_week);
        }
        getSupportActionBar().invalidateOptionsMenu();
        mTagText.setTextColor(weekColor);
    }

    /**
     * 加载菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_task, menu);
        return true;
    }

    /**
     * 菜单选择响应
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home finishes the activity without saving. Only the create action and the back key go
        // through createOrUpdateTask.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_create) {
            createOrUpdateTask();
        } else if (id == R.id.action_info) {
            // The dialog edits copies of the two flags. The callback stores them, recolours the
            // tag and closes the dialog, and nothing is saved until the task is created.
            final SelectTaskInfoDialog infoDialog = new SelectTaskInfoDialog(this, mImportant, mHard);
            final AlertDialog alertDialog = infoDialog.create();
            infoDialog.setCallback(new SelectTaskInfoDialog.Callback() {
                @Override
                public void onSelect(boolean important, boolean hard) {
                    mImportant = important;
                    mHard = hard;
                    updateBackground();
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back saves instead of calling the superclass. With an empty title or a time conflict,
        // only a toast appears and the screen stays open.
        createOrUpdateTask();
    }

    private void createOrUpdateTask() {
        // 判断标题不为空
        String title = mContentEdit.getText().toString();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // 时间冲突判断
            if (mExeTimeLabel != null) {
                // The execute time is computed from the label relative to the current time, then
                // checked against the working deadline. For example, a label that resolves to
                // tomorrow at 09:00 against a deadline of today at 23:59 is rejected.
                long executeAt = mExeTimeLabel.getExeTime(System.currentTimeMillis());
                if (executeAt > deadline) {
                    Toast.makeText(this, "时间设置错误!", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // addTask runs before the result intent is built, so the TASK_ID sent back is read
            // after the task has been saved.
            addTask();
            Intent intent = new Intent();
            intent.putExtra("TASK_ID", mTask.id);
            intent.putExtra("TAG_CREATED", isTagCreated);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    private void addTask() {
        // A tag name that matches no stored tag is created and pushed before the task is saved, so
        // that tag.id can be put into mTask.tagId.
        Tag tag = TagStore.getInstance().loadByName(this, mTag);
        if (tag == null) {
            isTagCreated = true;
            tag = new Tag(mTag, false);
            TagStore.getInstance().updateSafely(this, tag);
            TagStore.getInstance().pushRemote(this, tag);
        }
        mTask.tagId = tag.id;
        mTask.updateAt = System.currentTimeMillis();
        mTask.important = mImportant;
        mTask.hard = mHard;
        mTask.content = mContentEdit.getText().toString();
        // The old execute time is kept so that changing the execute time alone also rebuilds the
        // notifications below. No execute label is stored as -1.
        long oldExecuteAt = mTask.executeAt;
        if (mExeTimeLabel != null) {
            mTask.executeAt = mExeTimeLabel.getExeTime(System.currentTimeMillis());
        } else {
            mTask.executeAt = -1;
        }
        mTask.deadline = deadline;

        // 通知，复习，重复，单独存储

        // 通知
        if (needUpdateNotify || mTask.executeAt != oldExecuteAt) {
            // Notifications are replaced as a whole: all entries for the task are cleared, then
            // new ones are created from mNotifyLabels.
            Loader.clearNotifiesByTaskId(this, mTask.id);
            Loader.createNotifiesByLabels(this, mTask, mNotifyLabels);
        }

        // 复习
        if (needUpdateReview) {
            // Reviews are rebuilt only when showReviews marked them changed. A null mReviewLabel
            // is passed through as it is.
            Loader.clearReviewsByTaskId(this, mTask.id);
            Loader.createReviewsByLabels(this, mTask, mReviewLabel);
        }

        // 重复
        mTask.repeatId = mRepeat.id;
        if (needUpdateRepeat) {
            mRepeat.updateAt = mTask.updateAt;
            RepeatStore.getInstance().updateSafely(this, mRepeat);
            RepeatStore.getInstance().pushRemote(this, mRepeat);
        }
        // The task is stored last, after its tag, notifications, reviews and repeat have been
        // handled.
        TaskStore.getInstance().updateSafely(this, mTask);
        TaskStore.getInstance().pushRemote(this, mTask);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_execute_repeat: {
                // Only the count of a fresh Repeat is copied into mRepeat, so the same repeat
                // record and id stay linked to the task while the repeat is cleared.
                showRepeat(new Repeat(), true);
                break;
            }
            case R.id.image_execute_notify: {
                // An empty list, marked as changed, makes addTask clear this task's notifications
                // and create none.
                showNotifies(new ArrayList<Label>(), true);
                break;
            }
            case R.id.image_execute_time: {
                // Clearing the label makes addTask store an execute time of -1. The deadline is
                // not rolled back.
                mExeTimeLabel = null;
                mExecuteTimeImage.setVisibility(View.GONE);
                mExecuteTimeText.setText("执行时间");
                tintExecuteTime(false);
                break;
            }
            case R.id.image_execute_review: {
                showReviews(null, true);
                break;
            }
            case R.id.app_tag_text: {
                final List<String> tags = TagStore.getInstance().loadNames(this);
                // position is -1 when mTag is not among the stored tag names, for example a
                // default name never saved. The selected name takes effect only when the task is
                // saved.
                int position = tags.indexOf(mTag);
                new MaterialDialog.Builder(this)
                        .title("选择标签")
                        .items(tags)
                        .itemsCallbackSingleChoice(position, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                mTag = tags.get(which);
                                mTagText.setText(mTag);
                                return true;
                            }
                        })
                        .show();
                break;
            }
            case R.id.task_deadline_text: {
                // The current working deadline is passed to the presenter.
                mAddPresenter.setDeadline(this, deadline);
                break;
            }
            case R.id.linear_execute_time: {
                mAddPresenter.setExecuteDuration(this);
                break;
            }
            case R.id.linear_execute_notify: {
                mAddPresenter.setNotify(this, mNotifyLabels);
                break;
            }
            case R.id.linear_execute_repeat: {
                mAddPresenter.setRepeat(this, mRepeat);
                break;
            }
            case R.id.linear_execute_review: {
                mAddPresenter.setReview(this, mReviewLabel);
                break;
            }
        }
    }

    /**
     * Unlike the other tint helpers, this one applies the highlight without an SDK check.
     */
    private void tintReview(boolean isReviewExist) {
        Drawable drawable = mReviewIcon.getDrawable();
        DrawableCompat.setTint(drawable, isReviewExist ? accentColor : blackColor);
        mReviewText.setTextColor(isReviewExist ? accentColor : blackColor);
    }

    private void tintNotify(boolean isNotifyExist) {
        // Below Lollipop the icon and text always use the normal colour, even when notifications
        // exist. The repeat and execute-time helpers follow the same rule.
        if (isNotifyExist && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(mNotifyIcon.getDrawable(), accentColor);
            mNotifyText.setTextColor(accentColor);
        } else {
            DrawableCompat.setTint(mNotifyIcon.getDrawable(), blackColor);
            mNotifyText.setTextColor(blackColor);
        }
    }

    private void tintRepeat(boolean isRepeatExist) {
        if (isRepeatExist && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(mRepeatIcon.getDrawable(), accentColor);
            mRepeatText.setTextColor(accentColor);
        } else {
            DrawableCompat.setTint(mRepeatIcon.getDrawable(), blackColor);
            mRepeatText.setTextColor(blackColor);
        }
    }

    private void tintExecuteTime(boolean needTint) {
        if (needTint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(mExecuteTimeIcon.getDrawable(), accentColor);
            mExecuteTimeText.setTextColor(accentColor);
        } else {
            DrawableCompat.setTint(mExecuteTimeIcon.getDrawable(), blackColor);
            mExecuteTimeText.setTextColor(blackColor);
        }
    }

    @Override
    public void showRepeat(Repeat repeat, boolean needUpdate) {
        needUpdateRepeat = needUpdate;
        if (repeat != null) {
            mRepeat.count = repeat.count;
        }
        mRepeatText.setText(StringUtil.getRepeatInfo(mRepeat));
        boolean isRepeatExist = mRepeat != null && mRepeat.count != 0;
        mRepeatImage.setVisibility(isRepeatExist ? View.VISIBLE : View.GONE);
        tintRepeat(isRepeatExist);
    }

    @Override
    public void showDeadline(long value) {
        // A time in the past is rejected with a toast and the old deadline stays.
        DateTime dateTime = new DateTime(value);
        if (dateTime.isBeforeNow()) {
            Toast.makeText(this, "截止时间设置过于提前!", Toast.LENGTH_SHORT).show();
        } else {
            deadline = value;
            mInfoText.setText(StringUtil.getDeadlineString(value));
        }
    }

    @Override
    public void showNotifies(List<Label> notifyLabel, boolean needUpdate) {
        needUpdateNotify = needUpdate;
        // The list is stored by reference, and addTask later creates notifications from this same
        // list. Null or empty counts as no notification.
        mNotifyLabels = notifyLabel;
        boolean isExist = mNotifyLabels != null && mNotifyLabels.size() != 0;
        mNotifyImage.setVisibility(isExist ? View.VISIBLE : View.GONE);
        mNotifyText.setText(isExist ? StringUtil.getStringFromNotifyLabels(mNotifyLabels) : "设置提醒");
        tintNotify(isExist);
    }

    @Override
    public void showExeTime(Label label) {
        mExeTimeLabel = label;
        if (mExeTimeLabel != null) {
            // An execute time past the deadline moves the deadline to the last second of that day
            // instead of being rejected. For example, an execute time of 14:30:00.250 gives a
            // deadline of 23:59:59.250 on the same day, because only the second of the day is set
            // to its maximum.
            long executeTime = mExeTimeLabel.getExeTime(System.currentTimeMillis());
            if (executeTime > deadline) {
                // 自动调整时间
                deadline = new DateTime(executeTime).secondOfDay().withMaximumValue().getMillis();
                mInfoText.setText(StringUtil.getDeadlineString(deadline));
            }
        }
        mExecuteTimeImage.setVisibility(label != null ? View.VISIBLE : View.GONE);
        mExecuteTimeText.setText(label != null ? label.toString() : "执行时间");
        tintExecuteTime(label != null);
    }

    @Override
    public void showFixTime(long value) {
        // A fixed time in the past is rejected and the current execute label stays. Otherwise the
        // deadline is extended as in showExeTime, and the time is stored as a fixed label.
        DateTime dateTime = new DateTime(value);
        if (dateTime.isBeforeNow()) {
            Toast.makeText(this, "执行时间设置过于提前!", Toast.LENGTH_SHORT).show();
        } else {
            if (dateTime.getMillis() > deadline) {
                // 自动调整时间
                deadline = dateTime.secondOfDay().withMaximumValue().getMillis();
                mInfoText.setText(StringUtil.getDeadlineString(deadline));
            }
            mExeTimeLabel = new Label(Label.USE_FOR_DELAY, Const.TIME_TYPE_FIX, dateTime.getMillis());
            mExecuteTimeImage.setVisibility(View.VISIBLE);
            mExecuteTimeText.setText(mExeTimeLabel.toString());
            tintExecuteTime(true);
        }
    }

    @Override
    public void showReviews(Label label, boolean needUpdate) {
        needUpdateReview = needUpdate;
        mReviewLabel = label;
        // A review is shown as set only when the label exists and its count is greater than 0. The
        // text is then read from label, which is the same object as mReviewLabel.
        boolean isReviewExist = mReviewLabel != null && mReviewLabel.count > 0;
        mReviewImage.setVisibility(isReviewExist ? View.VISIBLE : View.GONE);
        mReviewText.setText(isReviewExist ? label.toString() : "设置复习");
        tintReview(isReviewExist);
    }

    private void initRepeat() {
        if (isEditMode) {
            // A new task, or a stored repeat id that loads nothing, gets a fresh Repeat. This
            // keeps mRepeat non-null for showRepeat and addTask.
            mRepeat = RepeatStore.getInstance().loadRepeatById(this, mTask.repeatId);
        }
        if (mRepeat == null) {
            mRepeat = new Repeat();
        }
        mRepeatText.setText(StringUtil.getRepeatInfo(mRepeat));
        boolean isRepeatExist = mRepeat != null && mRepeat.count != 0;
        mRepeatImage.setVisibility(isRepeatExist ? View.VISIBLE : View.GONE);
        tintRepeat(isRepeatExist);
    }

    private void initExecuteTime() {
        if (isEditMode) {
            // A stored execute time of 0 or less, such as the -1 that addTask writes, means none
            // was set. A new task starts from the default label in LabelStore instead.
            if (mTask.executeAt > 0) {
                mExeTimeLabel = new Label(Label.USE_FOR_DELAY, Const.TIME_TYPE_FIX, mTask.executeAt);
            } else {
                mExeTimeLabel = null;
            }
        } else {
            mExeTimeLabel = LabelStore.getInstance().loadDefaultDelay(this);
        }
        // showExeTime also extends the deadline when the execute time falls after it, so it must
        // run after deadline is set.
        showExeTime(mExeTimeLabel);
    }
}
