/*
 * Builds a SurfaceThemeManager for one theme path off the UI thread and keeps it on the owning
 * ThemeItemView while it exists. Afterwards, on the UI thread, it clears the reference and starts
 * the owner's fade-in.
 */
package com.zennetro.moodthememanager.views;

import android.content.Context;
import android.os.AsyncTask;

import com.zennetro.moodthememanager.Utils.SurfaceThemeManager;

class ThemeLoadTask extends AsyncTask<Void, Void, Void> {
    final ThemeItemView owner;
    final Context context;
    final String path;
    final ThemeItemView itemView;

    ThemeLoadTask(ThemeItemView owner, Context c, String path, ThemeItemView itemView) {
        this.owner = owner;
        this.context = c;
        this.path = path;
        this.itemView = itemView;
    }


    @Override
    protected Void doInBackground(Void... params) {
        owner.loader = null;
        // The preview image and item view are handed to the manager, and owner.loader stays set
        // only while this task is running.
        owner.loader = new SurfaceThemeManager(context,null,path,
                owner.previewImage, itemView);
        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        // Called only if the task was not cancelled. It needs fadeAnimator to already exist
        // through fadeIn.
        owner.loader = null;
        owner.fadeAnimator.start();
    }
}
