/*
 * Gives each subclass activity a theme picked from a stored preference. onCreate reads an int from
 * the default SharedPreferences, matches it against twelve theme color resources and applies the
 * matching style. It then lets subclasses add a full-screen overlay and further theme changes
 * through two overridable hooks. The activity listens for preference changes from onCreate to
 * onDestroy, and a change to the theme key recreates it.
 */
package com.brasaza.incredibly.smarttodo.base;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.util.Const;

public class BaseActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
	
	protected SharedPreferences mSharedPreferences;
	protected int mThemeColor;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		mThemeColor = mSharedPreferences.getInt(Const.PREFS_THEME_COLOR, R.color.color_theme_5);
		
		// Each branch compares the stored int with a color resolved through Resources; a value
		// matching none of the twelve falls to the final else and gets THEME5.
		Resources r = getResources();
		if (mThemeColor == r.getColor(R.color.color_theme_1)) {
			setTheme(R.style.AppThemeLight_THEME1);
		} else if (mThemeColor == r.getColor(R.color.color_theme_2)) {
			setTheme(R.style.AppThemeLight_THEME2);
		} else if (mThemeColor == r.getColor(R.color.color_theme_3)) {
			setTheme(R.style.AppThemeLight_THEME3);
		} else if (mThemeColor == r.getColor(R.color.color_theme_4)) {
			setTheme(R.style.AppThemeLight_THEME4);
		} else if (mThemeColor == r.getColor(R.color.color_theme_5)) {
			setTheme(R.style.AppThemeLight_THEME5);
		} else if (mThemeColor == r.getColor(R.color.color_theme_6)) {
			setTheme(R.style.AppThemeLight_THEME6);
		} else if (mThemeColor == r.getColor(R.color.color_theme_7)) {
			setTheme(R.style.AppThemeLight_THEME7);
		} else if (mThemeColor == r.getColor(R.color.color_theme_8)) {
			setTheme(R.style.AppThemeLight_THEME8);
		} else if (mThemeColor == r.getColor(R.color.color_theme_9)) {
			setTheme(R.style.AppThemeLight_THEME9);
		} else if (mThemeColor == r.getColor(R.color.color_theme_10)) {
			setTheme(R.style.AppThemeLight_THEME10);
		} else if (mThemeColor == r.getColor(R.color.color_theme_11)) {
			setTheme(R.style.AppThemeLight_THEME11);
		} else if (mThemeColor == r.getColor(R.color.color_theme_12)) {
			setTheme(R.style.AppThemeLight_THEME12);
		} else {
			setTheme(R.style.AppThemeLight_THEME5);
		}
		
		// Whether need to set full screen
		if (needFullScreen()) {
			// Applied after setTheme with force=true, so the full-screen style's attributes
			// override those of the base theme.
			getTheme().applyStyle(R.style.FullScreenTheme, true);
		}
		
		// change theme attr
		changeThemeAttr();
	}
	
	/**
	 * Hook for subclasses; returning true adds the full-screen overlay in onCreate.
	 */
	public boolean needFullScreen() {
		return false;
	}
	
	/**
	 * Empty hook run last in onCreate, after the base style and any full-screen overlay are in
	 * place.
	 */
	public void changeThemeAttr() {
	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registration in onCreate, so a destroyed activity gets no further
		// preference callbacks.
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Other keys are ignored; recreate reruns onCreate, which reads the new color and applies
		// its style.
		if (Const.PREFS_THEME_COLOR.equals(key)) {
			recreate();
		}
	}
}
