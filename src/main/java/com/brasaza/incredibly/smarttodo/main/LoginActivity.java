/*
 * Lets the user sign up or log in with a username and password through Bmob's User API. Both
 * buttons go through submit, which differs only in the call it makes and the prefix of its error
 * message.
 */
package com.brasaza.incredibly.smarttodo.main;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.BaseActivity;
import com.brasaza.incredibly.smarttodo.base.model.User;

/**
 * Signs a user up or in. On success the result is RESULT_OK, so MainActivity refreshes its header.
 */
public class LoginActivity extends BaseActivity {
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        // Relies on getSupportActionBar being non-null, since the toolbar was installed on the
        // line above.
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        ab.setDisplayHomeAsUpEnabled(true);

        mUsernameEdit = findViewById(R.id.edit_username);
        mPasswordEdit = findViewById(R.id.edit_password);
        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(false);
            }
        });
        findViewById(R.id.button_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(true);
            }
        });
    }

    private void submit(final boolean isSignUp) {
        // Only the username is trimmed, so a username of spaces counts as empty, while spaces in
        // the password are kept.
        String username = mUsernameEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "用户名和密码不能为空!", Toast.LENGTH_SHORT).show();
            return;
        }
        User user = new User();
        user.setUsername(username);
        user.setPassword(password);
        // Bmob calls done with e null on success. On failure the toast shows Bmob's message after
        // the sign-up or login prefix.
        SaveListener<User> listener = new SaveListener<User>() {
            @Override
            public void done(User user, BmobException e) {
                if (e == null) {
                    // The activity closes only on success. After a failure it stays open so the
                    // user can retry.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, (isSignUp ? "注册失败: " : "登录失败: ")
                            + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // signUp creates a new account and login checks an existing one; both report to the same
        // listener.
        if (isSignUp) {
            user.signUp(listener);
        } else {
            user.login(listener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing here sets no result, so the caller receives the default RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
