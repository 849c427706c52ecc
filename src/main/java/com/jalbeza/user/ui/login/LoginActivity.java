/*
 * Signs a user in through the app server's /user/sign_in endpoint. The button passes the trimmed
 * e-mail and password to signIn. signIn rejects empty fields, posts the e-mail with the MD5 hex
 * digest of the password, and shows a progress indicator until OkHttp calls back on its own
 * thread. A JSON reply whose Code is "200" stores the user and the session cookies and finishes
 * with result 200. Any other outcome keeps the screen open and shows the reason in a toast.
 */
package com.jalbeza.user.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.util.HashSet;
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
 * Signs in with e-mail and password. On success the user and the session cookies are saved in
 * the BIBLE preferences and the screen finishes with result code 200.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is in place while BaseActivity's onCreate runs.
        isMaterial = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Both fields are read when the button is tapped, not when the screen is built.
        findViewById(R.id.btn_sign_in).setOnClickListener(v -> signIn(
                ((EditText) findViewById(R.id.et_email)).getText().toString().trim(),
                ((EditText) findViewById(R.id.et_password)).getText().toString().trim()));
    }

    void signIn(String email, String password) {
        // The check runs after trimming, so input made only of spaces also counts as empty.
        if (email.isEmpty() || password.isEmpty()) {
            Util.toastOnUiThread(this, R.string.enter_email_password_tips, true, Toast.LENGTH_LONG);
            return;
        }
        String url = getString(R.string.SERVER_URL) + "/user/sign_in";
        // The password goes out as the 32-character lowercase hex of its MD5 digest, not as typed.
        FormBody formBody = new FormBody.Builder()
                .add("Email", email)
                .add("Password", new String(Hex.encodeHex(DigestUtils.md5(password))))
                .build();
        KProgressHUD.showOnUniThread(this);
        // Both callbacks run on an OkHttp worker thread, which is why every toast goes through
        // toastOnUiThread.
        new OkHttpClient().newCall(new Request.Builder().url(url).post(formBody).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The progress indicator is dismissed first on both the failure and the response
                // path.
                KProgressHUD.dismissStatic();
                Util.toastOnUiThread(LoginActivity.this, getString(R.string.sign_in_error) + ":" + e.getLocalizedMessage(), true, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic();
                int code = response.code();
                // A non-200 HTTP status or a missing body ends here; closing the response releases
                // its connection.
                if (code != 200 || response.body() == null) {
                    response.close();
                    Util.toastOnUiThread(LoginActivity.this, getString(R.string.server_error) + ":" + code, true, Toast.LENGTH_LONG);
                    return;
                }
                try {
                    // Reading the body or parsing it as JSON may throw; the catch below shows the
                    // error instead.
                    JSONObject json = new JSONObject(response.body().string());
                    // The server's own status is in the JSON "Code" field. optString turns a
                    // number into text, so both "200" and 200 match.
                    if ("200".equalsIgnoreCase(json.optString("Code"))) {
                        Set<String> cookies = new HashSet<>();
                        // Each Set-Cookie header is cut at its first ';' to keep only name=value,
                        // e.g. "sid=abc; Path=/" becomes "sid=abc". The set drops duplicates.
                        for (String cookie : response.headers("Set-Cookie")) cookies.add(cookie.split(";")[0]);
                        getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit()
                                .putString("User", email)
                                .putStringSet("cookie", cookies)
                                .apply();
                        // Result code 200 tells the caller that sign-in succeeded.
                        setResult(200);
                        finish();
                    } else {
                        // The server's Msg field explains the refusal; a missing Msg gives an
                        // empty text.
                        Util.toastOnUiThread(LoginActivity.this, getString(R.string.error) + ":" + json.optString("Msg"), true, Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    Util.toastOnUiThread(LoginActivity.this, getString(R.string.error) + ":" + e.getLocalizedMessage(), true, Toast.LENGTH_LONG);
                }
            }
        });
    }
}
