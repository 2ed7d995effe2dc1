package com.zennetro.moodthememanager;

import com.zennetro.moodthememanager.Utils.billing.LicenseChecker;

class PopupInventoryListener implements LicenseChecker.QueryInventoryFinishedListener {

    final PopupActivity t;
    PopupInventoryListener(PopupActivity activity)
    {
        t = activity;
    }

    @Override
    public void onQueryInventoryFinished(LicenseChecker.Result result, LicenseChecker.Inventory inventory) {
        // An owned theme is ready to apply; otherwise it can be bought.
        if (result.isFailure()) {
            t.showPurchaseError();
        } else if (inventory.hasPurchase(t.storeId)) {
            t.markApplyReady();
        } else {
            t.markBillingReady();
        }
    }
}
