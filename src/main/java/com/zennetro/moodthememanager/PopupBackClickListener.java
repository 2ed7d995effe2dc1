/*
 * Forwards a click to PopupActivity.onBackPressed and swallows any IllegalStateException it
 * throws, so that exception never leaves this handler.
 */
package com.zennetro.moodthememanager;

import android.view.View;

class PopupBackClickListener implements View.OnClickListener {

    final PopupActivity activity;
    PopupBackClickListener(PopupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.onBackPressed();
        } catch (IllegalStateException e) {
        }
    }
}
