/*
 * Static helpers used across the app: reflection calls, reading assets into memory, copying
 * streams, running JavaScript in a WebView, and showing toasts from any thread. toastOnUiThread
 * keeps the last toast in a static field so that a later call can cancel it. That field is only
 * read and written inside runOnUiThread.
 */
package com.jalbeza.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class Util {
    private static Toast lastToast;

    /**
     * Calls an optional static hook by name. Returns null when the class has no such method or
     * the call fails.
     */
    public static Object invokeStaticMethod(String methodName, Class<?> cls, Class<?>[] paramTypes, Object[] params) {
        try {
            // A null target makes this a static call. A void method, or one that returns null,
            // also gives null, so callers cannot tell those results from a missing method.
            return cls.getMethod(methodName, paramTypes).invoke(null, params);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (Exception e) {
            Log.e("jalbeza", "invoke " + methodName, e);
            return null;
        }
    }

    /**
     * getDeclaredMethod finds only methods declared in the target's own runtime class, not
     * inherited ones. setAccessible lets private methods be called. Unlike invokeStaticMethod, any
     * failure is thrown to the caller.
     */
    public static Object invokeDeclaredMethod(Object target, String methodName, Class<?>[] paramTypes, Object[] params) throws Exception {
        Method method = target.getClass().getDeclaredMethod(methodName, paramTypes);
        method.setAccessible(true);
        return method.invoke(target, params);
    }

    public static byte[] readFileFromAssets(Context context, String fileName) {
        // try-with-resources closes the asset stream. A missing or unreadable asset gives an empty
        // array, not null.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            Log.e("jalbeza", "read asset " + fileName, e);
            return new byte[0];
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, and the loop also stops on a read of 0 bytes.
        // Neither stream is closed here.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    /** Runs the script on the WebView's thread, since callers may be on the page's bridge thread. */
    public static void executeJavascript(WebView webView, String javaScript) {
        // The null callback discards the script's result.
        webView.post(() -> webView.evaluateJavascript(javaScript, null));
    }

    public static View getActivityRootView(Activity activity) {
        // android.R.id.content is the frame that holds the view the activity set as its content.
        return activity.findViewById(android.R.id.content);
    }

    /** Shows a toast from any thread; with replace, a toast still on screen is cancelled first. */
    public static void toastOnUiThread(Activity activity, String message, boolean replace, int duration) {
        activity.runOnUiThread(() -> {
            // Without replace, toasts queue up; lastToast then points at the newest one either
            // way.
            if (replace && lastToast != null) lastToast.cancel();
            lastToast = Toast.makeText(activity, message, duration);
            lastToast.show();
        });
    }

    public static void toastOnUiThread(Activity activity, int messageId, boolean replace, int duration) {
        toastOnUiThread(activity, activity.getString(messageId), replace, duration);
    }
}
