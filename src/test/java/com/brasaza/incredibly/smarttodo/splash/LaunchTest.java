/*
 * Checks that the first launch seeds four sample tasks and one tag, and that a second launch adds
 * no tasks, tags or labels.
 */
package com.brasaza.incredibly.smarttodo.splash;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brasaza.incredibly.smarttodo.AppTest;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.main.MainActivity;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void firstLaunchSeedsOnceAndShowsTheSampleTasks() {
        MainActivity main = launch();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("今天", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        // The seeded label count is recorded, not assumed, and is compared after relaunching.
        int labels = count("TABLE_LABEL");
        assertEquals(1, count("TABLE_TAG"));

        // Relaunching must not seed a second time.
        launch();
        assertEquals(4, count("TABLE_TASK"));
        assertEquals(1, count("TABLE_TAG"));
        assertEquals(labels, count("TABLE_LABEL"));
    }
}
