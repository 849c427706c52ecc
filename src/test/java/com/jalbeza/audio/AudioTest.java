/*
 * Robolectric tests of the recorded-audio panel for the TPT bible, run against a local BibleServer
 * on port 8089 that has only Psalm 1's audio. Each test starts from a new AudioPlayer singleton
 * and a shadow media player that reports 12 s for every source. The tests press the panel's
 * buttons and call the verse manager while the main looper advances in half-second steps. They
 * cover download success and failure, marking the verse being heard, verse repeat, moving on or
 * repeating at a chapter's end, and a new play after an error.
 */
package com.jalbeza.audio;

import static com.jalbeza.bible.AppTestSupport.lastScript;
import static com.jalbeza.bible.AppTestSupport.preferences;
import static com.jalbeza.bible.AppTestSupport.shows;
import static com.jalbeza.bible.AppTestSupport.start;
import static com.jalbeza.bible.AppTestSupport.title;
import static com.jalbeza.bible.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.jalbeza.bible.MainActivity;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.TaskRunner;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import server.BibleServer;

/** The real-audio panel: download, play with the verse being heard marked, verse repeat, next chapter. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    HttpServer server;
    MainActivity activity;
    /**
     * The panel is found by its tag "audio_view_TPT", which marks the view of the TPT bible.
     */
    AudioView panel;

    @Before
    public void setUp() throws Exception {
        File audioDir = Files.createTempDirectory("audio").toFile();
        // Only chapter 19_1 exists on the server, so a download of any other chapter fails. The
        // shadow player takes its length from the provider below, not from these bytes.
        Files.write(new File(audioDir, "19_1.mp3").toPath(), new byte[]{'I', 'D', '3', 1, 2, 3});
        // Starts the local test server with a sign-in account and the directory it serves audio
        // from.
        server = BibleServer.start(8089, "reader@example.com", "secret", "Reader", audioDir);
        // every chapter's audio lasts 12 s; the sample timings give verse v the span (v-1)*5 s to v*5 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        // a new process: the player of an earlier test is not reused
        Field player = AudioPlayer.class.getDeclaredField("globalPlayer");
        player.setAccessible(true);
        // Clearing the static globalPlayer makes the next getInstance build a new player.
        player.set(null, null);
        // calls in a state that a device refuses fail as they do there
        shadowOf(AudioPlayer.getInstance().mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The activity opens on Psalm 1, the chapter the server has audio for.
        activity = start();
        panel = activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_TPT");
    }

    @After
    public void stopServer() {
        // Pausing the shared player keeps it from running into the next test. stop(0) shuts the
        // server down at once.
        AudioPlayer.getInstance().pause();
        server.stop(0);
    }

    /** Lets the player run, in the steps of its progress timer. */
    static void listen(int ms) {
        // ms is rounded up to whole 500 ms steps: listen(4500) runs 9 steps, and listen(1300) runs
        // 3 steps, 1500 ms.
        for (int i = 0; i < ms; i += 500) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    String playWord() {
        // Idling first lets posted UI updates change the label before it is read.
        ShadowLooper.idleMainLooper();
        return ((TextView) panel.findViewById(R.id.audioPlay)).getText().toString();
    }

    @Test
    public void downloadSavesTheChapterFileOrShowsTheFailure() throws Exception {
        DownloadButton download = panel.findViewById(R.id.audioDownload);
        assertEquals("Download", download.getText().toString());
        download.performClick();
        File file = new File(activity.getFilesDir(), "audio/bible_19_1_TPT.mp3");
        // The download runs on TaskRunner's background thread, so the test polls. The file name
        // follows the pattern bible_<book>_<chapter>_<bible>.mp3.
        waitFor(file::exists);
        waitFor(() -> "Downloaded".equals(download.getText().toString()));

        // After the swipe to Psalm 2, which has no file on the server, the label goes back to
        // "Download".
        activity.verseManager.onSwipeRight();
        ShadowLooper.idleMainLooper();
        assertEquals("Download", download.getText().toString());
        download.performClick();
        // A failed download leaves no file to wait for, so the test waits until isDownloading
        // clears.
        waitFor(() -> !TaskRunner.getInstance().isDownloading.get());
        assertEquals("Download", download.getText().toString());
        assertTrue(shows(activity, activity.getString(R.string.download_error)));
    }

    @Test
    public void playMarksTheVerseBeingHeardAndShowsProgress() throws Exception {
        panel.findViewById(R.id.audioPlay).performClick();
        assertEquals("Pause", playWord());
        listen(4500);
        // At 4.5 s verse 1 (0 to 5 s) is being heard, and row 2 is tapped.
        activity.verseManager.selectRow(2, ""); // a tap on the third verse just before the second is heard
        listen(1500);
        // At 6 s the player is in verse 2 (5 to 10 s), so the marked row is 1, following the audio
        // rather than the tap.
        assertEquals("javascript:scrollToRow(1)", lastScript(activity));
        Thread.sleep(1000); // the notification is refreshed at most once a second of wall-clock time
        listen(500);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted after its once-a-second refresh.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        panel.findViewById(R.id.audioPlay).performClick();
        assertEquals("Play", playWord());
        // Pause keeps the player paused rather than reset; only Stop returns it to idle.
        assertTrue(AudioPlayer.getInstance().isPaused());
        panel.findViewById(R.id.audioStop).performClick();
        assertEquals(AudioPlayer.STATUS_IDLE, AudioPlayer.getInstance().playerStatus);
    }

    @Test
    public void repeatPlaysTheTappedVerseAgain() {
        panel.findViewById(R.id.audioPlay).performClick();
        listen(500);
        // At 0.5 s row 1, verse 2 with the span 5 to 10 s, is selected and set to repeat.
        activity.verseManager.selectRow(1, "");
        activity.verseManager.clickPlayRepeat("1");
        listen(6000); // past the verse's end at 10 s, and back to its start
        int position = AudioPlayer.getInstance().mediaPlayer.getCurrentPosition();
        // The accepted range is verse 2's span, 5000 to 9999 ms.
        assertTrue("position " + position, position >= 5000 && position < 10000);
        assertEquals("javascript:scrollToRow(1)", lastScript(activity));
    }

    @Test
    public void chapterEndGoesOnToTheNextChapterOrRepeats() {
        panel.findViewById(R.id.audioPlay).performClick();
        // 13 s is past the 12 s length, so the chapter's end is reached and playback moves on to
        // Psalm 2.
        listen(13000);
        assertEquals("Ps 2", title(activity));
        assertTrue(AudioPlayer.getInstance().audioUrl.endsWith("/audio/19_2.mp3"));

        // commit writes the change synchronously, before the next chapter end reads it.
        preferences().edit().putBoolean("audio_repeat", true).commit();
        listen(13000);
        // With repeat on, the end of Psalm 2 starts Psalm 2 again instead of moving on.
        assertEquals("Ps 2", title(activity));
        assertTrue(AudioPlayer.getInstance().audioUrl.endsWith("/audio/19_2.mp3"));
        assertTrue(AudioPlayer.getInstance().isPlaying());

        // speech chosen while the chapter plays: at its end the audio stops
        preferences().edit().putBoolean("audio_repeat", false).putInt("audio_type", BibleConfig.AUDIO_TYPE_TTS).commit();
        // At Psalm 2's end the speech type is in force, so the recorded audio stops and the
        // chapter stays the same.
        listen(13000);
        assertEquals("Ps 2", title(activity));
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    @Test
    public void aNewPlayStartsAfterAnErrorOrAStop() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(12000, 0);
        // The error (what 1, extra 0) fires 1 s into playback, and the panel must fall back to
        // "Play".
        failing.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        panel.findViewById(R.id.audioPlay).performClick();
        listen(2000);
        assertEquals("Play", playWord());
        // The normal provider is restored before the second play, so that play runs without the
        // error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        panel.findViewById(R.id.audioPlay).performClick();
        listen(500);
        assertTrue(AudioPlayer.getInstance().isPlaying());

        // a verse of another chapter stops the chapter that plays, then plays its own
        activity.verseManager.onSwipeRight();
        assertEquals("Ps 2", title(activity));
        activity.verseManager.clickPlay("0");
        listen(1000);
        // The player now points at Psalm 2's audio, not Psalm 1's.
        assertTrue(AudioPlayer.getInstance().audioUrl.endsWith("/audio/19_2.mp3"));
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals("Pause", playWord());
    }
}
