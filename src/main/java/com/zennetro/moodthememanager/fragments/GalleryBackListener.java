/*
 * Forwards a click on the gallery's back button to the owning GalleryFragment, which then removes
 * itself through close().
 */
package com.zennetro.moodthememanager.fragments;

import android.view.View;

class GalleryBackListener implements  View.OnClickListener{
    final GalleryFragment fragment;
    GalleryBackListener(GalleryFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.close();
    }
}
