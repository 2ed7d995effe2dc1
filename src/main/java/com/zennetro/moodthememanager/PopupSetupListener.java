package com.zennetro.moodthememanager;

import com.zennetro.moodthememanager.Utils.billing.LicenseChecker;

class PopupSetupListener implements LicenseChecker.OnSetupFinishedListener {

    final PopupActivity t;
    PopupSetupListener(PopupActivity activity)
    {
        t = activity;
    }

    @Override
    public void onSetupFinished(LicenseChecker.Result result) {
        // Once billing is set up, the store tells whether the theme is already bought.
        if (result.isSuccess()) {
            t.checkItemPurchase();
        } else {
            t.showPurchaseError();
        }
    }
}
