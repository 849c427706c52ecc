package com.jalbeza.bible;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbeza.util.ColorMap;

public class BaseActivity extends AppCompatActivity {
    /** Set before super.onCreate by screens that use the Material Components theme. */
    protected boolean isMaterial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(isMaterial ? R.style.AppTheme_Material : ColorMap.getInstance(this).getAppThemeResource());
        super.onCreate(savedInstanceState);
    }
}
