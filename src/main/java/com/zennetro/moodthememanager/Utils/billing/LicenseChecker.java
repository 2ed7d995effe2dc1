/*
 * Wraps the store's billing service in three flows that share one checker. Setup binds through
 * BillingConnection and answers queued OnSetupFinishedListeners on the main thread via
 * SetupFinishedNotifier. queryInventoryAsync hands an InventoryQueryTask to the primary executor,
 * and launchPurchaseFlow opens the store's buy screen, which handleActivityResult finishes. Only
 * one query or purchase may run at a time: flagStartAsync sets the synchronized asyncInProgress
 * flag and each flow clears it when it ends. A purchase counts only after verifyPurchase accepts
 * it. dispose unbinds and drops pending listeners, and a later startSetup can revive the checker.
 */
package com.zennetro.moodthememanager.Utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.Utils.Logger;
import com.zennetro.moodthememanager.Utils.threading.ThreadPools;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import store.billing.StoreBillingService;

/**
 * In-app billing helper: binds the store's billing service, queries the inventory, runs the
 * purchase flow and verifies each purchase's signature with the app's public key.
 */
public class LicenseChecker
{
    static final int API_VERSION = 3;
    static final String ITEM_TYPE = "inapp";

    /** Helper's own result codes, beside the store's response codes */
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_VERIFICATION_FAILED = -1003;
    public static final int ERROR_SEND_INTENT_FAILED = -1004;
    public static final int ERROR_USER_CANCELLED = -1005;
    public static final int ERROR_SERVICE_UNAVAILABLE = -1006;

    public interface OnSetupFinishedListener
    {
        void onSetupFinished(Result result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(Result result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener
    {
        void onPurchaseFinished(Result result, Purchase purchase);
    }

    /** Outcome of a billing operation */
    public static class Result
    {
        private final int response;
        private final String message;

        public Result(int response, String message)
        {
            this.response = response;
            // The code is appended to the text, e.g. Result(-1006, "Billing service unavailable")
            // gives the message "Billing service unavailable (response -1006)".
            this.message = message + " (response " + response + ")";
        }

        /**
         * Success means exactly the store's OK code, so every helper error and every other store
         * code counts as failure.
         */
        public boolean isSuccess()
        { return response == StoreBillingService.RESULT_OK; }

        public boolean isFailure()
        { return !isSuccess(); }

        public String getMessage()
        { return message; }
    }

    /** A purchase as the store signed it */
    public static class Purchase
    {
        private final String sku;

        public Purchase(String json) throws JSONException
        {
            // Only productId is kept; JSON without that string field throws JSONException, which
            // the callers turn into ERROR_BAD_RESPONSE.
            this.sku = new JSONObject(json).getString("productId");
        }

        public String getSku()
        { return sku; }
    }

    /** The skus of the verified purchases the store holds for the user */
    public static class Inventory
    {
        /**
         * A set, so a sku listed twice is stored once; queryPurchases fills it directly.
         */
        private final Set<String> purchases = new HashSet<>();

        public boolean hasPurchase(String sku)
        { return purchases.contains(sku); }
    }

    /** The store's billing service, non-null once bound and set up */
    public StoreBillingService billingService;

    final Context context;
    private final String base64PublicKey;
    /**
     * Setup listeners are always answered through this handler, so they run on the main thread
     * whichever thread calls finishSetup.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null from the bind request until a failed bind or dispose, and it marks a bind as
     * pending for repeat startSetup calls.
     */
    private ServiceConnection connection;
    boolean setupDone = false;
    boolean disposed = false;
    private boolean asyncInProgress = false;
    /**
     * Names the running operation and is read only for the message of a rejected second start.
     */
    private String asyncOperation = "";
    private final List<OnSetupFinishedListener> setupListeners = new ArrayList<>();

    /**
     * The request code and listener of the purchase in flight; a null listener means none is
     * pending and makes handleActivityResult ignore results.
     */
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener;

    /**
     * Binds the store's billing service at once, so billingService is there for the callers
     * that only check it.
     */
    public LicenseChecker(Context context, String base64PublicKey)
    {
        // Holding the application context keeps the bind independent of whichever activity or
        // context was passed in.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
        startSetup(null);
    }

    /**
     * Binds the store's billing service (when not bound yet) and checks in-app billing is
     * supported; the listener is answered on the main thread.
     */
    public void startSetup(final OnSetupFinishedListener listener)
    {
        // Clearing disposed lets a checker come back after dispose, since BillingConnection
        // ignores binds only while the flag is set.
        disposed = false;
        if(listener != null)
            setupListeners.add(listener);
        // Already set up: the new listener is answered at once, still through the main handler.
        if(setupDone)
        {
            finishSetup(new Result(StoreBillingService.RESULT_OK, "Setup successful"));
            return;
        }
        if(connection != null)
            return; // bind pending: listener answered when it connects

        // The connection is stored before binding, so a repeat startSetup during the bind sees it
        // and only queues its listener.
        connection = new BillingConnection(this);

        Intent intent = new Intent(StoreBillingService.BIND_ACTION);
        intent.setPackage(StoreBillingService.STORE_PACKAGE);
        boolean bound;
        try
        {
            // A SecurityException and a false return are treated alike: the connection is dropped
            // so a later startSetup can retry, and the queued listeners get
            // ERROR_SERVICE_UNAVAILABLE.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        catch (SecurityException e)
        {
            bound = false;
        }
        if(!bound)
        {
            connection = null;
            finishSetup(new Result(ERROR_SERVICE_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    void finishSetup(Result result)
    {
        if(result.isFailure())
            Logger.logError(AppUtils.iabTag, "Setup: " + result.getMessage());
        // Listeners are copied and the list emptied before posting, so each is answered once and
        // listeners added later wait for the next outcome.
        List<OnSetupFinishedListener> listeners = new ArrayList<>(setupListeners);
        setupListeners.clear();
        // With nothing queued, as for the constructor's setup with a null listener, only the
        // failure log line remains.
        if(listeners.isEmpty())
            return;
        mainHandler.post(new SetupFinishedNotifier(listeners, result));
    }

    public synchronized boolean isAsyncInProgress()
    {
        return asyncInProgress;
    }

    private synchronized void flagStartAsync(String operation)
    {
        // Precondition for both flows: setup done and a live service. Otherwise the caller gets an
        // IllegalStateException before any work starts.
        if(!setupDone || billingService == null)
            throw new IllegalStateException("Billing is not set up: can't " + operation);
        // A second operation is rejected, e.g. a purchase started during a query fails with "Can't
        // start launchPurchaseFlow while queryInventory is in progress".
        if(asyncInProgress)
            throw new IllegalStateException("Can't start " + operation + " while " + asyncOperation + " is in progress");
        asyncInProgress = true;
        asyncOperation = operation;
    }

    synchronized void flagEndAsync()
    {
        asyncInProgress = false;
        asyncOperation = "";
    }

    /**
     * Reads the user's purchases off the main thread and answers on it. Only verified purchases
     * enter the inventory. Sku details are not kept: nothing reads them.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus,
                                    QueryInventoryFinishedListener listener)
    {
        flagStartAsync("queryInventory");
        // The service is handed to the task at start, so the task keeps using it even if a
        // disconnect nulls billingService meanwhile.
        new InventoryQueryTask(this, billingService, listener).executeOnExecutor(ThreadPools.getPrimaryExecutor());
    }

    Result queryPurchases(StoreBillingService service, Inventory inventory) throws RemoteException
    {
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE);
        // A non-OK store code ends the query with that code and an empty inventory.
        int response = getResponseCode(owned);
        if(response != StoreBillingService.RESULT_OK)
            return new Result(response, "Error refreshing inventory");
        ArrayList<String> data = owned.getStringArrayList(StoreBillingService.INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatures = owned.getStringArrayList(StoreBillingService.INAPP_DATA_SIGNATURE_LIST);
        // Data and signatures are paired by index, so missing lists or lists of unequal length are
        // rejected before any purchase is read.
        if(data == null || signatures == null || data.size() != signatures.size())
            return new Result(ERROR_BAD_RESPONSE, "Bad inventory response");
        boolean verificationFailed = false;
        // The loop goes on past a bad signature. For example, with three purchases whose second
        // fails verification, the inventory gets the first and third skus and the result is
        // ERROR_VERIFICATION_FAILED.
        for(int i = 0; i < data.size(); i++)
        {
            if(!verifyPurchase(base64PublicKey, data.get(i), signatures.get(i)))
            {
                verificationFailed = true;
                continue;
            }
            try
            {
                inventory.purchases.add(new Purchase(data.get(i)).getSku());
            }
            catch (JSONException e)
            {
                // Malformed JSON stops the loop at once; skus added before it stay in the
                // inventory, though the result is a failure.
                return new Result(ERROR_BAD_RESPONSE, "Bad purchase data");
            }
        }
        if(verificationFailed)
            return new Result(ERROR_VERIFICATION_FAILED, "Purchase signature verification failed");
        return new Result(StoreBillingService.RESULT_OK, "Inventory refresh successful");
    }

    /**
     * Asks the store for the sku's purchase screen and opens it; the answer comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String payload)
    {
        // Throws when billing is not ready or is busy. After this, every path either leaves the
        // flag set for handleActivityResult or clears it below.
        flagStartAsync("launchPurchaseFlow");
        Result failure;
        try
        {
            Bundle buy = billingService.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, payload);
            int response = getResponseCode(buy);
            PendingIntent pendingIntent = buy.getParcelable(StoreBillingService.BUY_INTENT);
            if(response == StoreBillingService.RESULT_OK && pendingIntent != null)
            {
                // Stored before the screen opens, so handleActivityResult can match the answer;
                // the busy flag stays set until then.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                return;
            }
            // An OK code without a buy intent becomes ERROR_BAD_RESPONSE; any other store code is
            // reported unchanged.
            failure = new Result(response == StoreBillingService.RESULT_OK ? ERROR_BAD_RESPONSE : response,
                    "Unable to buy item " + sku);
        }
        catch (IntentSender.SendIntentException e)
        {
            failure = new Result(ERROR_SEND_INTENT_FAILED, "Failed to send intent");
        }
        catch (RemoteException e)
        {
            failure = new Result(ERROR_SERVICE_UNAVAILABLE, "Remote exception while starting purchase flow");
        }
        // On every caught failure the busy flag is cleared and the listener is answered on the
        // calling thread, not through the handler.
        flagEndAsync();
        purchaseListener = null;
        Logger.logError(AppUtils.iabTag, failure.getMessage());
        if(listener != null)
            listener.onPurchaseFinished(failure, null);
    }

    /**
     * Handles the store's answer to the purchase flow.
     * @return false when the request code is not the purchase flow's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes, or results that come when no purchase is pending, are
        // left to the caller. A repeated result is also ignored, because the listener is cleared
        // below.
        if(requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // Pending state is cleared before the result is examined, so the checker is free for a new
        // operation whatever the outcome.
        flagEndAsync();

        Result result;
        Purchase purchase = null;
        if(data == null)
            result = new Result(ERROR_BAD_RESPONSE, "Null data in purchase result");
        else
        {
            // Missing extras or a missing code take the OK path through getResponseCode, so the
            // later checks must catch absent data.
            int response = getResponseCode(data.getExtras());
            String json = data.getStringExtra(StoreBillingService.INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(StoreBillingService.INAPP_DATA_SIGNATURE);
            // The checks run in this order: cancel, any non-OK activity or store code, missing
            // data, signature, JSON. E.g. RESULT_OK with a store error code reports that code,
            // while RESULT_OK with an OK code but no signature gives ERROR_BAD_RESPONSE.
            if(resultCode == Activity.RESULT_CANCELED)
                result = new Result(ERROR_USER_CANCELLED, "User cancelled purchase");
            else if(resultCode != Activity.RESULT_OK || response != StoreBillingService.RESULT_OK)
                result = new Result(response != StoreBillingService.RESULT_OK ? response : ERROR_BAD_RESPONSE,
                        "Problem purchasing item");
            else if(json == null || signature == null)
                result = new Result(ERROR_BAD_RESPONSE, "Purchase data or signature missing");
            else if(!verifyPurchase(base64PublicKey, json, signature))
                result = new Result(ERROR_VERIFICATION_FAILED, "Signature verification failed");
            else
            {
                try
                {
                    purchase = new Purchase(json);
                    result = new Result(StoreBillingService.RESULT_OK, "Purchase successful");
                }
                catch (JSONException e)
                {
                    result = new Result(ERROR_BAD_RESPONSE, "Bad purchase data");
                }
            }
        }
        if(result.isFailure())
            Logger.logError(AppUtils.iabTag, result.getMessage());
        if(listener != null)
            listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /** Unbinds the store's service; the helper answers no pending query after this */
    public void dispose()
    {
        // Flags and listeners are cleared before unbinding, so an in-flight query or a late bind
        // callback sees disposed and answers nobody.
        disposed = true;
        setupDone = false;
        setupListeners.clear();
        purchaseListener = null;
        if(connection != null)
        {
            try
            {
                context.unbindService(connection);
            }
            catch (IllegalArgumentException e)
            {
                // not bound any more
            }
        }
        connection = null;
        billingService = null;
    }

    private static int getResponseCode(Bundle bundle)
    {
        Object code = bundle == null ? null : bundle.get(StoreBillingService.RESPONSE_CODE);
        if(code == null)
            return StoreBillingService.RESULT_OK; // the store leaves it out when all went well
        if(code instanceof Integer)
            return (Integer) code;
        // The code may arrive as an Integer or a Long; anything else, such as a String, becomes
        // ERROR_BAD_RESPONSE.
        if(code instanceof Long)
            return (int) (long) (Long) code;
        return ERROR_BAD_RESPONSE;
    }

    /**
     * True only when the signature is a SHA1withRSA signature of the purchase JSON under the
     * base64 X.509 public key; a key that does not decode verifies nothing.
     */
    static boolean verifyPurchase(String base64PublicKey, String json, String signature)
    {
        // Missing inputs, or an empty key or signature, fail at once without touching the crypto
        // classes.
        if(base64PublicKey == null || json == null || signature == null
                || base64PublicKey.isEmpty() || signature.isEmpty())
            return false;
        try
        {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON exactly as received, so the text
            // must reach this check unchanged.
            verifier.update(json.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            // Any failure, such as a key that does not parse, bad base64 or an unavailable
            // algorithm, is logged and reported as not verified instead of being thrown.
            Logger.logError(AppUtils.iabTag, "Signature verification failed: " + e);
            return false;
        }
    }
}
