/*
 * Creates the app typeface from its asset file on first use and returns that same cached instance
 * on every later call.
 */
package com.zennetro.moodthememanager.FontViews;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the app's typeface from assets/fonts once and hands the cached instance to every
 * font view.
 */
public class FontLoader {

    private static final String FONT_PATH = "fonts/app.ttf";

    private static Typeface typeface;

    /**
     * synchronized stops two threads from both creating the typeface; if createFromAsset throws,
     * the field stays null and the next call tries again.
     */
    public static synchronized Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
        }
        return typeface;
    }
}
