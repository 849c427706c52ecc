/*
 * Robolectric tests of text-to-speech reading through SpeakPlayService and of the preferences in
 * AudioSettingView. setUp clears the service's static engine and speaking flag, and stores the
 * speech audio type before the activity starts. Intents the app starts are handed by hand to one
 * service instance, and the shadow engine is stepped one main-looper task at a time. The tests can
 * then read the exact utterances across chapter and book boundaries, with repeat, and at the last
 * verse.
 */
package com.jalbeza.audio;

import static com.jalbeza.bible.AppTestSupport.lastScript;
import static com.jalbeza.bible.AppTestSupport.preferences;
import static com.jalbeza.bible.AppTestSupport.start;
import static com.jalbeza.bible.AppTestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbeza.bible.MainActivity;
import com.jalbeza.bible.R;
import com.jalbeza.bible.VerseManager;
import com.jalbeza.setting.BibleConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

/** Text-to-speech reading and the audio settings. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    MainActivity activity;
    SpeakPlayService service;

    @Before
    public void setUp() {
        SpeakPlayService.tts = null; // a new process
        SpeakPlayService.isSpeaking = false;
        // Stored before start, so the first panel is built for speech.
        preferences().edit().putInt("audio_type", BibleConfig.AUDIO_TYPE_TTS).commit();
        activity = start();
    }

    AudioView panel() {
        return activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_TPT");
    }

    String playWord() {
        ShadowLooper.idleMainLooper();
        return ((TextView) panel().findViewById(R.id.audioPlay)).getText().toString();
    }

    /** Hands the intent that the app started to the service (not through its controller, which idles the looper). */
    void deliver() {
        // One service instance per test is created on first use and then reused.
        if (service == null) service = Robolectric.buildService(SpeakPlayService.class).create().get();
        // getNextStartedService takes the oldest started intent not yet read, so each deliver
        // consumes one intent.
        service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 1);
    }

    /** A tap on a verse of the chapter, then its Play. */
    void speakFrom(int bookId, int chapterId, int row) {
        // Books are addressed by book number, e.g. 19 for Psalms.
        VerseManager.selectChapter(activity, bookId, chapterId);
        activity.verseManager.selectRow(row, "");
        // The same row index serves for the selection and for Play.
        activity.verseManager.clickPlay(String.valueOf(row));
        deliver();
    }

    /** The panel's stop, before the main looper may run freely again. */
    void stop() {
        // Stop also starts a service intent; deliver hands it over so the service stops its
        // engine.
        panel().findViewById(R.id.audioStop).performClick();
        deliver();
    }

    /** Lets the engine finish utterances until the given number of verses has been spoken. */
    List<String> speakUntil(int count) {
        ShadowTextToSpeech engine = shadowOf(SpeakPlayService.tts);
        // At most 200 tasks run. The loop ends early once the count is reached or speaking has
        // stopped.
        for (int i = 0; i < 200 && engine.getSpokenTextList().size() < count && SpeakPlayService.isSpeaking; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        return engine.getSpokenTextList();
    }

    @Test
    public void panelPlayAndStopSpeakTheChapterVerseAfterVerse() {
        // The speech panel has no download button.
        assertEquals(View.GONE, panel().findViewById(R.id.audioDownload).getVisibility());
        panel().findViewById(R.id.audioPlay).performClick();
        assertEquals("Pause", playWord());
        deliver();
        List<String> spoken = speakUntil(2);
        stop();
        assertEquals("sample text of psalms 1 1, the opening verse of this sample bible.", spoken.get(0));
        assertEquals("A made-up line about a quiet garden where the sample reader rests.", spoken.get(1));
        // The second verse, row 1, was the last one spoken, so it stays marked.
        assertEquals("javascript:scrollToRow(1)", lastScript(activity));
        assertEquals("Play", playWord());
        assertFalse(SpeakPlayService.isSpeaking);
        assertTrue(shadowOf(SpeakPlayService.tts).isStopped());
    }

    @Test
    public void speechGoesIntoTheNextChapterRepeatsOrStopsAtTheEnd() {
        speakFrom(19, 2, 3);
        // The second utterance already belongs to Psalm 3 and starts with its heading, so row 3
        // was Psalm 2's last verse in this sample text.
        assertEquals("Psalms 3. Sample text of Psalms 3:1, written for this app.", speakUntil(2).get(1));
        stop();
        assertEquals("Ps 3", title(activity));

        // The spoken list grows across the whole test, so index 3 is the second utterance of this
        // run. TPT numbers skip from 20 to 22, so reading moves from book 20, chapter 31, to Song
        // of Songs 1.
        speakFrom(20, 31, 2);
        assertEquals("Song of Songs 1. Sample text of Song of Songs 1:1, written for this app.", speakUntil(4).get(3));
        stop();

        preferences().edit().putBoolean("audio_repeat", true).commit();
        speakFrom(19, 2, 3);
        // With repeat on, reading after Psalm 2's last verse returns to Psalm 2:1 instead of Psalm
        // 3.
        assertEquals("Sample text of Psalms 2:1, a first line for the second chapter.", speakUntil(6).get(5));
        stop();
        // The title stays on Psalm 2 because the chapter repeated.
        assertEquals("Ps 2", title(activity));

        preferences().edit().putBoolean("audio_repeat", false).commit();
        // Book 66, chapter 22 is the last chapter, so with repeat off the reading ends there, and
        // speakUntil returns before reaching 9.
        speakFrom(66, 22, 4);
        speakUntil(9);
        assertFalse(SpeakPlayService.isSpeaking);
    }

    @Test
    public void playOnAVerseSpeaksFromThatVerse() {
        activity.verseManager.selectRow(2, "");
        activity.verseManager.clickPlay("2");
        Intent speak = shadowOf(activity).getNextStartedService();
        assertEquals("speak", speak.getAction());
        // verseId is the row plus one: row 2 is verse 3.
        assertEquals(3, speak.getIntExtra("verseId", 0));
        assertEquals("this verse points elsewhere, see john 3 16 for the linked sample.", speak.getStringExtra("verse"));

        AudioLink.bibleMap.get("TPT").setAudioArray(null); // a bible without an audio source is spoken directly
        activity.verseManager.clickPlay("1");
        speak = shadowOf(activity).getNextStartedService();
        // Row 1 gives verse 2.
        assertEquals(2, speak.getIntExtra("verseId", 0));
        assertEquals("A made-up line about a quiet garden where the sample reader rests.", speak.getStringExtra("verse"));
    }

    @Test
    public void settingsSaveSpeedRepeatAndAudioType() {
        preferences().edit().putInt("audio_type", BibleConfig.AUDIO_TYPE_REAL).commit();
        // The activity is started again with recorded audio, so the download button shows and the
        // speech box begins unchecked.
        activity = start();
        assertEquals(View.VISIBLE, panel().findViewById(R.id.audioDownload).getVisibility());
        ((Spinner) activity.findViewById(R.id.sp_audio_speed)).setSelection(3);
        ((CheckBox) activity.findViewById(R.id.cb_audio_repeat)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.cb_audio_tts)).setChecked(true);
        // Idling runs the listeners, including the reload that the speech box triggers.
        ShadowLooper.idleMainLooper();
        // Position 3 in the speed array is the label "1.5X".
        assertEquals("1.5X", preferences().getString("audio_speed_key", null));
        assertTrue(preferences().getBoolean("audio_repeat", false));
        assertEquals(BibleConfig.AUDIO_TYPE_TTS, preferences().getInt("audio_type", 0));
        // panel() looks the view up again because the reload put the speech panel in place.
        assertEquals(View.GONE, panel().findViewById(R.id.audioDownload).getVisibility());
    }
}
