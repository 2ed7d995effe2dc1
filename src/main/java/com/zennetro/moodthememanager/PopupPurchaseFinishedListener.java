/*
 * Completes a purchase started from the popup. On success it marks the theme purchased, reports
 * the purchase, logs the event through both analytics paths and makes the theme ready to apply. On
 * failure it logs that instead and shows the retry state.
 */
package com.zennetro.moodthememanager;

import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.Utils.analytics.Analytics;
import com.zennetro.moodthememanager.Utils.analytics.AnalyticsEvent;
import com.zennetro.moodthememanager.Utils.billing.LicenseChecker;
import com.zennetro.moodthememanager.network.HttpClientHolder;
import com.zennetro.moodthememanager.network.PurchaseReporter;

class PopupPurchaseFinishedListener implements LicenseChecker.OnPurchaseFinishedListener {

    final PopupActivity activity;
    PopupPurchaseFinishedListener(PopupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onPurchaseFinished(LicenseChecker.Result result, LicenseChecker.Purchase purchase) {
        if (result.isSuccess()) {
            // The purchase is reported to the purchase server, then the theme can be applied.
            activity.currentTheme.purchased = true;
            PurchaseReporter.reportPurchase(HttpClientHolder.getInstance(), AppUtils.getGoogleAccountEmail(activity), activity.storeId, null);
            new AnalyticsEvent(AppUtils.purchasedLabel)
                    .putParam("id", activity.storeId).send();
            Analytics.logEventWithValue(AppUtils.purchasedLabel, "id", activity.storeId);
            activity.markApplyReady();
        } else {
            new AnalyticsEvent(AppUtils.purchaseFailedLabel)
                    .putParam("id", activity.storeId).send();
            Analytics.logEventWithValue(AppUtils.purchaseFailedLabel, "id", activity.storeId);
            // showPurchaseError shows the error text and relabels the button to retry.
            activity.showPurchaseError();
        }
    }
}
