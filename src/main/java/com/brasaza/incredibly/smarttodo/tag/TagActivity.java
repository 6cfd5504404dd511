/*
 * Tag management screen: a list of tags sits above an editor whose name field and default and hide
 * switches act on mCurrentTag, where null means a new tag is being written. TagPresenter loads and
 * deletes tags and calls back showTags, addItem, showItem and deleteItem to update TagAdaptor.
 * Saving from the menu action stores the tag locally, pushes it remote and updates the list, while
 * the hide switch saves at once. The default tag's name lives in shared preferences under
 * Const.DEFAULT_TAG and is mirrored into the adaptor. Back first leaves edit mode, then finishes
 * with RESULT_OK.
 */
package com.brasaza.incredibly.smarttodo.tag;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.BaseActivity;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.provider.TagStore;
import com.brasaza.incredibly.smarttodo.base.util.Const;
import com.brasaza.incredibly.smarttodo.base.util.Util;
import com.brasaza.incredibly.smarttodo.base.view.XRecyclerView;

import java.util.List;

public class TagActivity extends BaseActivity implements TagAdaptor.OnItemClickListener, TagContract.View {

    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.recycler_view)
    XRecyclerView mXRecyclerView;
    @Bind(R.id.text_hint_up)
    TextView textHintUp;
    @Bind(R.id.text_input_layout)
    TextInputLayout mTagLayout;
    @Bind(R.id.text_input_edit)
    TextInputEditText mTagEdit;
    @Bind(R.id.default_switch)
    SwitchCompat mDefaultSwitch;
    @Bind(R.id.hide_switch)
    SwitchCompat mHideSwitch;
    @Bind(R.id.relative_layout)
    RelativeLayout mEditLayout;
    private TagAdaptor mTagAdaptor;
    private Tag mCurrentTag;
    private TagPresenter mPresenter;
    /**
     * Fires on every change of the default switch, including setChecked calls from code, and acts
     * only while a tag is selected. Unchecking the current default clears the preference to an
     * empty string; checking another tag makes it the default. Checking the tag that is already
     * default, or unchecking any other tag, leaves the preference unchanged.
     */
    private CompoundButton.OnCheckedChangeListener mOnDefaultChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mCurrentTag != null) {
                String defaultName = mSharedPreferences.getString(Const.DEFAULT_TAG, Tag.DEFAULT);
                if (mCurrentTag.name.equals(defaultName)) {
                    if (!isChecked) {
                        // commit writes synchronously, unlike the apply used in saveTag.
                        mSharedPreferences.edit().putString(Const.DEFAULT_TAG, "").commit();
                        mTagAdaptor.setDefaultTag("");
                    }
                } else {
                    if (isChecked) {
                        mSharedPreferences.edit().putString(Const.DEFAULT_TAG, mCurrentTag.name).commit();
                        mTagAdaptor.setDefaultTag(mCurrentTag.name);
                    }
                }
                mTagAdaptor.notifyDataSetChanged();
            }

        }
    };
    /**
     * Hide changes are saved and pushed immediately, without waiting for saveTag, and only that
     * tag's row is redrawn. A setChecked call from code also lands here whenever it changes the
     * switch state.
     */
    private CompoundButton.OnCheckedChangeListener mOnHideChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mCurrentTag != null) {
                mCurrentTag.isHide = isChecked;
                mCurrentTag.updateAt = System.currentTimeMillis();

                TagStore.getInstance().updateSafely(getApplicationContext(), mCurrentTag);
                TagStore.getInstance().pushRemote(getApplicationContext(), mCurrentTag);

                int position = mTagAdaptor.getPositionFromTag(mCurrentTag);
                mTagAdaptor.notifyItemChanged(position);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tag);

        ButterKnife.bind(this);


        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Read once and final so the delayed Runnable below can use it; Tag.DEFAULT is used when
        // no preference is stored.
        final String defaultName = mSharedPreferences.getString(Const.DEFAULT_TAG, Tag.DEFAULT);

        mTagLayout.setTypeface(Util.getSplashFont());
        mDefaultSwitch.setTypeface(Util.getSplashFont());
        mHideSwitch.setTypeface(Util.getSplashFont());


        // The listeners are attached before initDefault runs, so its setChecked calls reach them.
        mDefaultSwitch.setOnCheckedChangeListener(mOnDefaultChangeListener);
        mHideSwitch.setOnCheckedChangeListener(mOnHideChangeListener);

        textHintUp.setTypeface(Util.getActiveFont());

        mXRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mTagAdaptor = new TagAdaptor();
        mTagAdaptor.setOnItemClickListener(this);
        mXRecyclerView.setAdapter(mTagAdaptor);

        // The adaptor holds the default name before showTags fills it with data.
        mTagAdaptor.setDefaultTag(defaultName);
        mXRecyclerView.setEmptyView(this.findViewById(R.id.empty_view));
        mXRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        mXRecyclerView.setItemAnimator(new DefaultItemAnimator());


        mPresenter = new TagPresenter(this);
        mPresenter.loadAllTags(this);


        // The editor is filled with the default tag 500 ms after creation rather than at once.
        mXRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                initDefault(defaultName);
            }
        }, 500);
    }

    /**
     * Resets the editor to new-tag mode, then selects the stored tag named defaultName if the name
     * is non-empty and found; an empty name or a missing tag leaves the editor empty. mCurrentTag
     * is cleared first and assigned last, so both switch listeners see null during the setChecked
     * calls and write nothing.
     */
    private void initDefault(String defaultName) {
        mCurrentTag = null;
        mTagEdit.setHint("");
        mTagLayout.setHint("新建标签");
        mTagEdit.setText("");
        if (!TextUtils.isEmpty(defaultName)) {
            Tag item = TagStore.getInstance().loadByName(this, defaultName);
            if (item != null) {
                mDefaultSwitch.setChecked(true);
                mTagLayout.setHint("编辑标签");
                mTagEdit.setText(defaultName);
                mTagEdit.setSelection(defaultName.length());
                mHideSwitch.setChecked(item.isHide);
                mCurrentTag = item;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter = null;
        mOnDefaultChangeListener = null;
        mOnHideChangeListener = null;
        mTagAdaptor = null;
        mCurrentTag = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_tag, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The reset action saves the editor's tag; every item is reported as handled.
        if (item.getItemId() == R.id.action_reset) {
            saveTag();
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // With a tag selected, Back leaves edit mode without closing; mCurrentTag is nulled before
        // the switches are cleared so their listeners ignore the change.
        if (mCurrentTag != null) {
            mCurrentTag = null;
            mTagEdit.setText("");
            mTagEdit.setHint("");
            mTagLayout.setHint("新建标签");
            mHideSwitch.setChecked(false);
            mDefaultSwitch.setChecked(false);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onItemClick(final Tag item, final int position, final Pair<View, String> statisticPairs) {

        // mCurrentTag is set before the switches change so the listeners act on the clicked tag.
        // The default switch mirrors whether the name equals the stored default, which the
        // listener then treats as no change.
        mCurrentTag = item;
        mTagEdit.setText(mCurrentTag.name);
        mTagEdit.setSelection(mCurrentTag.name.length());
        mHideSwitch.setChecked(mCurrentTag.isHide);
        mTagLayout.setHint("编辑标签");
        String defaultName = mSharedPreferences.getString(Const.DEFAULT_TAG, Tag.DEFAULT);
        mDefaultSwitch.setChecked(mCurrentTag.name.equals(defaultName));
    }

    @Override
    public void onItemLongClick(final Tag item, final int position) {
        Snackbar.make(mXRecyclerView, "删除标签及任务?", Snackbar.LENGTH_LONG)
                .setAction("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Captured before deleteItem runs; when the deleted tag was the one being
                        // edited, the editor is reset through initDefault.
                        boolean equal = mCurrentTag != null && mCurrentTag.id == item.id;
                        mPresenter.deleteItem(TagActivity.this, item, position);
                        if (equal) {
                            String defaultName = mSharedPreferences.getString(Const.DEFAULT_TAG, Tag.DEFAULT);
                            initDefault(defaultName);
                        }
                    }
                })
                .show();
    }


    @Override
    public void showTags(List<Tag> tags) {
        mTagAdaptor.replaceData(tags);
    }

    @Override
    public void addItem(Tag tag) {
        mTagAdaptor.addItem(tag);
    }

    @Override
    public void showItem(Tag tag, int position) {
        // Only the row at position is redrawn; the tag argument is not read.
        mTagAdaptor.notifyItemChanged(position);
    }

    @Override
    public void deleteItem(Tag item, int position) {
        mTagAdaptor.deletePosition(item, position);
    }

    /**
     * Saves the editor's contents into mCurrentTag, creating a new Tag when none is selected.
     * Empty names and names already in TagStore are refused with a toast before anything changes.
     * The tag is written locally, pushed remote, then added or replaced in the list; mCurrentTag
     * stays set, so the editor remains in edit mode for the saved tag.
     */
    public void saveTag() {

        String name = mTagEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "标签不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TagStore.getInstance().isExist(this, name)) {
            Toast.makeText(this, "已有同名标签存在", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mCurrentTag == null) {
            mCurrentTag = new Tag();
        }
        mCurrentTag.name = name;
        mCurrentTag.isHide = mHideSwitch.isChecked();
        mCurrentTag.updateAt = System.currentTimeMillis();

        TagStore.getInstance().updateSafely(this, mCurrentTag);
        TagStore.getInstance().pushRemote(this, mCurrentTag);


        // Only a checked switch changes the default here; an unchecked switch leaves the stored
        // default as it is.
        if (mDefaultSwitch.isChecked()) {
            mSharedPreferences.edit().putString(Const.DEFAULT_TAG, mCurrentTag.name).apply();
            mTagAdaptor.setDefaultTag(mCurrentTag.name);
        }
        mTagAdaptor.addOrReplaceItem(mCurrentTag);
        mTagLayout.setHint("编辑标签");

//        隐藏虚拟键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The list's window token belongs to the activity window, which is enough to close the
        // keyboard opened by the name field.
        imm.hideSoftInputFromWindow(mXRecyclerView.getWindowToken(), 0);
    }
}
