package com.zennetro.moodthememanager;

import android.view.View;

import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.Utils.analytics.Analytics;
import com.zennetro.moodthememanager.Utils.analytics.AnalyticsEvent;

class PopupPurchaseClickListener implements View.OnClickListener {

    final PopupActivity t;
    PopupPurchaseClickListener(PopupActivity activity)
    {
        t = activity;
    }

    @Override
    public void onClick(View v) {
        // A loaded interstitial takes priority: the click logs the ad event and shows the ad, and
        // nothing is applied.
        if(t.interstitialAd.isLoaded())
        {
            new AnalyticsEvent(AppUtils.adWatchedLabel)
                    .putParam("id", t.storeId).send();
            // Each event goes both through AnalyticsEvent and through Analytics.
            Analytics.logEventWithValue(AppUtils.adWatchedLabel, "id", t.storeId);
            t.interstitialAd.show();
        }
        else if(t.adWatchedFlag) {
            new AnalyticsEvent(AppUtils.applyLabel)
                    .putParam("id", t.storeId).send();
            Analytics.logEventWithValue(AppUtils.applyLabel, "id", t.storeId);
            if (t.adWatchedFlag) {
                new AnalyticsEvent(AppUtils.temporaryApplyLabel)
                        .putParam("id", t.storeId).send();
                Analytics.logEventWithValue(AppUtils.temporaryApplyLabel, "id", t.storeId);
            }
            t.applyMusic(t.adWatchedFlag);
        }
    }
}
