/*
 * A support Toolbar that gives each child added through its five addView overloads the typeface
 * FontLoader returns for its context. Every overload lets Toolbar add the child first and then
 * passes it to setTypeface. Only direct children that are text views or buttons are changed; other
 * views keep their typeface.
 */
package com.zennetro.moodthememanager.FontViews;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FontToolbar extends Toolbar {

    public FontToolbar(Context context) {
        super(context);
    }

    public FontToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        setTypeface(child);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        setTypeface(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        setTypeface(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        setTypeface(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        setTypeface(child);
    }

    private void setTypeface(View childView){
        // Only the added view itself is checked: text views inside an added layout are not
        // visited, so they keep their own typeface.
        if(childView instanceof TextView){
            ((TextView) childView).setTypeface(FontLoader.getTypeface(getContext()));
        }else if(childView instanceof Button){
            ((Button) childView).setTypeface(FontLoader.getTypeface(getContext()));
        }
    }
}
