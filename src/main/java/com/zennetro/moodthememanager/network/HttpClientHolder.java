package com.zennetro.moodthememanager.network;

import com.e.a.a.a_2;

public class HttpClientHolder {

	private static a_2 instance;

    /**
     * Created lazily once. Synchronized so concurrent first calls share one instance.
     */
    public static synchronized a_2 getInstance() {
        if (instance == null){
			instance = new a_2();
			instance.a("Accept-Encoding", "identity");

			instance.a(30000);

			instance.a(true, true, false);

			instance.a(3, 1000);
		}
        return instance;
    }
	
}
