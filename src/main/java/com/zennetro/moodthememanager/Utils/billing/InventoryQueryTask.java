/*
 * Runs LicenseChecker.queryPurchases on an executor thread, filling an Inventory that belongs to
 * this task alone, and delivers the result to the listener in onPostExecute. The checker's busy
 * flag, set by queryInventoryAsync before the task starts, is cleared here once the query ends.
 */
package com.zennetro.moodthememanager.Utils.billing;

import android.os.AsyncTask;
import android.os.RemoteException;

import store.billing.StoreBillingService;

/**
 * Reads the user's purchases from the store off the main thread, then answers the listener on it
 * unless the checker was disposed meanwhile.
 */
class InventoryQueryTask extends AsyncTask<Void, Void, LicenseChecker.Result>
{
    final LicenseChecker checker;
    final StoreBillingService service;
    final LicenseChecker.QueryInventoryFinishedListener listener;
    final LicenseChecker.Inventory inventory = new LicenseChecker.Inventory();

    InventoryQueryTask(LicenseChecker checker, StoreBillingService service,
                       LicenseChecker.QueryInventoryFinishedListener listener)
    {
        this.checker = checker;
        this.service = service;
        this.listener = listener;
    }

    @Override
    protected LicenseChecker.Result doInBackground(Void... params)
    {
        LicenseChecker.Result result;
        try
        {
            result = checker.queryPurchases(service, inventory);
        }
        catch (RemoteException e)
        {
            result = new LicenseChecker.Result(LicenseChecker.ERROR_SERVICE_UNAVAILABLE,
                    "Remote exception while querying inventory");
        }
        // Cleared on the worker thread after both the normal path and the RemoteException path, so
        // a failed query does not leave the checker rejecting new operations.
        checker.flagEndAsync();
        return result;
    }

    @Override
    protected void onPostExecute(LicenseChecker.Result result)
    {
        if(!checker.disposed && listener != null)
            listener.onQueryInventoryFinished(result, inventory);
    }
}
