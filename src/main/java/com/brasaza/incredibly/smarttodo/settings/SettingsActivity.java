/*
 * Builds a row of twelve equal-width colour swatches from THEME_COLORS and ticks the one that
 * equals the current theme colour; a tap on a swatch only writes that colour to the preferences.
 * The labels entry opens TimeSettingActivity. The log-out entry shows only while a user is signed
 * in, and it logs out, sets RESULT_OK and closes the screen.
 */
package com.brasaza.incredibly.smarttodo.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobUser;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.add.TimeSettingActivity;
import com.brasaza.incredibly.smarttodo.base.BaseActivity;
import com.brasaza.incredibly.smarttodo.base.model.User;
import com.brasaza.incredibly.smarttodo.base.util.Const;
import com.brasaza.incredibly.smarttodo.base.util.Util;

/**
 * Theme colour, preset labels and log out. A log out returns RESULT_OK so that the main screen
 * refreshes its drawer header.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Colour resources, one swatch each, laid out left to right in this order.
     */
    private static final int[] THEME_COLORS = {R.color.color_theme_1, R.color.color_theme_2,
            R.color.color_theme_3, R.color.color_theme_4, R.color.color_theme_5, R.color.color_theme_6,
            R.color.color_theme_7, R.color.color_theme_8, R.color.color_theme_9, R.color.color_theme_10,
            R.color.color_theme_11, R.color.color_theme_12};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.title_text)).setTypeface(Util.getSplashFont());

        // One swatch per theme, the current one ticked. BaseActivity recreates every open screen
        // when the stored colour changes.
        LinearLayout themeLayout = findViewById(R.id.layout_theme);
        for (int res : THEME_COLORS) {
            // The resource is resolved to an ARGB int, which is both what gets stored and what is
            // compared with mThemeColor.
            final int color = getResources().getColor(res);
            TextView swatch = new TextView(this);
            swatch.setBackgroundColor(color);
            swatch.setGravity(Gravity.CENTER);
            swatch.setTextColor(Color.WHITE);
            // The tick is matched by colour value, so a stored colour equal to none of these
            // leaves every swatch blank.
            swatch.setText(color == mThemeColor ? "✓" : "");
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the resolved colour int, not the resource id.
                    mSharedPreferences.edit().putInt(Const.PREFS_THEME_COLOR, color).apply();
                }
            });
            // Width 0 with weight 1 splits the row evenly, each swatch taking a twelfth of it.
            themeLayout.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        findViewById(R.id.text_labels).setOnClickListener(this);
        View logOut = findViewById(R.id.text_log_out);
        logOut.setOnClickListener(this);
        // Log out is offered only while a current user exists.
        logOut.setVisibility(User.getCurrentUser(User.class) != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text_labels) {
            startActivity(new Intent(this, TimeSettingActivity.class));
        } else if (v.getId() == R.id.text_log_out) {
            BmobUser.logOut();
            // Only log out returns RESULT_OK; leaving by the up arrow keeps the default,
            // RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
