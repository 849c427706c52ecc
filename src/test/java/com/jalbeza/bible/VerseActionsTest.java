/*
 * Robolectric tests of the actions the page offers on a verse: bookmarks, notes, sharing and
 * tapping a row. The action methods take the verse's zero-based index as a string, so "1" is verse
 * 2, as the page and dialog assertions show. Changes made through these methods only show in the
 * page after reloadVerse rebuilds it. Notes need a signed-in user, kept in the "User" preference;
 * without one the note dialog waits for the login screen's result.
 */
package com.jalbeza.bible;

import static com.jalbeza.bible.AppTestSupport.lastScript;
import static com.jalbeza.bible.AppTestSupport.page;
import static com.jalbeza.bible.AppTestSupport.preferences;
import static com.jalbeza.bible.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.jalbeza.audio.AudioView;
import com.jalbeza.user.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VerseActionsTest {
    @Test
    public void bookmarkIsShownAfterRebuildAndRemoved() {
        MainActivity activity = start();
        // The image name's stem, bookmark_green, becomes the class of the verse's paragraph.
        activity.verseManager.clickBookmark("1", "true", "bookmark_green.png");
        activity.verseManager.reloadVerse(activity);
        assertTrue(page(activity).contains("<p class='bookmark_green sync' bc='TPT'><span>2</span>"));
        // "false" removes the bookmark that "true" set.
        activity.verseManager.clickBookmark("1", "false", "bookmark_green.png");
        activity.verseManager.reloadVerse(activity);
        assertFalse(page(activity).contains("bookmark_green sync"));
    }

    @Test
    public void noteOfASignedInUserIsSavedMarkedAndShown() {
        preferences().edit().putString("User", "reader@example.com").commit();
        MainActivity activity = start();
        activity.verseManager.clickEdit("1");
        // The note dialog is posted to the main looper, so it is idled before the latest dialog is
        // read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText note = dialog.findViewById(R.id.et_note);
        // A new note starts with the verse's reference, "Psalms 1:2" for index 1.
        assertEquals("Psalms 1:2", note.getText().toString());
        note.setText("My note");
        dialog.findViewById(R.id.note_save).performClick();
        // Saving marks the verse in the page through setNoteImage with the same index and closes
        // the dialog.
        assertEquals("javascript:setNoteImage(1)", lastScript(activity));
        assertFalse(dialog.isShowing());

        activity.verseManager.reloadVerse(activity);
        // After a rebuild the noted verse's paragraph carries class 'underline'.
        assertTrue(page(activity).contains("<p class='underline sync' bc='TPT'><span>2</span>"));
        activity.verseManager.clickEdit("1");
        ShadowLooper.idleMainLooper();
        // Reopening the same verse shows the saved text instead of the reference.
        assertEquals("My note", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_note)).getText().toString());
    }

    @Test
    public void noteWithoutUserSignsInFirst() {
        MainActivity activity = start();
        activity.verseManager.clickEdit("0");
        ShadowActivity shadow = shadowOf(activity);
        // With no user saved, editing a note first starts LoginActivity for a result.
        Intent login = shadow.getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Result code 200 from the login screen leads on to the note dialog for the verse first
        // asked for.
        shadow.receiveResult(login, 200, null);
        ShadowLooper.idleMainLooper();
        EditText note = ShadowDialog.getLatestDialog().findViewById(R.id.et_note);
        assertEquals("Psalms 1:1", note.getText().toString());
    }

    @Test
    public void shareSendsReferenceAndTextWithoutTags() {
        MainActivity activity = start();
        // Sharing goes through a chooser whose EXTRA_INTENT carries the send intent.
        activity.verseManager.clickShare("2");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is the reference, a space and a line break, then the verse with its tags
        // removed.
        assertEquals("Psalms 1:3 \nThis verse points elsewhere, see John 3:16 for the linked sample.",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappedVerseBecomesSpeechCursorAndPlayRange() {
        MainActivity activity = start();
        // Row 1 becomes selectedIndex 0, so rows passed to selectRow count from one.
        activity.verseManager.selectRow(1, "");
        assertEquals(0, VerseManager.selectedIndex);
        // The audio view is found by its tag, "audio_view_" followed by the bible code.
        AudioView audioView = activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_TPT");
        // Tapping a verse sets the audio view's play range to that verse, 5000 to 10000 here.
        assertEquals(5000, audioView.verseStartPlayTime);
        assertEquals(10000, audioView.verseEndPlayTime);
    }
}
