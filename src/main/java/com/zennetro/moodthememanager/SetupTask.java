/*
 * Loads the theme list into MainActivity's fields off the main thread. Then, on the main thread,
 * it fills the theme and history tabs, shows the banners and handles the intent that launched the
 * activity.
 */
package com.zennetro.moodthememanager;

import android.os.AsyncTask;

/**
 * Reads the themes list off the main thread, then fills the theme and history tabs.
 */
class SetupTask extends AsyncTask<Void, Void, Void>
{
    private final MainActivity activity;

    SetupTask(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        activity.reloadThemesXml();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        // The tabs and banners are filled before handleThemeIntent, so the intent is handled
        // against lists that are already loaded.
        activity.updateThemesTab(activity.orderedThemes);
        activity.updateHistoryTab(activity.lastUsedThemes);
        activity.bannersLoaded = true;
        activity.refreshBanners();
        activity.handleThemeIntent(activity.getIntent(), activity.orderedThemes, activity.lastUsedThemes);
    }
}
