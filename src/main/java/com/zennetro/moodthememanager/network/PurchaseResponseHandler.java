/*
 * Turns responses to the purchase report request into calls on PurchaseReporter's
 * ResponseCallback. A JSON body without an error marker becomes onSuccess. A server-flagged error,
 * or any transport or parse failure, becomes onFailure. A null callback is allowed, in which case
 * the handler only logs.
 */
package com.zennetro.moodthememanager.network;

import cz.msebera.android.httpclient.Header;

import com.zennetro.moodthememanager.Utils.Logger;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

/**
 * Utility class to handle Purchase response.
 */
final class PurchaseResponseHandler extends JsonHttpResponseHandler
{
    final PurchaseReporter.ResponseCallback callback;

    PurchaseResponseHandler(PurchaseReporter.ResponseCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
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
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response)
    {
        if(callback != null)
            callback.onFailure();
        Logger.logError("HttpClient", throwable.getMessage());
    }

    /**
     * Called when the body cannot be parsed as JSON, so the raw text is logged together with the
     * error.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
    {
        if(callback != null)
            callback.onFailure();
        Logger.logError("HttpClient", throwable.getMessage() + "server response : "+responseString);
    }
}
