/*
 * Forwards a click on the gallery's send button to GalleryFragment.sendSelected, which passes the
 * selection onward.
 */
package com.zennetro.moodthememanager.fragments;

import android.view.View;

class GallerySendListener implements  View.OnClickListener{
    final GalleryFragment fragment;
    GallerySendListener(GalleryFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v) {
        fragment.sendSelected();
    }
}
