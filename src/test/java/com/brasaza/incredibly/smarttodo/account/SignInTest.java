/*
 * Drives sign-up, log-out and log-in through the real screens under Robolectric. The header image
 * opens the login screen, and `submit` fills both fields and clicks a button. The finished
 * screen's result is then passed back to the main screen by hand. The first test follows one
 * account through the header drawable and the current user. The second checks the refusal toasts,
 * and that a refused attempt leaves the login screen open.
 */
package com.brasaza.incredibly.smarttodo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.brasaza.incredibly.smarttodo.AppTest;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.model.User;
import com.brasaza.incredibly.smarttodo.main.LoginActivity;
import com.brasaza.incredibly.smarttodo.main.MainActivity;
import com.brasaza.incredibly.smarttodo.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign up and log in, with the settings screen's log out in between. */
public class SignInTest extends AppTest {

    @Test
    public void signUpLogOutAndLogInAgain() {
        MainActivity main = launch();
        ImageView header = (ImageView) header(main).findViewById(R.id.header_image);
        // Kept for an identity check: signing up must put a different drawable object into the
        // same header view.
        Drawable placeholder = header.getDrawable();

        LoginActivity login = openLogin(main);
        submit(login, "amy", "secret", R.id.button_sign_up);
        returnTo(main, login);
        // The objectId given at sign-up; the later log-in must bring back this same account rather
        // than a new one.
        String amy = User.getCurrentUser(User.class).getObjectId();
        assertNotSame(placeholder, header.getDrawable());

        header(main).findViewById(R.id.header_settings).performClick();
        SettingsActivity settings = next(main, SettingsActivity.class);
        View logOut = settings.findViewById(R.id.text_log_out);
        assertEquals(View.VISIBLE, logOut.getVisibility());
        // Read just before log-out so the check below proves the drawable was replaced. The
        // resource check then proves the replacement came from the placeholder resource.
        Drawable signedIn = header.getDrawable();
        logOut.performClick();
        returnTo(main, settings);
        assertNull(User.getCurrentUser(User.class));
        assertNotSame(signedIn, header.getDrawable());
        assertEquals(R.drawable.avator_placeholder, shadowOf(header.getDrawable()).getCreatedFromResId());

        login = openLogin(main);
        submit(login, "amy", "secret", R.id.button_login);
        returnTo(main, login);
        // An equal objectId shows the log-in found the account made at sign-up.
        assertEquals(amy, User.getCurrentUser(User.class).getObjectId());
    }

    @Test
    public void emptyFieldsWrongPasswordAndATakenNameAreRefused() {
        MainActivity main = launch();
        LoginActivity login = openLogin(main);
        submit(login, "amy", "", R.id.button_sign_up);
        assertEquals("用户名和密码不能为空!", ShadowToast.getTextOfLatestToast());
        // A name of a single space is refused with the same toast as an empty password, so blank
        // input counts as empty.
        submit(login, " ", "secret", R.id.button_login);
        assertEquals("用户名和密码不能为空!", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // The first sign-up succeeds and finishes this screen, so a fresh login screen is opened
        // for the attempts that must fail.
        submit(login, "amy", "secret", R.id.button_sign_up);
        login = openLogin(main);
        submit(login, "amy", "other", R.id.button_sign_up);
        // Only the toast's prefix is compared, since the rest of the message is not fixed by this
        // test.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("注册失败"));
        submit(login, "amy", "wrong", R.id.button_login);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
        assertFalse(login.isFinishing());
    }

    /**
     * The navigation drawer's first header view, which holds both the avatar image and the
     * settings entry.
     */
    private static View header(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0);
    }

    private static LoginActivity openLogin(MainActivity main) {
        header(main).findViewById(R.id.header_image).performClick();
        return next(main, LoginActivity.class);
    }

    /**
     * One helper serves both sign-up and log-in, because only the clicked button id differs.
     */
    private static void submit(LoginActivity login, String name, String password, int button) {
        ((EditText) login.findViewById(R.id.edit_username)).setText(name);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(button).performClick();
    }

    /** Hands the finished screen's result to the main screen, as the system does. */
    private static void returnTo(MainActivity main, Activity done) {
        // The screen must already be finishing with `RESULT_OK`. `receiveResult` matches its
        // intent to the main screen's request and calls the result callback with no data.
        assertTrue(done.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        shadowOf(main).receiveResult(done.getIntent(), Activity.RESULT_OK, null);
    }
}
