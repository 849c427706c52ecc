package com.jalbeza.audio;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.jalbeza.bible.R;

/** The panel's download button: Download, Downloading… while it runs, Downloaded when the file is here. */
public class DownloadButton extends AppCompatButton {
    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reset() {
        setText(R.string.download);
        setEnabled(true);
    }

    public void startSpin() {
        setText(R.string.downloading);
        setEnabled(false);
    }

    public void setDownloadSuccess() {
        setText(R.string.downloaded);
        setEnabled(false);
    }
}
