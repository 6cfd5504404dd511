/*
 * Drives the app the way a launcher would, under Robolectric: the package manager's launch intent
 * picks the first activity, waitForStart idles until that activity starts another, and the intent
 * it started builds MainActivity. After waiting for the task list to fill, it prints the title
 * and, for each row laid out, the text of its visible text views in tree order.
 */
package com.brasaza.incredibly.smarttodo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasaza.incredibly.smarttodo.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the launcher activity that the manifest names, lets the splash hand over to
 * MainActivity and prints what the main screen shows. Kept out of the default test run; the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Resolved from the manifest rather than naming the splash class, so the run follows
        // whichever launcher entry is declared.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<?> splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();
        System.out.println("Launched " + splash.get().getClass().getSimpleName());
        Intent next = waitForStart(splash.get());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View list = main.findViewById(R.id.recycler_view);
        // Up to 100 tries 50 ms apart, about five seconds, for the list to get items; a list still
        // empty after that is printed rather than failing the run.
        for (int i = 0; i < 100 && ((android.support.v7.widget.RecyclerView) list).getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle so rows that were just bound are laid out before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Main screen: " + ((TextView) main.findViewById(R.id.title_text)).getText());
        // The children are only the rows laid out on screen, which can be fewer than the adapter's
        // items.
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectText(rows.getChildAt(i), row);
            System.out.println("  row " + (i + 1) + ":" + row);
        }
    }

    /** Idles the main looper until the splash has started the next activity. */
    private static Intent waitForStart(android.app.Activity splash) throws InterruptedException {
        // 200 tries 50 ms apart, about ten seconds, before failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the splash never handed over");
    }

    private static void collectText(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each non-empty text is appended as " [text]", so a row prints as its visible texts in
        // layout order; an empty TextView adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
