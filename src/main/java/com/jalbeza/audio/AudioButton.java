package com.jalbeza.audio;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.jalbeza.bible.R;

/** A panel button that shows the word Play, or Pause while audio or speech runs. */
public class AudioButton extends AppCompatButton {
    public AudioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showPlay() {
        setText(R.string.play);
    }

    public void showPause() {
        setText(R.string.pause);
    }
}
