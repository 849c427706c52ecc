package com.jalbeza.bible;

import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app in its host here, Robolectric: MainActivity with the shipped data, then prints
 * what the screen shows, the toolbar's title and the page's verses. Not a test; the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println(((Toolbar) activity.findViewById(R.id.toolBar)).getTitle());
        WebView webView = activity.findViewById(R.id.verse_web_view);
        String page = Shadows.shadowOf(webView).getLastLoadDataWithBaseURL().data;
        Matcher row = Pattern.compile("<(h4|p [^>]*bc=[^>]*)>(.*?)</(h4|p)>").matcher(page);
        while (row.find())
            System.out.println(row.group(2).replaceAll("<[^>]+>", "").replace("&nbsp;", " "));
    }
}
