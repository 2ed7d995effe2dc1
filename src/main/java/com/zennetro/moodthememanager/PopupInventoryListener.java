/*
 * Receives the answer to PopupActivity's inventory query for its single storeId and moves the
 * popup into the error, ready-to-apply or can-buy state.
 */
package com.zennetro.moodthememanager;

import com.zennetro.moodthememanager.Utils.billing.LicenseChecker;

class PopupInventoryListener implements LicenseChecker.QueryInventoryFinishedListener {

    final PopupActivity activity;
    PopupInventoryListener(PopupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onQueryInventoryFinished(LicenseChecker.Result result, LicenseChecker.Inventory inventory) {
        // An owned theme is ready to apply; otherwise it can be bought.
        if (result.isFailure()) {
            activity.showPurchaseError();
        } else if (inventory.hasPurchase(activity.storeId)) {
            activity.markApplyReady();
        } else {
            activity.markBillingReady();
        }
    }
}
