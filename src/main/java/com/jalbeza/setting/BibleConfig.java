package com.jalbeza.setting;

public class BibleConfig {
    /** Books are identified by their book numbers (TPT: 19, 20, 22, 40-66), not by their positions. */
    public static boolean useBookNumber = true;
    /** Values of the "audio_type" preference: the chapter's recorded audio, or text-to-speech. */
    public static final int AUDIO_TYPE_REAL = 0;
    public static final int AUDIO_TYPE_TTS = 1;
}
