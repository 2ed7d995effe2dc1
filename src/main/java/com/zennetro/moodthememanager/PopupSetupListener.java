/*
 * Continues the popup's billing flow once setup finishes: success moves on to the inventory query
 * through checkItemPurchase, and failure shows the retry state.
 */
package com.zennetro.moodthememanager;

import com.zennetro.moodthememanager.Utils.billing.LicenseChecker;

class PopupSetupListener implements LicenseChecker.OnSetupFinishedListener {

    final PopupActivity activity;
    PopupSetupListener(PopupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSetupFinished(LicenseChecker.Result result) {
        // Once billing is set up, the store tells whether the theme is already bought.
        if (result.isSuccess()) {
            activity.checkItemPurchase();
        } else {
            activity.showPurchaseError();
        }
    }
}
