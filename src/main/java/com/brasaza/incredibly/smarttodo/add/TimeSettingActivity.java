/*
 * Hosts a toolbar with a back arrow over a tabbed pager of label setting pages. onCreate binds the
 * views, installs the toolbar as the action bar, then gives the pager a TimeAdaptor and links the
 * tab strip to it, so the tabs take their captions from getPageTitle. Each page is a
 * TimeSettingFragment built with its tab index, which that fragment uses to pick the kind of label
 * it lists and edits.
 */
package com.brasaza.incredibly.smarttodo.add;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.BaseActivity;
import com.brasaza.incredibly.smarttodo.base.util.Util;

public class TimeSettingActivity extends BaseActivity {
    /**
     * The array length sets the page count, and each title's index is the position handed to
     * TimeSettingFragment.newInstance, so a new title adds a page the fragment must know.
     */
    private String[] titles = {"时间", "通知", "复习"};
    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.view_pager)
    ViewPager mViewPager;
    @Bind(R.id.tab_layout)
    TabLayout mTabLayout;
    @Bind(R.id.title_text)
    TextView mTitleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_setting);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        ab.setDisplayHomeAsUpEnabled(true);
        mTitleText.setTypeface(Util.getSplashFont());

        TimeAdaptor timeAdaptor = new TimeAdaptor(getSupportFragmentManager());
        mViewPager.setAdapter(timeAdaptor);
        mTabLayout.setupWithViewPager(mViewPager);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the activity, and the call still falls through to the superclass.
        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public class TimeAdaptor extends FragmentPagerAdapter{

        TimeAdaptor(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TimeSettingFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
