/*
 * Builds the audio settings row and binds each control to a key in the BIBLE preferences. Each
 * control is first set from its stored value, then gets a listener that writes changes back. A new
 * speed is applied at once to a playing AudioPlayer, and the text-to-speech box makes the main
 * screen reload the verses. The context must be a MainActivity for that reload.
 */
package com.jalbeza.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.bible.MainActivity;
import com.jalbeza.bible.R;

import java.util.Arrays;

/**
 * The audio settings under the audio panels: speed ("audio_speed_key"), repeat ("audio_repeat")
 * and the audio type ("audio_type", a change rebuilds the chapter with its new panel).
 */
public class AudioSettingView extends LinearLayout {
    /** The largest verse id of the chapter on screen. */
    public int maxVerseId;

    /** parent is the panel layout that the view is added to. */
    public AudioSettingView(Context context, ViewGroup parent, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.audio_setting_view, this, true);
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

        Spinner speed = findViewById(R.id.sp_audio_speed);
        String[] speeds = getResources().getStringArray(R.array.audio_speed);
        // indexOf gives -1 when the stored label is not in the array, and Math.max turns that into
        // the first entry. With nothing stored, the default "1X" selects its own position.
        speed.setSelection(Math.max(0, Arrays.asList(speeds).indexOf(preferences.getString("audio_speed_key", "1X"))));
        speed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The label itself is stored, not its position; e.g. position 3 stores "1.5X". The
                // Spinner also reports its initial selection, which just writes the stored label
                // back.
                preferences.edit().putString("audio_speed_key", speeds[position]).apply();
                AudioPlayer audioPlayer = AudioPlayer.getInstance();
                // A paused or idle player is left alone here.
                if (audioPlayer.isPlaying())
                    audioPlayer.setAudioSpeed(context, audioPlayer.mediaPlayer);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        CheckBox repeat = findViewById(R.id.cb_audio_repeat);
        // Repeat is off until the user turns it on.
        repeat.setChecked(preferences.getBoolean("audio_repeat", false));
        repeat.setOnCheckedChangeListener((button, checked) -> preferences.edit().putBoolean("audio_repeat", checked).apply());

        CheckBox tts = findViewById(R.id.cb_audio_tts);
        // With no stored type, recorded audio is assumed, so the box starts unchecked.
        tts.setChecked(preferences.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL) == BibleConfig.AUDIO_TYPE_TTS);
        tts.setOnCheckedChangeListener((button, checked) -> {
            // The type is saved before reloadVerse, so the rebuilt chapter shows the panel for the
            // new type.
            preferences.edit().putInt("audio_type", checked ? BibleConfig.AUDIO_TYPE_TTS : BibleConfig.AUDIO_TYPE_REAL).apply();
            ((MainActivity) context).verseManager.reloadVerse(context);
        });
    }
}
