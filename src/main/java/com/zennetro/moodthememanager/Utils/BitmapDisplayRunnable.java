package com.zennetro.moodthememanager.Utils;

import android.graphics.Bitmap;

/**
 * Sets a bitmap on the theme manager's target view
 */
class BitmapDisplayRunnable implements Runnable {

    final Bitmap bitmap;
    final SurfaceThemeManager themeManager;

    BitmapDisplayRunnable(SurfaceThemeManager p, Bitmap b){
        themeManager = p;
        bitmap = b;
    }

    @Override
    public void run(){
        // Post this to the UI thread, since views may be changed only there. targetView must be
        // set by then.
        themeManager.targetView.setImageBitmap(bitmap);
    }

}
