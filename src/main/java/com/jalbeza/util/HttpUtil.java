/*
 * Posts an error report to the server's /report endpoint in the background, through a new OkHttp
 * client. The form carries the message and the throwable's stack trace. A failure is only logged
 * and a reply is closed unread, so the caller never learns the outcome.
 */
package com.jalbeza.util;

import android.app.Activity;
import android.util.Log;

import com.jalbeza.bible.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtil {
    /**
     * Sends the message and the stack trace to the server's /report in the background.
     */
    public static void reportException(Activity activity, String message, Throwable e) {
        FormBody formBody = new FormBody.Builder()
                .add("Message", message)
                .add("Trace", Log.getStackTraceString(e))
                .build();
        Request request = new Request.Builder().url(activity.getString(R.string.SERVER_URL) + "/report").post(formBody).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException err) {
                // The report is not retried.
                Log.e("jalbeza", "report exception", err);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases its connection; the reply's content is ignored.
                response.close();
            }
        });
    }
}
