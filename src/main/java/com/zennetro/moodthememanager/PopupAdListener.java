package com.zennetro.moodthememanager;

import ads.AdListener;

class PopupAdListener implements AdListener {

    final PopupActivity t;
    PopupAdListener(PopupActivity activity)
    {
        t = activity;
    }

    @Override
    public void onAdLoaded() {
        t.pubLoaded = true;
    }

    @Override
    public void onAdClosed() {
        // A watched ad allows the temporary apply.
        t.adShown = true;
        t.adWatchedFlag = true;
        t.markApplyReady();
    }
}
