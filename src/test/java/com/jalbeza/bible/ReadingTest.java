/*
 * Robolectric tests that start the main screen through AppTestSupport.start and check what a
 * reader sees: the toolbar title, the HTML loaded into the verse WebView, the drawer's book list
 * and messages shown in the window. The tests expect the shipped sample bible TPT, which opens at
 * Psalms 1. A test that needs a second or third bible writes it into the "BIBLE" preferences
 * before start, so the main screen reads it while it builds the page.
 */
package com.jalbeza.bible;

import static com.jalbeza.bible.AppTestSupport.lastScript;
import static com.jalbeza.bible.AppTestSupport.page;
import static com.jalbeza.bible.AppTestSupport.preferences;
import static com.jalbeza.bible.AppTestSupport.shows;
import static com.jalbeza.bible.AppTestSupport.start;
import static com.jalbeza.bible.AppTestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalbeza.audio.AudioApiHelper;
import com.jalbeza.bible.databinding.FragmentBibleSettingBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    @Test
    public void startShowsTheFirstChapterWithHeadingFootnoteAndTimings() {
        MainActivity activity = start();
        assertEquals("Ps 1", title(activity));
        String page = page(activity);
        // The heading comes just before verse 1's paragraph, which carries class 'sync', the bible
        // code in bc and a non-breaking space after the verse number.
        assertTrue(page, page.contains("<h4>A sample heading</h4><p class='sync' bc='TPT'><span>1</span>&nbsp;"
                + "Sample text of Psalms 1:1, the opening verse of this sample bible.</p>"));
        // The chapter's footnote comment is rendered as its own paragraph whose m attribute is
        // 'TPT_1'.
        assertTrue(page, page.contains("<p m='TPT_1'>A sample footnote comment.</p>"));
        // The literal "#content#" must not remain anywhere in the loaded page.
        assertFalse(page, page.contains("#content#"));
    }

    @Test
    public void secondBibleIsInterleaved() {
        // commit rather than apply, so the value is written before start reads it.
        preferences().edit().putString("second_bible_code", "TPT").commit();
        String page = page(start());
        // Here the second bible is TPT as well; its rows are told apart by the extra class
        // 'second'.
        int second1 = page.indexOf("<p class='sync second' bc='TPT'><span>1</span>");
        // The second bible's verse 1 lies between the first bible's verses 1 and 2, so the two
        // bibles alternate verse by verse.
        assertTrue(page, page.indexOf("<p class='sync' bc='TPT'><span>1</span>") < second1
                && second1 < page.indexOf("<p class='sync' bc='TPT'><span>2</span>"));
        // verseList holds the verses of both bibles, 12 in all for this chapter.
        assertEquals(12, VerseManager.verseList.size());
    }

    @Test
    public void thirdBibleWithoutDatabaseIsLeftOut() {
        preferences().edit().putString("second_bible_code", "TPT").putString("third_bible_code", "XYZ").commit();
        String page = page(start());
        assertTrue(page, page.contains("<p class='sync second' bc='TPT'><span>1</span>"));
        // XYZ has no catalogue or database, so after start its preference has been removed while
        // the second bible still shows.
        assertNull(preferences().getString("third_bible_code", null));
    }

    @Test
    public void chapterWithoutDatabaseShowsTheError() {
        preferences().edit().putString("second_bible_code", "XYZ").commit();
        MainActivity activity = start();
        // With only an unusable bible as the second one, the select_bible_tips message is shown.
        assertTrue(shows(activity, activity.getString(R.string.select_bible_tips)));
    }

    @Test
    public void drawerListsTestamentsAndOpensABook() {
        MainActivity activity = start();
        ExpandableListView menu = activity.findViewById(R.id.menu_list);
        // Two groups; the first holds books 19, 20 and 22, the second books 40 to 66, that is 66 -
        // 40 + 1 = 27.
        assertEquals(2, menu.getExpandableListAdapter().getGroupCount());
        assertEquals(3, menu.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(27, menu.getExpandableListAdapter().getChildrenCount(1));
        menu.expandGroup(1);
        // With group 0 collapsed, flat position 0 is group 0, 1 is group 1 and 2 is group 1's
        // first child, Matthew.
        menu.performItemClick(null, 2, 0);
        assertEquals("Matt 1", title(activity));
    }

    @Test
    public void swipesCrossBookEndsAndStopAtTheBibleEnds() {
        MainActivity activity = start();
        activity.verseManager.onSwipeLeft();
        assertTrue(shows(activity, activity.getString(R.string.no_previous_chapter)));
        // Book 22 chapter 8 is Song 8, the last chapter before the gap up to book 40.
        VerseManager.selectChapter(activity, 22, 8);
        activity.verseManager.onSwipeRight();
        assertEquals("Matt 1", title(activity));
        activity.verseManager.onSwipeLeft();
        assertEquals("Song 8", title(activity));
        VerseManager.selectChapter(activity, 66, 22);
        activity.verseManager.onSwipeRight();
        assertEquals("Rev 22", title(activity));
        // At the bible's last chapter a right swipe keeps the title and shows no_next_chapter.
        assertTrue(shows(activity, activity.getString(R.string.no_next_chapter)));
    }

    @Test
    public void crossReferenceScrollsToTheVerseAndGoBackReturns() {
        MainActivity activity = start();
        // "B:43 3:16" names book number 43, chapter 3, verse 16.
        activity.verseManager.clickReference("B:43 3:16", "TPT");
        assertEquals("John 3", title(activity));
        WebView webView = activity.findViewById(R.id.verse_web_view);
        // Robolectric's WebView does not finish loads by itself, so the test fires onPageFinished
        // to let the pending scroll run.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/html/");
        // The row passed is 15 for verse 16, one less.
        assertEquals("javascript:scrollToRow(15)", lastScript(activity));

        // Going back returns to the chapter shown before the reference was followed.
        activity.verseManager.clickChapterBack("0");
        assertEquals("Ps 1", title(activity));
    }

    @Test
    public void libraryPartsWork() {
        MainActivity activity = start();
        // Inflating the binding and using the FAB helpers checks that these library pieces work
        // under Robolectric.
        FragmentBibleSettingBinding binding = FragmentBibleSettingBinding.inflate(LayoutInflater.from(activity));
        assertTrue(binding.getRoot().indexOfChild(binding.cbCrossReference) >= 0);
        FloatingActionButton fab = activity.findViewById(R.id.fab_audio_view);
        AudioApiHelper.setFabStateListAnimator(fab, null);
        assertNull(AudioApiHelper.getStateListAnimator(fab));
    }
}
