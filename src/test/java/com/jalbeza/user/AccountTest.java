package com.jalbeza.user;

import static com.jalbeza.bible.AppTestSupport.preferences;
import static com.jalbeza.bible.AppTestSupport.shows;
import static com.jalbeza.bible.AppTestSupport.start;
import static com.jalbeza.bible.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbeza.bible.MainActivity;
import com.jalbeza.bible.R;
import com.jalbeza.user.ui.login.LoginActivity;
import com.jalbeza.util.HttpUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.BibleServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = BibleServer.start(8089, "reader@example.com", "secret", "Reader", new File("."));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static LoginActivity signIn(String email, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        ShadowToast.reset();
        login.findViewById(R.id.btn_sign_in).performClick();
        waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    /** Signs in, then opens the account screen from the main screen's menu. */
    static UserActivity openAccount() throws InterruptedException {
        signIn("reader@example.com", "secret");
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.account);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    @Test
    public void accountMenuWithoutUserOpensSignIn() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.account);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInSavesUserAndCookieAndReturns200() throws Exception {
        LoginActivity login = signIn("reader@example.com", "secret");
        assertTrue(login.isFinishing());
        assertEquals(200, shadowOf(login).getResultCode());
        assertEquals("reader@example.com", preferences().getString("User", null));
        assertTrue(preferences().getStringSet("cookie", null).iterator().next().startsWith("session="));
    }

    @Test
    public void refusedOrEmptySignInStaysWithAMessage() throws Exception {
        LoginActivity login = signIn("reader@example.com", "wrong");
        assertFalse(login.isFinishing());
        assertEquals("Error:Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertNull(preferences().getString("User", null));

        login = signIn("", "secret");
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.enter_email_password_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileShowsEmailAndNickname() throws Exception {
        UserActivity user = openAccount();
        assertEquals("reader@example.com", ((TextView) user.findViewById(R.id.tv_email)).getText().toString());
        assertEquals("Reader", ((TextView) user.findViewById(R.id.tv_username)).getText().toString());
    }

    @Test
    public void nicknameChangesAndEmptyNameIsRefused() throws Exception {
        UserActivity user = openAccount();
        user.findViewById(R.id.btn_username).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_nickname)).setText("");
        dialog.findViewById(R.id.note_save).performClick();
        assertTrue(shows(dialog.getWindow().getDecorView(), user.getString(R.string.enter_name_tips)));

        ((EditText) dialog.findViewById(R.id.et_nickname)).setText("Reader Two");
        dialog.findViewById(R.id.note_save).performClick();
        TextView name = user.findViewById(R.id.tv_username);
        waitFor(() -> "Reader Two".equals(name.getText().toString()));
    }

    @Test
    public void passwordChangesAndEmptyFieldIsRefused() throws Exception {
        UserActivity user = openAccount();
        user.findViewById(R.id.btn_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.note_save).performClick();
        waitFor(() -> user.getString(R.string.enter_password_tips).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) dialog.findViewById(R.id.et_password_old)).setText("secret");
        ((EditText) dialog.findViewById(R.id.et_password)).setText("newer");
        dialog.findViewById(R.id.note_save).performClick();
        waitFor(() -> user.getString(R.string.update_password_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(signIn("reader@example.com", "newer").isFinishing());
    }

    @Test
    public void signOutForgetsTheSession() throws Exception {
        UserActivity user = openAccount();
        user.findViewById(R.id.btn_signout).performClick();
        waitFor(user::isFinishing);
        assertFalse(preferences().contains("cookie"));
    }

    @Test
    public void deleteAccountAfterConfirmation() throws Exception {
        UserActivity user = openAccount();
        user.findViewById(R.id.btn_delete_account).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(user::isFinishing);
        assertFalse(signIn("reader@example.com", "secret").isFinishing());
    }

    @Test
    public void backItemCloses() throws Exception {
        UserActivity user = openAccount();
        shadowOf(user).clickMenuItem(R.id.back);
        assertTrue(user.isFinishing());
    }

    @Test
    public void exceptionIsReportedToTheServer() throws Exception {
        Activity main = start();
        HttpUtil.reportException(main, "first:TPT", new IllegalStateException("boom"));
        waitFor(() -> BibleServer.REPORTS.stream().anyMatch(r -> r.startsWith("first:TPT\njava.lang.IllegalStateException: boom")));
    }
}
