package com.jalbeza.audio;

public interface AudioListener {
    /** The chapter's audio has played to its end. */
    void onAudioCompletion();
}
