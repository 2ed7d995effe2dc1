// Stand-in for the app store's in-app billing service interface (AIDL style), as the store exposes it to apps.
package store.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface StoreBillingService extends IInterface
{
    /** How an app reaches the store's billing service: this action, bound in the store's package */
    String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    String STORE_PACKAGE = "com.android.vending";

    int RESULT_OK = 0;
    int RESULT_ERROR = 6;

    String RESPONSE_CODE = "RESPONSE_CODE";
    String BUY_INTENT = "BUY_INTENT";
    String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** Answers RESPONSE_CODE and, when the purchase can go on, BUY_INTENT (the store's purchase screen) */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** Answers RESPONSE_CODE and the owned items: INAPP_PURCHASE_DATA_LIST with INAPP_DATA_SIGNATURE_LIST */
    Bundle getPurchases(int apiVersion, String packageName, String type) throws RemoteException;

    abstract class Stub extends Binder implements StoreBillingService
    {
        static final String DESCRIPTOR = "store.billing.StoreBillingService";

        protected Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder the bind answered with, or null when it offers none */
        public static StoreBillingService asInterface(IBinder binder)
        {
            if(binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A real binder stub wraps a binder from another process in a proxy; this one answers
            // null unless the service lives in this process, so binding the store's own service
            // yields no interface.
            return (local instanceof StoreBillingService) ? (StoreBillingService) local : null;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
