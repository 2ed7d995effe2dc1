package com.zennetro.moodthememanager;

import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.Utils.analytics.Analytics;
import com.zennetro.moodthememanager.Utils.analytics.AnalyticsEvent;
import com.zennetro.moodthememanager.Utils.billing.LicenseChecker;
import com.zennetro.moodthememanager.network.HttpClientHolder;
import com.zennetro.moodthememanager.network.PurchaseReporter;

class PopupPurchaseFinishedListener implements LicenseChecker.OnPurchaseFinishedListener {

    final PopupActivity t;
    PopupPurchaseFinishedListener(PopupActivity activity)
    {
        t = activity;
    }

    @Override
    public void onPurchaseFinished(LicenseChecker.Result result, LicenseChecker.Purchase purchase) {
        if (result.isSuccess()) {
            // The purchase is reported to the purchase server, then the theme can be applied.
            t.currentTheme.purchased = true;
            PurchaseReporter.reportPurchase(HttpClientHolder.getInstance(), AppUtils.getGoogleAccountEmail(t), t.storeId, null);
            new AnalyticsEvent(AppUtils.purchasedLabel)
                    .putParam("id", t.storeId).send();
            Analytics.logEventWithValue(AppUtils.purchasedLabel, "id", t.storeId);
            t.markApplyReady();
        } else {
            new AnalyticsEvent(AppUtils.purchaseFailedLabel)
                    .putParam("id", t.storeId).send();
            Analytics.logEventWithValue(AppUtils.purchaseFailedLabel, "id", t.storeId);
            t.showPurchaseError();
        }
    }
}
