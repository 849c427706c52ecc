package com.jalbeza.audio;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.jalbeza.bible.VerseManager;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.VerseInfo;

import java.util.Locale;

/**
 * Reads the chapter aloud with text-to-speech, verse after verse. Action "speak" speaks the extra
 * "verse" (bibleCode, bookId, chapterId and verseId name it); when it is done the next verse
 * follows, into the next chapter or, with audio_repeat, the same chapter again. Action "stop"
 * stops.
 */
public class SpeakPlayService extends Service {
    public static boolean isSpeaking;
    public static String bibleCode;
    static TextToSpeech tts;
    private static int bookId, chapterId, verseId;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Creates the shared TextToSpeech once, in the language of the bible of the TTS panel. */
    public static void initTTS(Activity activity) {
        if (tts != null) return;
        BookItem bookItem = AudioLink.bibleMap.get(bibleCode);
        String locale = bookItem == null ? null : bookItem.getLocale();
        tts = new TextToSpeech(activity.getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS && locale != null)
                tts.setLanguage(Locale.forLanguageTag(locale));
        });
    }

    /** The verse as it is spoken: without footnotes, bracketed notes and tags. */
    public static String convertVerseContent(String content) {
        return content.replaceAll("<f>.*?</f>", "")
                .replaceAll("\\[[^\\]]+\\]", " ")
                .replaceAll("<[^>]+>", "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "speak".equals(intent.getAction()) && tts != null) {
            bibleCode = intent.getStringExtra("bibleCode");
            bookId = intent.getIntExtra("bookId", 0);
            chapterId = intent.getIntExtra("chapterId", 0);
            verseId = intent.getIntExtra("verseId", 0);
            String utteranceId = intent.getStringExtra("utteranceId");
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String id) {
                }

                @Override
                public void onDone(String id) {
                    handler.post(() -> speakNext(utteranceId));
                }

                @Override
                public void onError(String id) {
                    isSpeaking = false;
                }
            });
            isSpeaking = true;
            tts.speak(intent.getStringExtra("verse"), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        } else if (intent != null && "stop".equals(intent.getAction())) {
            isSpeaking = false;
            if (tts != null) tts.stop();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /** Speaks the verse after the one just spoken and scrolls the page to it; stops at the bible's end. */
    void speakNext(String utteranceId) {
        if (!isSpeaking) return;
        VerseInfo next = VerseManager.getNextSpeakVerse(this, bibleCode, bookId, chapterId, verseId);
        if (next == null) {
            isSpeaking = false;
            stopSelf();
            return;
        }
        if (next.bookId != VerseManager.bookId || next.chapterId != VerseManager.chapterId) {
            VerseManager.needScrollBibleCode = next.bibleCode;
            VerseManager.needScrollVerseId = next.verseId;
            VerseManager.selectChapter(this, next.bookId, next.chapterId);
        } else {
            VerseManager.scrollToVerse(this, next.bibleCode, next.verseId);
        }
        bookId = next.bookId;
        chapterId = next.chapterId;
        verseId = next.verseId;
        tts.speak(convertVerseContent(next.content), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
