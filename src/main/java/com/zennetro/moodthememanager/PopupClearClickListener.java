/*
 * Clears the slideshow by giving setSlideshowPaths a new empty list on each click, so no earlier
 * list is reused.
 */
package com.zennetro.moodthememanager;

import android.view.View;

import java.util.ArrayList;

class PopupClearClickListener implements View.OnClickListener {

    final PopupActivity activity;
    PopupClearClickListener(PopupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setSlideshowPaths(new ArrayList<String>());
    }
}
