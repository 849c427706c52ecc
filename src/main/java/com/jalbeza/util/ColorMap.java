/*
 * Hands out one lazily created ColorMap, whose theme resource is always the light app theme.
 */
package com.jalbeza.util;

import android.content.Context;

import com.jalbeza.bible.R;

/**
 * The app's colour theme.
 */
public class ColorMap {
    private static ColorMap instance;

    public static ColorMap getInstance(Context context) {
        if (instance == null) instance = new ColorMap();
        return instance;
    }

    public int getAppThemeResource() {
        return R.style.AppTheme_Light;
    }
}
