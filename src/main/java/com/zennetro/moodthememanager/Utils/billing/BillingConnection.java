/*
 * Handles the result of binding the store's billing service for a LicenseChecker. It fills in the
 * checker's billingService, asks whether in-app purchases are supported, and reports the outcome
 * through finishSetup, which answers the waiting setup listeners. setupDone becomes true only on
 * the supported path, and every failure leaves billingService null. A disconnect clears both
 * again, so flagStartAsync rejects new operations until setup runs once more.
 */
package com.zennetro.moodthememanager.Utils.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import store.billing.StoreBillingService;

/**
 * Answers the bind of the store's billing service: once connected, checks in-app billing is
 * supported and finishes the checker's setup.
 */
class BillingConnection implements ServiceConnection
{
    final LicenseChecker checker;

    BillingConnection(LicenseChecker checker)
    {
        this.checker = checker;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // A bind that completes after dispose is ignored, so a disposed checker never regains a
        // service or answers stale listeners.
        if(checker.disposed)
            return;
        checker.billingService = StoreBillingService.Stub.asInterface(service);
        if(checker.billingService == null)
        {
            checker.finishSetup(new LicenseChecker.Result(LicenseChecker.ERROR_SERVICE_UNAVAILABLE,
                    "Billing service unavailable"));
            return;
        }
        try
        {
            int response = checker.billingService.isBillingSupported(LicenseChecker.API_VERSION,
                    checker.context.getPackageName(), LicenseChecker.ITEM_TYPE);
            if(response != StoreBillingService.RESULT_OK)
            {
                checker.billingService = null;
                checker.finishSetup(new LicenseChecker.Result(response, "Billing not supported"));
                return;
            }
            checker.setupDone = true;
            checker.finishSetup(new LicenseChecker.Result(StoreBillingService.RESULT_OK, "Setup successful"));
        }
        catch (RemoteException e)
        {
            checker.billingService = null;
            checker.finishSetup(new LicenseChecker.Result(LicenseChecker.ERROR_SERVICE_UNAVAILABLE,
                    "Remote exception during setup"));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        checker.billingService = null;
        checker.setupDone = false;
    }
}
