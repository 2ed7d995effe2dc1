/*
 * Handles clicks on the popup's apply button by reading and changing state held on PopupActivity.
 * Nothing happens while comingSoon is set. In the retry state the click restarts loading: a locked
 * theme goes back through billing or a purchase check, and any other theme is marked ready.
 * Otherwise the click starts the purchase flow or applies the theme, logging an analytics event
 * first.
 */
package com.zennetro.moodthememanager;

import android.util.Log;
import android.view.View;

import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.Utils.analytics.Analytics;
import com.zennetro.moodthememanager.Utils.analytics.AnalyticsEvent;
import com.zennetro.moodthememanager.model.ThemeInfo;

class PopupActionClickListener implements View.OnClickListener {

    final PopupActivity activity;
    PopupActionClickListener(PopupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!activity.comingSoon) {
            // The retry state is recognised only by comparing the button's current text with the
            // retry string, so the label itself holds this state.
            if (activity.applyButton.getText().toString().contentEquals(activity.getResources().getText(R.string.retry))) {
                activity.applyButton.setText(activity.getResources().getText(R.string.loading));
                activity.errorText.setVisibility(View.GONE);
                // A theme counts as locked only when it is not owned, not free, not purchased and
                // ThemeInfo.allUnlocked is false; if any one of these fails, it goes straight to
                // markApplyReady.
                if (!activity.currentTheme.isOwned() && !activity.currentTheme.isFree() &&
                        !ThemeInfo.allUnlocked && !activity.currentTheme.purchased)
                {
                    // Billing is set up only if no ad has been shown; otherwise the purchase is
                    // rechecked when the ad or billing is not ready.
                    if(!activity.adShown) {
                        activity.setupBilling();
                    }
                    else if (!activity.adLoaded || !activity.billingReady) {
                        activity.checkItemPurchase();
                    }
                } else {
                    activity.markApplyReady();
                }
            } else {
                // The two branches exclude each other on applyReady, and both need buttonEnabled;
                // if billing is not ready and applyReady is false, the click does nothing.
                if (activity.billingReady && !activity.applyReady && activity.buttonEnabled) {
                    try {
                        new AnalyticsEvent(AppUtils.purchaseLabel)
                                .putParam("id", activity.storeId).send();
                        Analytics.logEventWithValue(AppUtils.purchaseLabel, "id", activity.storeId);
                        // The purchase flow starts only when billingService is non-null and no
                        // other async billing call is running; otherwise the events are still
                        // logged but nothing launches.
                        if (activity.billingClient.billingService != null && !activity.billingClient.isAsyncInProgress()) {
                            activity.billingClient.launchPurchaseFlow(activity, activity.storeId, 123, activity.purchaseCallback, "mood_payload");
                        }
                    } catch (IllegalStateException e) {
                        Log.e("In APP bill", "Async failed");
                        // Restart the activity when the purchase flow cannot start
                        activity.recreate();
                    }
                } else if (activity.applyReady && activity.buttonEnabled) {
                    new AnalyticsEvent(AppUtils.applyLabel)
                            .putParam("id", activity.storeId).send();
                    Analytics.logEventWithValue(AppUtils.applyLabel, "id", activity.storeId);
                    // With adWatchedFlag set, a second temporary-apply event is logged, and the
                    // same flag is passed to applyTheme.
                    if (activity.adWatchedFlag) {
                        new AnalyticsEvent(AppUtils.temporaryApplyLabel)
                                .putParam("id", activity.storeId).send();
                        Analytics.logEventWithValue(AppUtils.temporaryApplyLabel, "id", activity.storeId);
                    }
                    activity.applyTheme(activity.adWatchedFlag);
                }
            }
        }
    }
}
