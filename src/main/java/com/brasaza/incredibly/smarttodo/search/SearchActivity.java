/*
 * Wires a search field to two lists that swap places: the history list, backed by mHistory and
 * stored as a JSON array string in mSharedPreferences, and a result list driven by TaskAdaptor. An
 * editor action or a history tap runs search, which reorders and saves the history, loads matching
 * tasks from TaskStore and shows the results; emptying the field shows the history again. Swipes
 * and confirmed long presses on result rows go to SearchPresenter, whose changePosition callback
 * redraws the swiped row. onCreate builds both lists before it adds the text listeners, since
 * search and showHistory touch both views.
 */
package com.brasaza.incredibly.smarttodo.search;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.BaseActivity;
import com.brasaza.incredibly.smarttodo.base.listener.SwipeOnItemTouchListener;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.main.TaskAdaptor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Finds tasks by content. While the field is empty the search history shows (newest first, no
 * repeats, kept in the default preferences); after a search the matching tasks show, and a swipe
 * advances or steps back a task and a long press deletes it, all through SearchPresenter.
 */
public class SearchActivity extends BaseActivity implements SearchContract.View,
        SearchAdaptor.OnItemClickListener, TaskAdaptor.OnItemListener {

    /**
     * Preference key under which the history is stored as a JSON array of strings, e.g.
     * ["milk","report"].
     */
    private static final String PREFS_SEARCH_HISTORY = "PREFS_SEARCH_HISTORY";
    private EditText mSearchEdit;
    private RecyclerView mHistoryView;
    private RecyclerView mResultView;
    private SearchAdaptor mSearchAdaptor;
    private TaskAdaptor mTaskAdaptor;
    /**
     * Shared with mSearchAdaptor and ordered newest first; search keeps each entry in it at most
     * once.
     */
    private List<String> mHistory = new ArrayList<>();
    private SearchContract.Presenter mPresenter;
    // Same as MainActivity: a swipe right advances or completes, a swipe left steps back.
    private SwipeOnItemTouchListener.OnItemTouchListener mOnItemTouchListener = new SwipeOnItemTouchListener
            .OnItemTouchListener() {
        @Override
        public void onSwipeRight(RecyclerView.ViewHolder viewHolder) {
            // The row's current adapter position both picks the task and tells the presenter which
            // row to redraw through changePosition.
            int position = viewHolder.getAdapterPosition();
            mPresenter.doneTask(SearchActivity.this, mTaskAdaptor.getTaskFromPosition(position), position);
        }

        @Override
        public void onSwipeLeft(RecyclerView.ViewHolder viewHolder) {
            int position = viewHolder.getAdapterPosition();
            mPresenter.unDoneTask(SearchActivity.this, mTaskAdaptor.getTaskFromPosition(position), position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        mPresenter = new SearchPresenter(this);

        try {
            // Defaults to an empty JSON array, so the first launch starts with no history; a
            // stored value that does not parse as an array throws JSONException.
            JSONArray history = new JSONArray(mSharedPreferences.getString(PREFS_SEARCH_HISTORY, "[]"));
            for (int i = 0; i < history.length(); i++)
                mHistory.add(history.getString(i));
        } catch (JSONException e) {
            // Entries read before the failure are dropped too, so the history loads whole or not
            // at all.
            mHistory.clear();
        }
        // The adaptor keeps mHistory by reference, so its deletes change this list too.
        mSearchAdaptor = new SearchAdaptor();
        mSearchAdaptor.replaceData(mHistory);
        mSearchAdaptor.setOnItemClickListener(this);
        mHistoryView = findViewById(R.id.recycler_history);
        mHistoryView.setLayoutManager(new LinearLayoutManager(this));
        mHistoryView.setAdapter(mSearchAdaptor);

        // Starts empty; results arrive only through replaceData in search.
        mTaskAdaptor = new TaskAdaptor(null);
        mTaskAdaptor.setOnItemListener(this);
        mResultView = findViewById(R.id.recycler_result);
        mResultView.setLayoutManager(new LinearLayoutManager(this));
        // The swipe helper is attached to the result list only, so history rows cannot be swiped.
        new SwipeOnItemTouchListener(this, mOnItemTouchListener).attachToRecyclerView(mResultView);
        mResultView.setAdapter(mTaskAdaptor);

        mSearchEdit = findViewById(R.id.edit_search);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, not only the search key, runs the search; returning true
                // marks the action as handled.
                search(v.getText().toString());
                return true;
            }
        });
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an emptied field switches back to the history; typing never shows results
                // by itself, a search is needed.
                if (s.length() == 0)
                    showHistory(true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A blank text does nothing. Otherwise the text moves to the top of the history and the
     * matching tasks replace the list.
     */
    private void search(String text) {
        // Surrounding spaces are dropped before both the history and the query, so "  milk " is
        // stored and searched as "milk".
        String content = text.trim();
        if (TextUtils.isEmpty(content))
            return;
        // Removing before inserting at 0 moves an existing entry to the top instead of repeating
        // it: history [a, milk, b] searched for milk becomes [milk, a, b].
        mHistory.remove(content);
        mHistory.add(0, content);
        saveHistory();
        // The history list is hidden by showHistory(false) just below, but is refreshed now so it
        // is current when the field is emptied.
        mSearchAdaptor.notifyDataSetChanged();

        // The query runs on the calling thread, and its result replaces the whole list, dropping
        // the previous results.
        List<Task> tasks = TaskStore.getInstance().loadTasksByContent(this, content);
        mTaskAdaptor.replaceData(tasks);
        showHistory(false);
        // An empty result still shows the empty result list, with a short toast on top.
        if (tasks.isEmpty())
            Toast.makeText(this, "没有找到相关任务", Toast.LENGTH_SHORT).show();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden once results are shown.
        imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
    }

    private void saveHistory() {
        // The whole list is written each time; apply persists it in the background.
        mSharedPreferences.edit().putString(PREFS_SEARCH_HISTORY, new JSONArray(mHistory).toString()).apply();
    }

    private void showHistory(boolean show) {
        mHistoryView.setVisibility(show ? View.VISIBLE : View.GONE);
        mResultView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSearchItem(String search, int position) {
        // Puts the chosen text in the field with the cursor at its end, then searches it, which
        // also moves it to the top of the history.
        mSearchEdit.setText(search);
        mSearchEdit.setSelection(search.length());
        search(search);
    }

    @Override
    public void onDeleteItem(String search, int position) {
        // SearchAdaptor has already removed the row from mHistory.
        saveHistory();
    }

    @Override
    public void changePosition(Task task, int position) {
        // Called back by the presenter with the task as changed by a swipe.
        mTaskAdaptor.swipeItem(task, position);
    }

    /**
     * Result rows have no tap or colour-block action on this screen.
     */
    @Override
    public void onItemClick(int position, Task item) {

    }

    @Override
    public void onTiming(int position, Task item) {

    }

    /**
     * SearchPresenter.deleteTask tells the view nothing, so the row is dropped here once the
     * delete is confirmed.
     */
    @Override
    public void onItemLongClick(int position, final Task item) {
        Snackbar.make(mResultView, "删除任务?", Snackbar.LENGTH_LONG)
                .setAction("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As in TimingPresenter.save, an empty object id is filled in before the
                        // task goes to the presenter.
                        if (TextUtils.isEmpty(item.getObjectId()))
                            TaskStore.getInstance().refreshObjId(SearchActivity.this, item);
                        mPresenter.deleteTask(SearchActivity.this, item);
                        // Removes the row by local id, and from the delete selection if it is
                        // there.
                        mTaskAdaptor.deleteTask(item);
                    }
                })
                .show();
    }
}
