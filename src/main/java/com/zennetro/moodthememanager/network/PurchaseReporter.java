package com.zennetro.moodthememanager.network;

import com.zennetro.moodthememanager.Utils.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseReporter
{
	private static final String TAG = "HttpClient";
	
	private static final String SERVER_URL = "https://themes-server.example/themes/report.php";

	/**
	 * Interface for http response callbacks
	 */
	public interface ResponseCallback
	{
		void onSuccess(JSONObject response);
		void onFailure();
	}
	
	
	/**
	 * Send to the server the purchase of a theme by a user
	 * @param client
	 * @param mail
	 * @param themeId
	 * @param callback
	 */
	public static void reportPurchase(AsyncHttpClient client, String mail, String themeId, final ResponseCallback callback)
	{
		// With a null client nothing is sent and the callback is never called.
		if(client != null)
		{
			// response handler
			PurchaseResponseHandler responseHandler = new PurchaseResponseHandler(callback);

			// params
			RequestParams params = new RequestParams();
			// Request parameters are tag "purchase", the user mail and the theme id.
			params.put("tag", "purchase");
			params.put("userMail", mail);
			params.put("themeId", themeId);
			// SERVER_URL unless the setting purchase.server.url points elsewhere
			client.post(System.getProperty("purchase.server.url", SERVER_URL), params, responseHandler);
		}
	}
	
	/**
	 * Check a http response to verify if the server send an error
	 * @param json
	 * @param command
	 * @return
	 */
	static boolean hasError(JSONObject json, String command)
	{
		try
		{
			// Only an integer "error" equal to 1 counts as an error. A null json, a missing key or
			// any other value counts as no error. A non-integer "error" throws JSONException,
			// which is printed and also treated as no error.
			if(json != null
					&& json.has("error")
					&& json.getInt("error") == 1)
			{
				// an error occurred
				if(json.has("msg"))
					Logger.logError(TAG, command + " " + json.getString("msg"));
				else
					Logger.logError(TAG, "An error occured for : " + command);

				return true;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
