// Stand-in for the app store's billing service binder: it answers unpaid (no purchases, a purchase that does not go through).
package store.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class StoreBillingStandIn extends StoreBillingService.Stub
{
    /** The store's purchase screen that BUY_INTENT opens */
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private static String paidJson;
    private static String paidSignature;
    private static final ArrayList<String> ownedJson = new ArrayList<>();
    private static final ArrayList<String> ownedSignatures = new ArrayList<>();

    private final Context context;

    public StoreBillingStandIn(Context context)
    {
        this.context = context;
    }

    /**
     * For a test's own call only: from now on a purchase goes through, the store having signed
     * this purchase JSON with this signature; the user owns it once bought.
     */
    public static synchronized void answerPaid(String purchaseJson, String signature)
    {
        paidJson = purchaseJson;
        paidSignature = signature;
    }

    /** For a test's own call only: the user already owns this purchase */
    public static synchronized void own(String purchaseJson, String signature)
    {
        ownedJson.add(purchaseJson);
        ownedSignatures.add(signature);
    }

    /** Back to unpaid: no purchase goes through, nothing is owned */
    public static synchronized void answerUnpaid()
    {
        paidJson = null;
        paidSignature = null;
        ownedJson.clear();
        ownedSignatures.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        // Always RESULT_OK here whatever the version or type, where the real service answers other
        // codes for ones it cannot serve.
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload)
    {
        Bundle answer = new Bundle();
        synchronized (StoreBillingStandIn.class)
        {
            if(paidJson == null)
            {
                answer.putInt(RESPONSE_CODE, RESULT_ERROR);
                return answer;
            }
            // The item counts as owned once the buy intent is asked for, before any screen opens,
            // and a repeat call owns it twice; the real store owns it only after payment and
            // answers code 7 when already owned.
            own(paidJson, paidSignature);
        }
        Intent screen = new Intent(PURCHASE_ACTION).setPackage(STORE_PACKAGE)
                .putExtra("sku", sku).putExtra("packageName", packageName);
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type)
    {
        Bundle answer = new Bundle();
        synchronized (StoreBillingStandIn.class)
        {
            answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<>(ownedJson));
            answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<>(ownedSignatures));
        }
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        return answer;
    }
}
