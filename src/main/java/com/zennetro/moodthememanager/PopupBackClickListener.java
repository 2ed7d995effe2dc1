package com.zennetro.moodthememanager;

import android.view.View;

class PopupBackClickListener implements View.OnClickListener {

    final PopupActivity t;
    PopupBackClickListener(PopupActivity activity)
    {
        t = activity;
    }

    @Override
    public void onClick(View v) {
        // An IllegalStateException from onBackPressed is swallowed, so this click cannot crash the
        // activity.
        try {
            t.onBackPressed();
        } catch (IllegalStateException e) {
        }
    }
}
