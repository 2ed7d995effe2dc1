/*
 * Stores the string in a broadcast's theme extra under current_theme in the application's default
 * shared preferences; broadcasts without that extra are ignored.
 */
package com.zennetro.moodthememanager.Tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zennetro.moodthememanager.MoodThemeApplication;

public class GetCurrentThemeBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.hasExtra("theme"))
        {
            Log.e("GetCurrentB","onReceive : "+intent.getStringExtra("theme"));
            PreferenceManager.getDefaultSharedPreferences(MoodThemeApplication.getContext())
                    .edit()
                    .putString("current_theme",intent.getStringExtra("theme"))
                    .commit();

        }
    }
}
