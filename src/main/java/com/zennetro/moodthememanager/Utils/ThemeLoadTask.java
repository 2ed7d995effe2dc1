/*
 * Runs the manager's loadAllLayers on a background thread and then, once that returns,
 * loadLayerResources on the UI thread, so the second step always follows a finished layer load.
 */
package com.zennetro.moodthememanager.Utils;

import android.os.AsyncTask;

/**
 * Loads the theme layers in the background
 */
class ThemeLoadTask extends AsyncTask<Void, Void, Void>{

    final SurfaceThemeManager themeManager;

    ThemeLoadTask(SurfaceThemeManager p){
        themeManager = p;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return loadTheme(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onThemeLoaded(aVoid);
    }

    protected Void loadTheme(Void... params){
        themeManager.loadAllLayers();
        return null;
    }

    protected void onThemeLoaded(Void aVoid){
        themeManager.loadLayerResources();
    }
}
