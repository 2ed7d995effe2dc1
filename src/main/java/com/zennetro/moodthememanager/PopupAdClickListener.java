/*
 * Handles taps on the popup's ad control in two stages. While the interstitial is loaded, a tap
 * logs the ad-watched event and shows the ad. Once PopupAdListener has set adWatchedFlag, a tap
 * logs the apply events and applies the theme temporarily.
 */
package com.zennetro.moodthememanager;

import android.view.View;

import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.Utils.analytics.Analytics;
import com.zennetro.moodthememanager.Utils.analytics.AnalyticsEvent;

class PopupAdClickListener implements View.OnClickListener {

    final PopupActivity activity;
    PopupAdClickListener(PopupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A loaded interstitial takes priority: the click logs the ad event and shows the ad, and
        // nothing is applied.
        if(activity.interstitialAd.isLoaded())
        {
            new AnalyticsEvent(AppUtils.adWatchedLabel)
                    .putParam("id", activity.storeId).send();
            // Each event goes both through AnalyticsEvent and through Analytics.
            Analytics.logEventWithValue(AppUtils.adWatchedLabel, "id", activity.storeId);
            activity.interstitialAd.show();
        }
        else if(activity.adWatchedFlag) {
            new AnalyticsEvent(AppUtils.applyLabel)
                    .putParam("id", activity.storeId).send();
            Analytics.logEventWithValue(AppUtils.applyLabel, "id", activity.storeId);
            if (activity.adWatchedFlag) {
                new AnalyticsEvent(AppUtils.temporaryApplyLabel)
                        .putParam("id", activity.storeId).send();
                Analytics.logEventWithValue(AppUtils.temporaryApplyLabel, "id", activity.storeId);
            }
            // adWatchedFlag is true in this branch, so applyTheme always receives temporary as
            // true here.
            activity.applyTheme(activity.adWatchedFlag);
        }
    }
}
