package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    @Test
    public void startShowsFirstChapter() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        assertEquals("Ps 1", String.valueOf(toolbar.getTitle()));
        WebView webView = activity.findViewById(R.id.verse_web_view);
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Sample text of Psalms 1:1, the opening verse of this sample bible."));
    }
}
