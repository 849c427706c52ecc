/*
 * Builds one bible's audio panel and keeps its Play/Pause button in step with the shared
 * AudioPlayer. buildView must run first: it inflates the panel and, for a real panel, wires play,
 * stop and download. Playing writes the panel's bible, book and chapter into AudioPlayer.paramMap.
 * Every panel then compares its own chapter with that map, both on a tap and when an audio
 * broadcast arrives. When the chapter ends, the panel moves itself to the next chapter and plays
 * it, or repeats the same one, through onAudioCompletion.
 */
package com.jalbeza.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.bible.R;
import com.jalbeza.bible.VerseManager;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The audio panel of one bible. A real panel plays, pauses, stops and downloads the chapter's
 * audio through AudioPlayer; a TTS panel's play and stop are wired by VerseManager.
 */
public class AudioView extends LinearLayout implements AudioListener {
    /**
     * Set from outside the panel: filePath plus fileName name the downloaded chapter file, and
     * downloadUrl is streamed when that file is absent.
     */
    public String bibleCode, filePath, downloadUrl, fileName;
    public int bookId, chapterId;
    /** The play range of the tapped verse in ms, 0 for the whole chapter. */
    public int verseStartPlayTime, verseEndPlayTime;
    private int audioType;

    /**
     * Every panel gets the same broadcast, so only the panel whose bible is playing turns to
     * Pause. A pause, stop or error turns every panel back to Play.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            AudioButton audioPlay = findViewById(R.id.audioPlay);
            if ("onAudioStartPlay".equals(status) && bibleCode.equals(AudioPlayer.paramMap.get("bibleCode")))
                audioPlay.showPause();
            else if ("onAudioPause".equals(status) || "onAudioStop".equals(status) || "onAudioError".equals(status))
                audioPlay.showPlay();
        }
    };

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getAudioType() {
        return audioType;
    }

    public void buildView(int audioType) {
        this.audioType = audioType;
        LayoutInflater.from(getContext()).inflate(R.layout.audio_view, this, true);
        if (audioType == BibleConfig.AUDIO_TYPE_TTS) {
            findViewById(R.id.audioDownload).setVisibility(View.GONE);
            return;
        }
        AudioButton audioPlay = findViewById(R.id.audioPlay);
        audioPlay.setOnClickListener(v -> {
            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            // paramMap holds its values as Objects, so book and chapter are boxed before
            // comparing. For example, a map with bookId 3 and chapterId 2 matches only the panel
            // showing book 3, chapter 2 of the same bible.
            boolean thisAudio = bibleCode.equals(AudioPlayer.paramMap.get("bibleCode"))
                    && Integer.valueOf(bookId).equals(AudioPlayer.paramMap.get("bookId"))
                    && Integer.valueOf(chapterId).equals(AudioPlayer.paramMap.get("chapterId"));
            if (audioPlayer.isPlaying() && thisAudio) {
                audioPlayer.pause();
            } else if (audioPlayer.isPaused() && thisAudio) {
                audioPlayer.play(getContext());
                audioPlay.showPause();
            } else {
                // Nothing of this chapter is playing or paused here, so it starts afresh; any
                // other chapter's audio is replaced.
                startPlayAudio(AudioPlayer.REPEAT_MODE_DEFAULT);
            }
        });
        findViewById(R.id.audioStop).setOnClickListener(v -> AudioPlayer.getInstance().stop());
        findViewById(R.id.audioDownload).setOnClickListener(v -> download());
    }

    /**
     * Plays the chapter from verseStartPlayTime (repeatMode REPEAT_MODE_VERSE repeats the verse up
     * to verseEndPlayTime): the downloaded file when there is one, else the stream. A TTS panel
     * speaks from the verse under the speech cursor instead.
     */
    public void startPlayAudio(int repeatMode) {
        // Clearing isSpeaking first keeps the click below from being taken as a stop of the speech
        // already running.
        if (audioType == BibleConfig.AUDIO_TYPE_TTS) {
            // a play from a verse replaces the speech that runs, rather than stopping it
            SpeakPlayService.isSpeaking = false;
            findViewById(R.id.audioPlay).performClick();
            return;
        }
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        // paramMap is filled before playback so the receiver and the tap check see this panel's
        // chapter from the first broadcast.
        AudioPlayer.paramMap.put("bookId", bookId);
        AudioPlayer.paramMap.put("chapterId", chapterId);
        AudioPlayer.paramMap.put("bibleCode", bibleCode);
        audioPlayer.repeatMode = repeatMode;
        audioPlayer.startPlayTime = verseStartPlayTime;
        audioPlayer.endPlayTime = verseEndPlayTime;
        audioPlayer.audioListener = this;
        File file = new File(filePath, fileName);
        audioPlayer.playUrl(getContext(), file.exists() ? file.getPath() : downloadUrl);
    }

    /** At the chapter's end: the same chapter again with audio_repeat, else the next chapter. */
    @Override
    public void onAudioCompletion() {
        boolean repeat = getContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getBoolean("audio_repeat", false);
        if (!repeat) {
            Object[] next = VerseManager.getNextAudioUrl(getContext(), bookId, chapterId, bibleCode);
            // There is no next chapter (the bible's end), so playback ends here.
            if (next == null) return;
            VerseManager.selectChapter(getContext(), (Integer) next[0], (Integer) next[1]);
            bookId = (Integer) next[0];
            chapterId = (Integer) next[1];
            downloadUrl = (String) next[2];
            fileName = (String) next[3];
        }
        // A repeat or a new chapter always plays whole, not the verse range of an earlier tap.
        verseStartPlayTime = 0;
        verseEndPlayTime = 0;
        startPlayAudio(repeat ? AudioPlayer.REPEAT_MODE_CHAPTER : AudioPlayer.REPEAT_MODE_DEFAULT);
    }

    void download() {
        TaskRunner taskRunner = TaskRunner.getInstance();
        // Only one download runs at a time across all panels; a tap while one runs does nothing.
        if (!taskRunner.isDownloading.compareAndSet(false, true)) return;
        taskRunner.paramMap.put("bibleCode", bibleCode);
        DownloadButton downloadButton = findViewById(R.id.audioDownload);
        downloadButton.startSpin();
        // The URL and target are captured now, so a later change of downloadUrl or fileName does
        // not alter what this task fetches.
        String url = downloadUrl;
        File file = new File(filePath, fileName);
        taskRunner.executeAsync(() -> saveUrl(url, file), saved -> {
            taskRunner.isDownloading.set(false);
            if (new File(filePath, fileName).exists()) {
                downloadButton.setDownloadSuccess();
            } else {
                downloadButton.reset();
            }
            // A false result, such as a failed response or a failed rename, or a null result,
            // reports the error; the button state above goes only by whether the file exists.
            if (saved == null || !saved)
                Snackbar.make(this, R.string.download_error, Snackbar.LENGTH_SHORT).show();
        });
    }

    /**
     * The body is written to a ".part" file and renamed only when it is complete, so
     * startPlayAudio never finds a half-written file under the final name. A response that is not
     * successful returns false without writing anything.
     */
    static Boolean saveUrl(String url, File file) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) return false;
            File part = new File(file.getPath() + ".part");
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                Util.copyStream(in, out);
            }
            return part.renameTo(file);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The receiver is registered only while the panel is attached, matching the unregister in
        // onDetachedFromWindow.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.jalbeza.audio"));
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }
}
