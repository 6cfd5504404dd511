/*
 * Shows the task list for one chosen view (today, this week, this month, a tag or a picked day)
 * and routes user actions to a presenter. The shared state is mNavigationType and
 * mNavigationTitle, plus mDateTime for a picked day. The drawer listener and the date picker set
 * this state, while showRefresh, onRefresh, sync and the add button read it to reload the list or
 * prefill new tasks. The presenter answers through the MainContract.View methods such as
 * showTasks, fixNavMenus and changePosition, which update the TaskAdaptor. Long-clicking a row
 * puts the adapter in a delete state that changes the title, the menu and the back and home
 * behaviour until it is left.
 */
package com.brasaza.incredibly.smarttodo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.add.AddActivity;
import com.brasaza.incredibly.smarttodo.base.BaseActivity;
import com.brasaza.incredibly.smarttodo.base.listener.CustomRecyclerScrollViewListener;
import com.brasaza.incredibly.smarttodo.base.listener.PullCallback;
import com.brasaza.incredibly.smarttodo.base.listener.SwipeOnItemTouchListener;
import com.brasaza.incredibly.smarttodo.base.loader.PushCallback;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.model.User;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.base.util.Const;
import com.brasaza.incredibly.smarttodo.base.util.Util;
import com.brasaza.incredibly.smarttodo.base.view.XRecyclerView;
import com.brasaza.incredibly.smarttodo.search.SearchActivity;
import com.brasaza.incredibly.smarttodo.service.AlarmIntentService;
import com.brasaza.incredibly.smarttodo.settings.SettingsActivity;
import com.brasaza.incredibly.smarttodo.tag.TagActivity;
import com.brasaza.incredibly.smarttodo.timing.TimingActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

import rx.Observable;

public class MainActivity extends BaseActivity implements MainContract.View, SwipeRefreshLayout.OnRefreshListener,
        TaskAdaptor.OnItemListener, AdapterView.OnItemSelectedListener {
    /**
     * Request codes for the screens opened with startActivityForResult; onActivityResult tells the
     * answers apart by these values, so each must stay distinct.
     */
    private static final int REQUEST_LOGIN = 0x01;
    private static final int REQUEST_SETTINGS = 0x02;
    private static final int REQUEST_TAG = 0x03;
    private static final int REQUEST_ADD_TASK = 0x04;
    private static final int REQUEST_EDIT_TASK = 0x05;
    private static final int REQUEST_TIMING = 0x06;
    private static final int REQUEST_SEARCH = 0x07;
    @Bind(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    @Bind(R.id.app_bar)
    AppBarLayout mAppBarLayout;
    @Bind(R.id.title_text)
    TextView mTitleText;
    @Bind(R.id.navigation_view)
    NavigationView mNavigationView;
    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.recycler_view)
    XRecyclerView mRecyclerView;
    @Bind(R.id.refresh_layout)
    SwipeRefreshLayout mRefreshLayout;
    @Bind(R.id.fab_add)
    FloatingActionButton mAddFab;
    @Bind(R.id.image_empty)
    CircleImageView mEmptyImage;
    @Bind(R.id.text_hint_up)
    TextView mHintUpText;
    @Bind(R.id.text_hint_down)
    TextView mHintDownText;
    private CircleImageView mHeaderImage;
    private FrameLayout mSettingBtn;
    /**
     * Tag names mapped to the ids of the drawer items fixNavMenus added for them; the drawer
     * listener recognises a tag item by its title being a key here.
     */
    private Map<String, Integer> mMenus = new HashMap<>();
    private TaskAdaptor mTaskAdaptor;
    /**
     * Day picked in selectSomeDay; it stays null until a day is picked, and it is passed along
     * with the navigation type to every reload.
     */
    private DateTime mDateTime;
    // navigation types: 1 today, 2 week, 3 month, 4 tag, 5 selected day
    private int mNavigationType;
    /**
     * Title shown in the toolbar outside delete state; in tag view it is also the tag name sent to
     * the presenter and to AddActivity.
     */
    private String mNavigationTitle;
    private MainContract.Presenter mPresenter;
    private AlarmWentOffReceiver mWentOffReceiver;
    private Vibrator mVibrator;
    private NavigationView.OnNavigationItemSelectedListener mOnNavigationListener = new NavigationView
            .OnNavigationItemSelectedListener() {
        // Closes the drawer first, then sets the navigation state before asking the presenter, so
        // later reloads use the same view. The tag screen and the date picker leave the state
        // unchanged here; the picker changes it only once a day is chosen.
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
            int id = menuItem.getItemId();
            String tag = menuItem.getTitle().toString();
            if (id == R.id.action_today) {
                mNavigationTitle = getString(R.string.title_today);
                mNavigationType = Const.TYPE_NAV_TODAY;
                mPresenter.loadToday(MainActivity.this);
            } else if (id == R.id.action_week) {
                mNavigationTitle = getString(R.string.title_week);
                mNavigationType = Const.TYPE_NAV_WEEK;
                mPresenter.loadWeek(MainActivity.this);
            }else if(id==R.id.action_month){
                mNavigationTitle=getString(R.string.title_month);
                mNavigationType=Const.TYPE_NAV_MONTH;
                mPresenter.loadMonth(MainActivity.this);
            } else if (id == R.id.action_category) {
                Intent intent = new Intent(MainActivity.this, TagActivity.class);
                startActivityForResult(intent, REQUEST_TAG);
            } else if (id == R.id.action_some_day) {
                selectSomeDay();
            } else if (mMenus.keySet().contains(tag)) {
                mNavigationTitle = tag;
                mNavigationType = Const.TYPE_NAV_TAG;
                mPresenter.loadTag(MainActivity.this,tag);
            }
            return true;
        }
    };
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.header_settings) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivityForResult(intent, REQUEST_SETTINGS);
            } else if (id == R.id.header_image) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            } else if (id == R.id.fab_add) {
                Intent intent = new Intent(MainActivity.this, AddActivity.class);
                intent.putExtra(Const.ADD_TASK_IS_EDIT_MODE, false);
                // In tag view the current tag name is passed under ADD_TASK_TITLE so the new task
                // starts with it.
                if(mNavigationType==Const.TYPE_NAV_TAG)
                    intent.putExtra(Const.ADD_TASK_TITLE,mNavigationTitle);
                DateTime dateTime=DateTime.now();
                if (mNavigationType==Const.TYPE_NAV_WEEK)
                {
                    // setCopy(SUNDAY) moves to this week's Sunday, and
                    // plusDays(1) lands on the following Monday.
                    intent.putExtra(Const.ADD_TASK_DEAD_LINE,dateTime.dayOfWeek().setCopy(DateTimeConstants.SUNDAY).plusDays(1).withTimeAtStartOfDay().getMillis());
                }else if(mNavigationType==Const.TYPE_NAV_MONTH){
                    // Month view: withMaximumValue picks the last day of this month, so
                    // plusDays(1) gives the first of next month; in a 30-day month, day 30 plus
                    // one is day 1 of the next month, at midnight.
                    intent.putExtra(Const.ADD_TASK_DEAD_LINE,dateTime.dayOfMonth().withMaximumValue().plusDays(1).withTimeAtStartOfDay().getMillis());
                }else{
                    // Today, tag and picked-day views all default the deadline to the start of
                    // tomorrow, in milliseconds.
                    intent.putExtra(Const.ADD_TASK_DEAD_LINE,dateTime.plusDays(1).withTimeAtStartOfDay().getMillis());
                }
                startActivityForResult(intent, REQUEST_ADD_TASK);
            }
        }
    };
    SwipeOnItemTouchListener.OnItemTouchListener mOnItemTouchListener = new SwipeOnItemTouchListener
            .OnItemTouchListener() {
        // Swipe right marks the row's task done and swipe left marks it not done; the presenter
        // also gets the adapter position of the row. Each swipe gives a 50 ms vibration.
        @Override
        public void onSwipeRight(RecyclerView.ViewHolder viewHolder) {
            int position = viewHolder.getAdapterPosition();
            Task task = mTaskAdaptor.getTaskFromPosition(position);
            mPresenter.doneTask(viewHolder.itemView.getContext(), task, position);
            mVibrator.vibrate(50);
        }

        @Override
        public void onSwipeLeft(RecyclerView.ViewHolder viewHolder) {
            int position = viewHolder.getAdapterPosition();
            Task item = mTaskAdaptor.getTaskFromPosition(position);
            mPresenter.unDoneTask(viewHolder.itemView.getContext(), item, position);
            mVibrator.vibrate(50);
        }
    };
    /**
     * Slides the add button back into place when the scroll listener calls show, and pushes it off
     * screen when it calls hide.
     */
    CustomRecyclerScrollViewListener customRecyclerScrollViewListener = new CustomRecyclerScrollViewListener() {
        @Override
        public void show() {
            mAddFab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
        }

        @Override
        public void hide() {
            // Moving down by height plus bottom margin clears the screen edge: a 56 px button with
            // a 16 px margin moves 72 px.
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) mAddFab.getLayoutParams();
            int fabMargin = lp.bottomMargin;
            mAddFab.animate().translationY(mAddFab.getHeight() + fabMargin).setInterpolator(new
                    AccelerateInterpolator (2)).start();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The alarm service runs for as long as this activity lives; onDestroy stops it.
        startService(new Intent(this, AlarmIntentService.class));
        // initViews must come before initData, because initData starts presenter loads whose
        // answers go to showTasks and fixNavMenus, which use the adapter and the drawer that
        // initViews sets up.
        initViews();
        initData();
        updateHeader();
    }

    private void initData() {
        mWentOffReceiver = new AlarmWentOffReceiver();
        // Alarm broadcasts only reach this screen while the receiver is registered; onDestroy
        // unregisters the same instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(mWentOffReceiver, new IntentFilter(Const.ACTION_ALARM_WENT_OFF));
        Intent intent = getIntent();
        // The launching intent may supply the navigation type and title, defaulting to the today
        // type and today title; the first load always asks for today's tasks.
        mNavigationType = intent.getIntExtra(Const.NAVIGATION_TYPE, Const.TYPE_NAV_TODAY);
        mNavigationTitle = intent.getStringExtra(Const.NAVIGATION_TITLE);
        if (TextUtils.isEmpty(mNavigationTitle))
            mNavigationTitle = getResources().getString(R.string.title_today);
        mPresenter = new MainPresenter(this);
        mPresenter.prepareMenus(this);
        mPresenter.loadToday(this);
    }

    private void initViews() {
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        mTitleText.setTypeface(Util.getSplashFont());
        // The header views sit inside the navigation view's header, so they are looked up there
        // rather than bound with the other fields.
        View headerView = mNavigationView.getHeaderView(0);
        mHeaderImage = ButterKnife.findById(headerView, R.id.header_image);
        mSettingBtn = ButterKnife.findById(headerView, R.id.header_settings);
        mSettingBtn.setOnClickListener(mOnClickListener);
        mHeaderImage.setOnClickListener(mOnClickListener);
        mAddFab.setOnClickListener(mOnClickListener);
        mNavigationView.setNavigationItemSelectedListener(mOnNavigationListener);
        int color = getResources().getColor(R.color.accent_light);
        mRefreshLayout.setColorSchemeColors(color);
        mRefreshLayout.setOnRefreshListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setEmptyCount(6);
        // The adapter starts with no data; showTasks fills it once the presenter answers.
        mTaskAdaptor = new TaskAdaptor(null);
        mRecyclerView.addOnScrollListener(customRecyclerScrollViewListener);
        // Swipe handling goes to mOnItemTouchListener, while taps, long presses and timing go back
        // through this activity's TaskAdaptor.OnItemListener methods.
        SwipeOnItemTouchListener swipeOnItemTouchListener = new SwipeOnItemTouchListener(this, mOnItemTouchListener);
        swipeOnItemTouchListener.attachToRecyclerView(mRecyclerView);
        mRecyclerView.setAdapter(mTaskAdaptor);
        mTaskAdaptor.setOnItemListener(this);
        mRecyclerView.setEmptyView(findViewById(R.id.empty_view));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mHintUpText.setTypeface(Util.getActiveFont());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter = null;
        // The receiver must be unregistered with the same instance that initData registered, so
        // mWentOffReceiver is cleared only after this call.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mWentOffReceiver);
        stopService(new Intent(this, AlarmIntentService.class));
        mOnItemTouchListener = null;
        mWentOffReceiver = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // In delete state only archive and delete are shown, otherwise only sync and search;
        // showTitle calls invalidateOptionsMenu so this runs again whenever the state flips.
        boolean isDelete = mTaskAdaptor.isDeleteState();
        menu.findItem(R.id.action_synchronize).setVisible(!isDelete);
        menu.findItem(R.id.action_search).setVisible(!isDelete);
        menu.findItem(R.id.action_archive).setVisible(isDelete);
        menu.findItem(R.id.action_delete).setVisible(isDelete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Home either leaves delete state or opens the drawer, matching the back arrow or menu
        // icon that showTitle sets.
        if (id == android.R.id.home) {
            if (mTaskAdaptor.isDeleteState()) {
                mTaskAdaptor.setDeleteState(false);
                showTitle();
            } else {
                if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        } else if (id == R.id.action_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivityForResult(intent, REQUEST_SEARCH);
        } else if (id == R.id.action_archive) {
            // Archive and delete both pass the adapter's marked tasks to the presenter.
            mPresenter.handlerChangeTag(this, mTaskAdaptor.getDeleteTasks());
        } else if (id == R.id.action_synchronize) {
            // Sync needs a logged-in user; without one only a short toast is shown.
            final User user = User.getCurrentUser(User.class);
            if (user == null) {
                Toast.makeText(this, "先登录再同步!", Toast.LENGTH_SHORT).show();
            } else {
                // A spinning image replaces the sync item while it runs. The icon is restored by
                // clearing the animation and the action view, either when the animation ends or
                // when the pull finishes.
                final ImageView imageView = (ImageView) getLayoutInflater().inflate(R.layout
                        .menu_sync, null);
                item.setActionView(imageView);
                Animation animation = MainPresenter.getSyncAnimation(this);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        imageView.clearAnimation();
                        item.setActionView(null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                imageView.startAnimation(animation);
                // Local changes are pushed first. Only after the push completes is the list pulled
                // back, using an observable built from the current navigation state, and then the
                // list and the drawer tags are reloaded.
                mPresenter.sync(this, new PushCallback() {
                    @Override
                    public void onDone() {
                        Observable<List<Task>> observable = MainPresenter.prepareTaskObservable
                                (user, mNavigationType, mNavigationTitle, mDateTime);
                        mPresenter.pullRemote(MainActivity.this, observable, new PullCallback() {
                            @Override
                            public void onDone() {
                                showRefresh();
                                mPresenter.prepareMenus(MainActivity.this);
                                imageView.clearAnimation();
                                item.setActionView(null);
                            }
                        });
                    }
                });
            }
        }else if(id==R.id.action_delete) {
            mPresenter.handlerDeleteTasks(this, mTaskAdaptor.getDeleteTasks());
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back leaves delete state first, then closes the drawer, and only then leaves the screen.
        if (mTaskAdaptor.isDeleteState()) {
            mTaskAdaptor.setDeleteState(false);
            showTitle();
        } else if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from search reloads the current list whatever the result code.
        if (requestCode == REQUEST_SEARCH) {
            showRefresh();
        } else if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
            this.updateHeader();
        } else if (requestCode == REQUEST_TAG && resultCode == RESULT_OK) {
            mPresenter.prepareMenus(this);
            mPresenter.loadTasks(this,mNavigationType,mNavigationTitle,mDateTime);
        } else if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            updateHeader();
        } else if (requestCode == REQUEST_ADD_TASK && resultCode == RESULT_OK) {
            // The new task is reloaded from TaskStore by its returned id before it is inserted;
            // the TAG_CREATED flag rebuilds the drawer tags so a tag made while adding appears.
            int id = data.getIntExtra("TASK_ID", -1);
            boolean needRefreshMenu=data.getBooleanExtra("TAG_CREATED",false);
            Task task = TaskStore.getInstance().loadTaskById(this, id);
            mTaskAdaptor.addOrReplaceTask(task);
            if(needRefreshMenu) mPresenter.prepareMenus(this);
        } else if (requestCode == REQUEST_EDIT_TASK && resultCode == RESULT_OK) {
            int id = data.getIntExtra("TASK_ID", -1);
            Task task = TaskStore.getInstance().loadTaskById(this, id);
            mTaskAdaptor.addOrReplaceTask(task);
        } else if (requestCode == REQUEST_TIMING && resultCode == RESULT_OK) {
            // The timing screen returns the row position it was given in onTiming. The row's task
            // is refreshed in TaskStore, then overwritten in place with the stored copy so that
            // notifyItemChanged redraws it.
            int position = data.getIntExtra(Const.TIMING_TASK_POSITION, -1);
            TaskStore.getInstance().refreshTiming(this, mTaskAdaptor.getTaskFromPosition(position));
            // Completing the countdown also advances the task, so the rest of the row follows.
            Task timed = mTaskAdaptor.getTaskFromPosition(position);
            Task.copy(timed, TaskStore.getInstance().loadTaskById(this, timed.id));
            mTaskAdaptor.notifyItemChanged(position);
        }
    }

    @Override
    public void showTitle() {
        // In delete state the title shows the count of marked tasks, home becomes a back arrow,
        // and the add button slides off by its height plus margin as in hide. Otherwise the
        // navigation title, the menu icon and the button return.
        if (mTaskAdaptor.isDeleteState()) {
            mTitleText.setText("选中 " + mTaskAdaptor.getDeleteTasksCount()+" 个");
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) mAddFab.getLayoutParams();
            int fabMargin = lp.bottomMargin;
            mAddFab.animate().translationY(mAddFab.getHeight() + fabMargin).setInterpolator(new
                    AccelerateInterpolator (2)).start();
        } else {
            mTitleText.setText(mNavigationTitle);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
            mAddFab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
        }
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void showTasks(List<Task> tasks) {
        // Any reload ends delete state before the data is replaced, so the marks are dropped along
        // with the old list.
        mTaskAdaptor.setDeleteState(false);
        mTaskAdaptor.replaceData(tasks);
        showTitle();
        // Stops the spinner that a swipe refresh started.
        if (mRefreshLayout.isRefreshing()) mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void updateHeader() {
        // Without a logged-in user the header shows the placeholder image.
        User user = User.getCurrentUser(User.class);
        if (user != null) {
            Util.loadBitmap(mHeaderImage, user.headerUrl);
        } else {
            mHeaderImage.setImageResource(R.drawable.avator_placeholder);
        }
    }

    @Override
    public void fixNavMenus(List<Tag> tags) {
        // Removes the items recorded by the previous call, then adds one item per tag and records
        // its id under the tag name; a null list leaves no tag items.
        Menu menu = mNavigationView.getMenu();
        for (String key : mMenus.keySet()) {
            menu.removeItem(mMenus.get(key));
        }
        mMenus.clear();
        if (tags != null) {
            for (Tag item : tags) {
                MenuItem menuItem = menu.add(item.name);
                menuItem.setIcon(R.drawable.ic_tag_item);
                mMenus.put(item.name, menuItem.getItemId());
            }
        }
    }

    @Override
    public void showDeleteTask() {
        // After a delete the marks are cleared and the title, menu and add button are recomputed.
        mTaskAdaptor.clearDeleteTasks();
        showTitle();
    }

    @Override
    public void refresh(boolean show) {
        mRefreshLayout.setRefreshing(show);
    }

    @Override
    public void changeTag(String tag) {
        // After a tag change, delete state ends, the drawer tags are rebuilt and the current list
        // is reloaded.
        mTaskAdaptor.setDeleteState(false);
        showTitle();
        mPresenter.prepareMenus(this);
        showRefresh();
    }

    @Override
    public void changePosition(Task task, int position) {
        // A null task is ignored. If the task still belongs to the current view, as Util.isExist
        // judges from the navigation state, it is moved with swipeItem; otherwise it is removed
        // from the list.
        if (task != null) {
            if( Util.isExist(task, mNavigationType, mNavigationTitle,mDateTime)) {
                mTaskAdaptor.swipeItem(task, position);
            }else{
                mTaskAdaptor.deleteTask(task);
            }
        }
    }

    @Override
    public void showRefresh() {
        // Reloads with the full navigation state, so a picked-day view reloads with mDateTime.
        mPresenter.loadTasks(this,mNavigationType,mNavigationTitle,mDateTime);
    }

    private void selectSomeDay() {
        DateTime today = DateTime.now();
        // The picker counts months from 0 while Joda counts from 1, hence the minus one here and
        // the plus one in onDateSet: March is 2 for the picker and 3 for Joda.
        CalendarDatePickerDialogFragment datePickerDialogFragment = new CalendarDatePickerDialogFragment()
                .setPreselectedDate(today.getYear(), today.getMonthOfYear() - 1, today.getDayOfMonth());

        datePickerDialogFragment.show(getSupportFragmentManager(), "TIME_SELECT");
        datePickerDialogFragment.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                dialog.dismiss();
                // The picked day starts at 00:01 rather than midnight, and it becomes the some-day
                // navigation state before the load.
                mDateTime = new DateTime(year, monthOfYear + 1, dayOfMonth,0,1);
                mNavigationType=Const.TYPE_NAV_SOME_DAY;
                int month = mDateTime.getMonthOfYear();
                int day = mDateTime.getDayOfMonth();
                // The pattern holds only digits and non-Latin characters, so Joda treats all of it
                // as literal text and the title is just the month and day numbers with their two
                // characters.
                mNavigationTitle = mDateTime.toString(month + "月" + day + "日");
                mPresenter.loadSomeDay(mDateTime);
            }
        });
    }

    @Override
    public void onRefresh() {
        // A swipe refresh reloads only outside delete state.
        if(!mTaskAdaptor.isDeleteState())
        mPresenter.loadTasks(this,mNavigationType,mNavigationTitle,mDateTime);
    }

    @Override
    public void onItemClick(int position, Task item) {
        // In delete state a tap only redraws the title so the marked count stays current;
        // otherwise the task opens in AddActivity in edit mode by its id.
        if (mTaskAdaptor.isDeleteState()) {
            showTitle();
        } else {
            Intent intent = new Intent(MainActivity.this, AddActivity.class);
            intent.putExtra(Const.ADD_TASK_IS_EDIT_MODE, true);
            intent.putExtra(Const.ADD_TASK_ID, item.id);
            startActivityForResult(intent, REQUEST_EDIT_TASK);
        }
    }

    @Override
    public void onTiming(int position, Task item) {
        // A task without an object id gets one from TaskStore before the timing screen opens; the
        // position is sent along so that onActivityResult can find the row.
        if (TextUtils.isEmpty(item.getObjectId()))
            TaskStore.getInstance().refreshObjId(this, item);
        Intent intent = new Intent(MainActivity.this, TimingActivity.class);
        intent.putExtra("TIMING_TASK", item.id);
        intent.putExtra(Const.TIMING_TASK_POSITION, position);
        startActivityForResult(intent, REQUEST_TIMING);
    }

    @Override
    public void onItemLongClick(int position, Task item) {
        if (TextUtils.isEmpty(item.getObjectId()))
            TaskStore.getInstance().refreshObjId(this,item);
        // A long click enters delete state, marks the pressed row, and redraws the title, the menu
        // and the add button.
        mTaskAdaptor.setDeleteState(true);
        mTaskAdaptor.addDeleteTask(position);
        showTitle();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Redraws all rows when an alarm broadcast arrives, without reloading any data.
     */
    private class AlarmWentOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mTaskAdaptor.notifyDataSetChanged();
        }
    }
}
