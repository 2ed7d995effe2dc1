/*
 * Lazily creates one shared AsyncHttpClient with a fixed header, timeout, redirect and retry
 * settings; synchronization ensures that concurrent first calls build only one client.
 */
package com.zennetro.moodthememanager.network;

import com.loopj.android.http.AsyncHttpClient;

public class HttpClientHolder {

	private static AsyncHttpClient instance;

    public static synchronized AsyncHttpClient getInstance() {
        if (instance == null){
			instance = new AsyncHttpClient();
			instance.addHeader("Accept-Encoding", "identity");

			instance.setTimeout(30000);

			instance.setEnableRedirects(true, true, false);

			// Up to 3 retries, spaced 1000 ms apart.
			instance.setMaxRetriesAndTimeout(3, 1000);
		}
        return instance;
    }
	
}
