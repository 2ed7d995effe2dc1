/*
 * Opens the gallery on click when READ_EXTERNAL_STORAGE is already granted. Otherwise it logs the
 * problem and asks for that permission, and the gallery does not open on this click.
 */
package com.zennetro.moodthememanager;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

class PopupGalleryClickListener implements View.OnClickListener {

    final PopupActivity activity;
    PopupGalleryClickListener(PopupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Uses PopupActivity.instance rather than activity; request code 2 identifies this request when
        // the permission result arrives.
        if (ContextCompat.checkSelfPermission(PopupActivity.instance, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("Gallery", "Error with Gallery READ_EXTERNAL_STORAGE Permissions");
            // requestPermissions returns at once, so this click ends without calling showGallery.
            ActivityCompat.requestPermissions(PopupActivity.instance,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    2);
        } else {
            activity.showGallery();
        }
    }
}
