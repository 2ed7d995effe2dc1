/*
 * A TabLayout subclass whose two constructors each call the private applyFont hook once the
 * superclass constructor has finished.
 */
package com.zennetro.moodthememanager.FontViews;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

public class FontTabLayout extends TabLayout {

    public FontTabLayout(Context context) {
        super(context);
        applyFont();
    }

    public FontTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    private void applyFont(){

    }
}
