/*
 * A Button that, in each of its three constructors, turns off all-caps and sets the typeface
 * FontLoader returns for its context.
 */
package com.zennetro.moodthememanager.FontViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FontButton extends Button {

    public FontButton(Context context) {
        super(context);
        applyFont();
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    public void applyFont(){
        // The label keeps the case of its text as given, and the font is set after super() so it
        // replaces any typeface from layout attributes or style.
        setAllCaps(false);
        setTypeface(FontLoader.getTypeface(getContext()));
    }
}
