package com.jalbeza.bible;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        MainActivity activity = AppTestSupport.start();
        System.out.println(AppTestSupport.title(activity));
        String page = AppTestSupport.page(activity);
        Matcher row = Pattern.compile("<(h4|p [^>]*bc=[^>]*)>(.*?)</(h4|p)>").matcher(page);
        while (row.find())
            System.out.println(row.group(2).replaceAll("<[^>]+>", "").replace("&nbsp;", " "));
    }
}
