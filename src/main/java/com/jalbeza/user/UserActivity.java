/*
 * Shows the signed-in user's email and nickname, and lets the user rename, change password, sign
 * out or delete the account by calling a server whose base URL is the string resource named
 * SERVER_URL. Each request method builds a fresh OkHttpClient, shows a progress HUD and enqueues
 * the call. All of them except sign-out copy the session cookies saved under "cookie" in the
 * "BIBLE" preferences into Cookie headers. Each callback dismisses the HUD and counts the reply as
 * success only when the HTTP status is 200 and the JSON field Code is "200"; any other outcome
 * becomes a toast. The static getUserFromServer is the entry point: it fetches the profile and
 * starts this activity with the email and nickname extras that onCreate reads, or it opens
 * LoginActivity.
 */
package com.jalbeza.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.user.ui.login.LoginActivity;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

/**
 * Account screen with no fields of its own, so all state lives in the views, the intent extras and
 * the "BIBLE" shared preferences.
 */
public class UserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so the value is already in place when the base class's
        // creation code executes.
        isMaterial = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These extras are put there by getUserFromServer. If the activity is started without
        // them, getStringExtra returns null, and a TextView given null shows empty text.
        String email = getIntent().getStringExtra("email");
        String nickname = getIntent().getStringExtra("nickname");
        ((TextView) findViewById(R.id.tv_email)).setText(email);
        ((TextView) findViewById(R.id.tv_username)).setText(nickname);

        // Each button only forwards to a method below; all network work starts in those methods.
        findViewById(R.id.btn_username).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeNickname();
            }
        });

        findViewById(R.id.btn_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });

        findViewById(R.id.btn_signout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quit();
            }
        });


        // The clicked view's context is used to build the confirmation dialog.
        findViewById(R.id.btn_delete_account).setOnClickListener((v)->{
            deleteAccount(v.getContext());
        });
    }


    /**
     * Confirmation step before deletion. Only OK goes on to the request. Cancel has a null
     * listener, so it just closes the dialog, and because the dialog is cancelable, back or an
     * outside tap also closes it without sending anything.
     */
    void deleteAccount(Context context){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.delete_account_title);
        builder.setMessage(R.string.delete_account_content);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAccountConfirm(context);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Sends a POST with no form fields, so the server can identify the account only from the
     * stored cookies. On confirmed success it clears the cookie and closes the screen.
     */
    void deleteAccountConfirm(Context context){
        OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
        // The base URL is looked up by resource name at run time. If no string named SERVER_URL
        // exists, getIdentifier returns 0 and getString throws Resources.NotFoundException before
        // any request is made.
        String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName())) + "/profile/delete_account";
        FormBody.Builder builder = new FormBody.Builder();
        FormBody formBody = builder.build();
        Request.Builder rBuilder = new Request.Builder().url(url).post(formBody);
        SharedPreferences p = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // The stored cookie set is null if nothing was ever saved. In that case the request goes
        // out with no Cookie header and the server decides the outcome.
        Set<String> cookies = p.getStringSet("cookie", null);
        if (cookies != null && !cookies.isEmpty()) {
            for (String cookie : cookies) {
                // addHeader adds a value without replacing earlier ones, so a set of two cookies
                // yields two Cookie headers.
                rBuilder.addHeader("Cookie", cookie);
            }
        }
        Request request = rBuilder.build();
        // The HUD is shown before enqueueing, and each callback dismisses it first, so both
        // success and failure clear it.
        KProgressHUD.showOnUniThread(this);
        // enqueue returns at once and OkHttp runs the callbacks on a background thread. That is
        // why UI work in them goes through Util.toastOnUiThread or runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KProgressHUD.dismissStatic();
                String error = getResources().getString(R.string.delete_account_error);
                // The exception text is appended with no separator here, whereas the other
                // handlers insert ":" between the label and the detail.
                error += e.getLocalizedMessage();
                Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic();
                int code = response.code();
                // A non-200 status, or a missing body, goes to the else branch without the body
                // being read.
                if (code == 200 && response.body() != null) {
                    // string() reads the whole body and closes it, so this branch needs no
                    // explicit close.
                    String body = response.body().string();
                    try {
                        JSONObject json = new JSONObject(body);
                        // optString returns "" when Code is absent, so such a reply falls to the
                        // Msg branch. A numeric 200 is converted to the text "200" and still
                        // matches.
                        String rcode = json.optString("Code");
                        if ("200".equalsIgnoreCase(rcode)) {
                            Util.toastOnUiThread(UserActivity.this, "Delete account OK", true, Toast.LENGTH_LONG);
                            // Removing the cookie makes the pref.contains("cookie") check in
                            // getUserFromServer fail next time, which sends the user to
                            // LoginActivity.
                            SharedPreferences.Editor editor = getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit();
                            editor.remove("cookie");
                            editor.apply();
                            finish();
                        } else {
                            String error = getResources().getString(R.string.error);
                            error += ":";
                            error += json.optString("Msg");
                            Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        String error = getResources().getString(R.string.error);
                        error += ":";
                        error += e.getLocalizedMessage();
                        Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                    }
                } else {
                    // The body was never read in this branch, so it is closed explicitly to
                    // release the connection.
                    response.close();
                    String error = getResources().getString(R.string.server_error);
                    error += ":";
                    // The status code is appended after a colon, so a 404 produces the
                    // server_error text followed by ":404".
                    error += code;
                    Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Builds a custom dialog for editing the nickname. It only validates the input locally; the
     * request is sent by saveNickname.
     */
    void changeNickname() {
        final View update_nickname = LayoutInflater.from(this).inflate(R.layout.edit_nickname, null);
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
        final EditText editText = update_nickname.findViewById(R.id.et_nickname);
        // The field is prefilled from the name currently displayed. saveNickname updates that view
        // after a successful save, so reopening the dialog shows the latest name.
        String nickname = ((TextView) findViewById(R.id.tv_username)).getText().toString();
        if (nickname != null) {
            editText.setText(nickname);
        }
        Button cancel = update_nickname.findViewById(R.id.note_cancel);
        Button save = update_nickname.findViewById(R.id.note_save);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Whitespace is trimmed, so input of "   " counts as empty: it shows a Snackbar
                // and leaves the dialog open.
                String nickname = editText.getText().toString().trim();
                if (nickname.length() > 0) {
                    // The dialog is passed along so that it is dismissed only when the server
                    // confirms the change; after a failure it stays open for a retry.
                    saveNickname(nickname, dialog);
                } else {
                    Snackbar.make(view, R.string.enter_name_tips, Snackbar.LENGTH_SHORT).show();
                }
            }

        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }

        });

        // The custom view must be attached before show so that its buttons and field appear in the
        // dialog.
        dialog.setView(update_nickname);
        dialog.show();
    }

    /**
     * POSTs the trimmed nickname as the form field "Nickname" with the session cookies. On success
     * it dismisses the dialog and updates the displayed name.
     */
    void saveNickname(final String nickname, final androidx.appcompat.app.AlertDialog dialog) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
        String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName())) + "/profile/update_nickname";
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("Nickname", nickname);
        FormBody formBody = builder.build();
        Request.Builder rBuilder = new Request.Builder().url(url).post(formBody);
        SharedPreferences p = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        Set<String> cookies = p.getStringSet("cookie", null);
        if (cookies != null && !cookies.isEmpty()) {
            for (String cookie : cookies) {
                rBuilder.addHeader("Cookie", cookie);
            }
        }
        Request request = rBuilder.build();
        KProgressHUD.showOnUniThread(this);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KProgressHUD.dismissStatic();
                String error = getResources().getString(R.string.edit_name_error);
                error += ":";
                error += e.getLocalizedMessage();
                Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic();
                int code = response.code();
                if (code == 200 && response.body() != null) {
                    String body = response.body().string();
                    try {
                        JSONObject json = new JSONObject(body);
                        String rcode = json.optString("Code");
                        if ("200".equalsIgnoreCase(rcode)) {
                            // This toast call passes a string resource id rather than an
                            // already-built string.
                            Util.toastOnUiThread(UserActivity.this, R.string.save_ok, true, Toast.LENGTH_LONG);
                            dialog.dismiss();
                            // The callback runs off the main thread, so the TextView update is
                            // posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) findViewById(R.id.tv_username)).setText(nickname);
                                }
                            });
                        } else {
                            String error = getResources().getString(R.string.error);
                            error += ":";
                            error += json.optString("Msg");
                            Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        String error = getResources().getString(R.string.error);
                        error += ":";
                        error += e.getLocalizedMessage();
                        Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                    }
                } else {
                    response.close();
                    String error = getResources().getString(R.string.server_error);
                    error += ":";
                    error += code;
                    Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                }
            }
        });
    }


    /**
     * Shows the password dialog. Validation, hashing and sending all happen in savePassword, which
     * reads the fields through the dialog passed to it.
     */
    void changePassword() {
        final View update_password = LayoutInflater.from(this).inflate(R.layout.edit_password, null);
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
        Button cancel = update_password.findViewById(R.id.note_cancel);
        Button save = update_password.findViewById(R.id.note_save);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog is passed rather than the EditTexts; savePassword finds both fields
                // through it, which works because this button exists only once the dialog is
                // shown.
                savePassword(dialog);
            }

        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        dialog.setView(update_password);
        dialog.show();

    }

    /**
     * Sends the old and new passwords as MD5 hex digests and dismisses the dialog only on
     * confirmed success. Empty input is rejected before any network work or HUD.
     */
    void savePassword(final androidx.appcompat.app.AlertDialog dialog) {
        // Dialog.findViewById searches the content view that changePassword attached, so these ids
        // must exist in the edit_password layout.
        EditText editText = dialog.findViewById(R.id.et_password);
        EditText old = dialog.findViewById(R.id.et_password_old);
        String oldstr = old.getText().toString().trim();
        String password = editText.getText().toString().trim();
        // Both fields are required after trimming. For example, an old password of "  " blocks the
        // request with a toast.
        if (oldstr.isEmpty() || password.isEmpty()) {
            Util.toastOnUiThread(this, getResources().getString(R.string.enter_password_tips), true, Toast.LENGTH_LONG);
            return;
        }
        OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
        String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName())) + "/profile/update_password";
        // DigestUtils.md5 hashes the UTF-8 bytes of the string into 16 bytes, and encodeHex turns
        // them into 32 lowercase hex characters, so the server receives digests rather than the
        // typed text.
        String md5 = new String(Hex.encodeHex(DigestUtils.md5(password)));
        String md5old = new String(Hex.encodeHex(DigestUtils.md5(oldstr)));
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("Password", md5);
        builder.add("OldPassword", md5old);
        // This code reads only one new-password field, so Password2 always carries the same digest
        // as Password.
        builder.add("Password2", md5);
        FormBody formBody = builder.build();
        Request.Builder rBuilder = new Request.Builder().url(url).post(formBody);
        SharedPreferences pref = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        Set<String> cookies = pref.getStringSet("cookie", null);
        if (cookies != null && !cookies.isEmpty()) {
            for (String cookie : cookies) {
                rBuilder.addHeader("Cookie", cookie);
            }
        }
        Request request = rBuilder.build();
        KProgressHUD.showOnUniThread(this);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KProgressHUD.dismissStatic();
                String error = getResources().getString(R.string.edit_password_error);
                error += ":";
                error += e.getLocalizedMessage();
                Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic();
                int code = response.code();
                if (code == 200 && response.body() != null) {
                    String body = response.body().string();
                    try {
                        JSONObject json = new JSONObject(body);
                        String rcode = json.optString("Code");
                        if ("200".equalsIgnoreCase(rcode)) {
                            String str = getResources().getString(R.string.update_password_ok);
                            Util.toastOnUiThread(UserActivity.this, str, true, Toast.LENGTH_LONG);
                            // Dismissal happens only on success, so after a server rejection the
                            // typed values stay in the dialog for correction.
                            dialog.dismiss();
                        } else {
                            String error = getResources().getString(R.string.error);
                            error += ":";
                            error += json.optString("Msg");
                            Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        String error = getResources().getString(R.string.error);
                        error += ":";
                        error += e.getLocalizedMessage();
                        Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                    }
                } else {
                    response.close();
                    String error = getResources().getString(R.string.server_error);
                    error += ":";
                    error += code;
                    Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                }
            }
        });
    }


    /**
     * Signs out with a plain GET to /user/sign_out. The HUD is shown before the request is even
     * built. The stored cookie is removed and the screen closed only after the server answers with
     * Code "200".
     */
    void quit() {
        KProgressHUD.showOnUniThread(this);

        OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
        String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName())) + "/user/sign_out";
        // No method is set on the builder, so OkHttp sends a GET with no body.
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KProgressHUD.dismissStatic();
                String error = getResources().getString(R.string.sign_out_error);
                error += ":";
                error += e.getLocalizedMessage();
                Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic();
                int code = response.code();
                if (code == 200 && response.body() != null) {
                    String body = response.body().string();
                    try {
                        JSONObject json = new JSONObject(body);
                        String rcode = json.optString("Code");
                        if ("200".equalsIgnoreCase(rcode)) {
                            // Clearing the cookie only after confirmation means a failed sign-out
                            // leaves the stored session and this screen in place.
                            SharedPreferences.Editor editor = getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit();
                            editor.remove("cookie");
                            editor.apply();
                            finish();
                        } else {
                            String error = getResources().getString(R.string.error);
                            error += ":";
                            error += json.optString("Msg");
                            Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        String error = getResources().getString(R.string.error);
                        error += ":";
                        error += e.getLocalizedMessage();
                        Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                    }
                } else {
                    response.close();
                    String error = getResources().getString(R.string.server_error);
                    error += ":";
                    error += code;
                    Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                }
            }
        });
    }


    /**
     * Adds the items from menu_setting, including the back item handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The back item closes this screen; any other item id is handed to the base class.
            case R.id.back:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Static entry point that any activity can call to open the account screen. It requires both a
     * stored "User" string and a "cookie" key; otherwise it goes straight to LoginActivity. The
     * HUD is tied to the calling activity, not to this one.
     */
    public static void getUserFromServer(final Activity context) {
        SharedPreferences pref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String str = pref.getString("User", null);
        // Both values must be present. For example, after a sign-out or account deletion has
        // removed "cookie", a stored User alone still leads to the login screen.
        if (str != null && pref.contains("cookie")) {
            KProgressHUD.showOnUniThread(context);

            OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
            // The URL carries the query parameter json=1, and the callback parses the reply as a
            // JSON object with Code, Email, Nickname and Msg fields.
            String url = context.getString(context.getResources().getIdentifier("SERVER_URL", "string", context.getPackageName())) + "/user/profile?json=1";
            Request.Builder builder = new Request.Builder().url(url);
            Set<String> cookies = pref.getStringSet("cookie", null);
            if (cookies != null && !cookies.isEmpty()) {
                for (String cookie : cookies) {
                    builder.addHeader("Cookie", cookie);
                }
            }
            Request request = builder.build();
            // The callbacks use the caller's activity for resources, toasts and starting
            // activities, because no UserActivity exists yet at this point.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    KProgressHUD.dismissStatic();
                    Log.e("jalbeza", "get user profile error", e);
                    String error = context.getResources().getString(R.string.get_profile_error);
                    error += ":";
                    error += e.getLocalizedMessage();
                    Util.toastOnUiThread(context, error, true, Toast.LENGTH_LONG);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    KProgressHUD.dismissStatic();
                    int code = response.code();
                    if (code == 200 && response.body() != null) {
                        String body = response.body().string();
                        try {
                            JSONObject json = new JSONObject(body);
                            String rcode = json.optString("Code");
                            if ("200".equalsIgnoreCase(rcode)) {
                                Intent intent = new Intent(context, UserActivity.class);
                                intent.putExtra("email", json.optString("Email"));
                                intent.putExtra("nickname", json.optString("Nickname"));
                                // The profile values become the email and nickname extras that
                                // onCreate puts into the two text views.
                                context.startActivity(intent);
                            } else {
                                // An application-level failure is treated as not signed in: after
                                // the Msg toast, the login screen is opened.
                                String error = context.getResources().getString(R.string.error);
                                error += ":";
                                error += json.optString("Msg");
                                Util.toastOnUiThread(context, error, true, Toast.LENGTH_LONG);
                                Intent intent = new Intent(context, LoginActivity.class);
                                context.startActivity(intent);
                            }
                        } catch (Exception e) {
                            // The raw body is logged so that an unparseable reply can be
                            // inspected; unlike the Code failure branch, this path does not open
                            // the login screen.
                            Log.e("jalbeza", body, e);
                            String error = context.getResources().getString(R.string.error);
                            error += ":";
                            error += e.getLocalizedMessage();
                            Util.toastOnUiThread(context, error, true, Toast.LENGTH_LONG);
                        }
                    } else {
                        response.close();
                        String error = context.getResources().getString(R.string.server_error);
                        error += ":";
                        error += code;
                        Util.toastOnUiThread(context, error, true, Toast.LENGTH_LONG);
                    }
                }
            });
        } else {
            // Reached when no User string is stored or the cookie key is absent; no request is
            // made and the HUD is never shown.
            Intent i = new Intent(context, LoginActivity.class);
            context.startActivity(i);
        }
    }

}
