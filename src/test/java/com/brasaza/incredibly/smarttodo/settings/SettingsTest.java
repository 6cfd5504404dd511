/*
 * Checks the theme colour chosen on the settings screen, which is stored in default
 * SharedPreferences under PREFS_THEME_COLOR as a colour value and read when a screen is created.
 * Picking a different swatch stores the value and recreates both the settings and main screens.
 * The test sees this by keeping their ActivityControllers and checking that get() returns new
 * instances. toolbarColor reads the toolbar's ColorDrawable background, and toolbarColorWith
 * stores a value first and then builds a fresh settings screen to see the theme it gets.
 */
package com.brasaza.incredibly.smarttodo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasaza.incredibly.smarttodo.AppTest;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.main.MainActivity;
import com.brasaza.incredibly.smarttodo.splash.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen's theme colour; its log out runs in account.SignInTest. */
public class SettingsTest extends AppTest {

    @Test
    public void pickingAColourRethemesTheOpenScreens() {
        // The main screen is built from the intent the splash screen starts, as it is on a real
        // launch.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        // The main screen's controller is kept: a recreated screen is a new instance.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        // The default theme colour is color_theme_5, which is swatch index 4.
        int blue = color(R.color.color_theme_5);
        assertEquals(blue, toolbarColor(main.get()));
        ((NavigationView) main.get().findViewById(R.id.navigation_view)).getHeaderView(0)
                .findViewById(R.id.header_settings).performClick();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();
        SettingsActivity first = settings.get();
        MainActivity firstMain = main.get();

        // The ticked swatch is the current colour; picking it again changes nothing.
        ViewGroup swatches = (ViewGroup) first.findViewById(R.id.layout_theme);
        // The tick marks the swatch of the current colour.
        assertEquals("✓", ((TextView) swatches.getChildAt(4)).getText().toString());
        swatches.getChildAt(4).performClick();
        idle();
        // The same colour triggers no recreate, so both controllers still hold the same instances.
        assertSame(first, settings.get());
        assertSame(firstMain, main.get());

        swatches.getChildAt(0).performClick();
        idle();
        int red = color(R.color.color_theme_1);
        // The colour value is stored, not the swatch index.
        assertEquals(red, PreferenceManager.getDefaultSharedPreferences(first).getInt("PREFS_THEME_COLOR", 0));
        // A new colour recreates both open screens.
        assertNotSame(first, settings.get());
        assertNotSame(firstMain, main.get());
        assertEquals(red, toolbarColor(settings.get()));
        assertEquals(red, toolbarColor(main.get()));
        swatches = (ViewGroup) settings.get().findViewById(R.id.layout_theme);
        assertEquals("✓", ((TextView) swatches.getChildAt(0)).getText().toString());
        // The old swatch loses its tick on the recreated screen.
        assertEquals("", ((TextView) swatches.getChildAt(4)).getText().toString());
    }

    /** Each of the twelve swatch colours picks its own theme; any other value gives THEME5. */
    @Test
    public void theThemeFollowsTheStoredColour() {
        int blue = color(R.color.color_theme_5);
        // Unset (the default is a resource id, not a colour): THEME5.
        ActivityController<SettingsActivity> unset = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(blue, toolbarColor(unset.get()));
        ViewGroup swatches = (ViewGroup) unset.get().findViewById(R.id.layout_theme);
        // The swatch colours are read from their backgrounds, so each value tested is one the
        // screen offers.
        int[] colors = new int[swatches.getChildCount()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = ((ColorDrawable) swatches.getChildAt(i).getBackground()).getColor();
        }
        // Each settings screen is destroyed before the next one is built from new preferences.
        unset.destroy();
        assertEquals(12, colors.length);
        for (int color : colors) {
            assertEquals(color, toolbarColorWith(color));
        }
        // A colour that matches no swatch falls back to the color_theme_5 theme.
        assertEquals(blue, toolbarColorWith(0xFF123456));
    }

    private static int toolbarColorWith(int color) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("PREFS_THEME_COLOR", color).commit();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        int toolbar = toolbarColor(settings.get());
        settings.destroy();
        return toolbar;
    }

    private static int color(int res) {
        return RuntimeEnvironment.getApplication().getResources().getColor(res);
    }

    private static int toolbarColor(Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }
}
