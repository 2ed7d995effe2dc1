package com.zennetro.moodthememanager;

import android.view.View;

import java.util.ArrayList;

class PopupClearClickListener implements View.OnClickListener {

    final PopupActivity t;
    PopupClearClickListener(PopupActivity activity)
    {
        t = activity;
    }

    @Override
    public void onClick(View v) {
        // Clears the slideshow by passing an empty list, not null.
        t.setSlideshowPaths(new ArrayList<String>());
    }
}
