package com.zennetro.moodthememanager.network;

import a.a.a.a.e_2;

import com.zennetro.moodthememanager.Utils.Logger;
import com.e.a.a.k;

import org.json.JSONObject;

/**
 * Utility class to handle Purchase response.
 */
final class PurchaseResponseHandler extends k
{
    /**
     * May be null. Every handler checks it before calling.
     */
    final PurchaseReporter.ResponseCallback callback;

    PurchaseResponseHandler(PurchaseReporter.ResponseCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void a(int statusCode, e_2[] headers, JSONObject response)
    {
        // Verify if the server send an error
        if(!PurchaseReporter.hasError(response, "sendPurchaseInfo"))
        {
            if(callback != null)
                callback.onSuccess(response);
        }
        else
        {
            // server error
            if(callback != null)
                callback.onFailure();
        }
        Logger.logDebug("HttpClient", "sendPurchaseInfo response : " + response);
    }

    @Override
    public void a(int statusCode, e_2[] headers, Throwable throwable, JSONObject response)
    {
        // Both failure overloads notify the callback first and then log.
        if(callback != null)
            callback.onFailure();
        Logger.logError("HttpClient", throwable.getMessage());
    }

    @Override
    public void a(int statusCode, e_2[] headers, String responseString, Throwable throwable)
    {
        if(callback != null)
            callback.onFailure();
        Logger.logError("HttpClient", throwable.getMessage() + "server response : "+responseString);
    }
}
