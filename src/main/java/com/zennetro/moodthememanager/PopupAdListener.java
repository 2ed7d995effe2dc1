/*
 * Receives the popup interstitial's callbacks; closing the ad counts as watching it and makes the
 * theme ready to apply through markApplyReady, which also hides any purchase error.
 */
package com.zennetro.moodthememanager;

import ads.AdListener;

class PopupAdListener implements AdListener {

    final PopupActivity activity;
    PopupAdListener(PopupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        activity.adLoaded = true;
    }

    @Override
    public void onAdClosed() {
        // A watched ad allows the temporary apply.
        activity.adShown = true;
        activity.adWatchedFlag = true;
        activity.markApplyReady();
    }
}
