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

    private final Context context;

    public StoreBillingStandIn(Context context)
    {
        this.context = context;
    }

    /**
     * For a test's own call only: from now on the store answers paid, owning this purchase
     * (its JSON and signature as the store would sign it). Null json returns to unpaid.
     */
    public static synchronized void answerPaid(String purchaseJson, String signature)
    {
        paidJson = purchaseJson;
        paidSignature = signature;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload)
    {
        Bundle answer = new Bundle();
        if(paidJson == null)
        {
            answer.putInt(RESPONSE_CODE, RESULT_ERROR);
            return answer;
        }
        Intent screen = new Intent(PURCHASE_ACTION).setPackage(STORE_PACKAGE)
                .putExtra("sku", sku).putExtra("packageName", packageName);
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type)
    {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if(paidJson != null)
        {
            data.add(paidJson);
            signatures.add(paidSignature);
        }
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return answer;
    }
}
