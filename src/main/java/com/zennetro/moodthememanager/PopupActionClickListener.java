package com.zennetro.moodthememanager;

import android.util.Log;
import android.view.View;

import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.Utils.analytics.Analytics;
import com.zennetro.moodthememanager.Utils.analytics.AnalyticsEvent;
import com.zennetro.moodthememanager.model.ThemeInfo;

class PopupActionClickListener implements View.OnClickListener {

    final PopupActivity t;
    PopupActionClickListener(PopupActivity activity)
    {
        t = activity;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored entirely while comingSoon is set.
        if (!t.comingSoon) {
            String button = t.applyButton.getText().toString();
            // The current button text picks the mode: the retry label restarts loading, any other
            // text purchases or applies.
            if (button.contentEquals(t.getResources().getText(R.string.retry))) {
                t.applyButton.setText(t.getResources().getText(R.string.loading));
                t.errorText.setVisibility(View.GONE);
                // Only a theme that is not owned, not premium, not unlocked for all and not
                // purchased needs billing; all others become apply-ready.
                if (!t.currentTheme.isOwned() && !t.currentTheme.isFree() &&
                        !ThemeInfo.allUnlocked && !t.currentTheme.purchased)
                {
                    // Billing is set up only if no ad has been shown; otherwise the purchase is
                    // rechecked when pub or billing is not ready.
                    if(!t.adShown) {
                        t.setupBilling();
                    }
                    else if (!t.pubLoaded || !t.billingReady) {
                        t.checkItemPurchase();
                    }
                } else {
                    t.markApplyReady();
                }
            } else {
                if (t.billingReady && !t.applyReady && t.buttonEnabled) {
                    try {
                        new AnalyticsEvent(AppUtils.purchaseLabel)
                                .putParam("id", t.storeId).send();
                        Analytics.logEventWithValue(AppUtils.purchaseLabel, "id", t.storeId);
                        // The purchase event is already logged; the flow starts only when the
                        // billing service is bound and idle, otherwise the click ends here.
                        if (t.billingClient.billingService != null && !t.billingClient.isAsyncInProgress()) {
                            t.billingClient.launchPurchaseFlow(t, t.storeId, 123, t.purchaseCallback, "mood_payload");
                        }
                    } catch (IllegalStateException e) {
                        Log.e("In APP bill", "Async failed");
                        // Restart the activity when the purchase flow cannot start
                        t.recreate();
                    }
                } else if (t.applyReady && t.buttonEnabled) {
                    // Ad-unlocked applies also log temporaryApplyLabel.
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
    }
}
