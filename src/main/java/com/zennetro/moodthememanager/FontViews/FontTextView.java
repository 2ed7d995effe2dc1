/*
 * A TextView that, at the end of each of its three constructors, sets the typeface FontLoader
 * returns for its context.
 */
package com.zennetro.moodthememanager.FontViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
        applyFont();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    public void applyFont(){
        // Runs after the superclass constructor, so this typeface replaces any set through layout
        // attributes or a style.
        setTypeface(FontLoader.getTypeface(getContext()));
    }
}
