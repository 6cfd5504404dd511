/*
 * Full-screen launch screen: it shows the title in the splash font and the version string saved in
 * default preferences, then hands off to SplashPresenter, whose non-blocking data handling calls
 * finishToMain to move on to MainActivity.
 */
package com.brasaza.incredibly.smarttodo.splash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.util.Const;
import com.brasaza.incredibly.smarttodo.base.util.Util;
import com.brasaza.incredibly.smarttodo.main.MainActivity;

/**
 * 作为主要启动页面,类似闪屏效果,
 * 这里还处理重大数据变更操作
 */

public class SplashActivity extends AppCompatActivity implements SplashContract.View {

    @Bind(R.id.title_text_1)
    TextView mTitleText1;
    @Bind(R.id.version_text)
    TextView mVersionText;

    private SplashPresenter mSplashPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is applied before setContentView so the inflated layout picks up its
        // full-screen attributes.
        getTheme().applyStyle(R.style.FullScreenTheme, true);
        setContentView(R.layout.activity_splash);

        // Binding must follow setContentView, since the bound views are looked up in that layout.
        ButterKnife.bind(this);

        mTitleText1.setTypeface(Util.getSplashFont());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String version = sharedPreferences.getString(Const.PREFS_VERSION, Const.PREFS_VERSION_DEFAULT);
        mVersionText.setText(version);

        mSplashPresenter = new SplashPresenter(this);
//        非阻塞式-数据/账户升级!
        mSplashPresenter.handlerDataAsync(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSplashPresenter = null;
    }

    @Override
    public void finishToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish removes the splash from the back stack, so Back from MainActivity does not return
        // here.
        finish();
    }
}
