package com.jalbeza.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Starts the app as a user does and reads what its screens show. */
public class AppTestSupport {
    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
    }

    static ActivityController<MainActivity> started;

    /** Starts the app; the main screen of an earlier start is closed first, as a new process would have it. */
    public static MainActivity start() {
        if (started != null) started.pause().stop().destroy();
        started = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return started.get();
    }

    public static String title(Activity activity) {
        ShadowLooper.idleMainLooper();
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolBar)).getTitle());
    }

    public static String page(Activity activity) {
        ShadowLooper.idleMainLooper();
        WebView webView = activity.findViewById(R.id.verse_web_view);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    public static String lastScript(Activity activity) {
        ShadowLooper.idleMainLooper();
        WebView webView = activity.findViewById(R.id.verse_web_view);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Whether a view under the window (a Snackbar's text, say) shows the text. */
    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    public static boolean shows(View view, String text) {
        ShadowLooper.idleMainLooper();
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Runs the main looper until the condition holds (answers from a server come on other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
