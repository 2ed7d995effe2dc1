/*
 * Toggles the selection state of whichever grid cell the user taps, through the gallery fragment's
 * adapter.
 */
package com.zennetro.moodthememanager.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.zennetro.moodthememanager.widgets.GalleryItemView;

class GalleryItemClickListener implements AdapterView.OnItemClickListener{

    final GalleryFragment fragment;
    GalleryItemClickListener(GalleryFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast throws ClassCastException if the tapped cell is not a GalleryItemView.
        fragment.adapter.toggleSelection((GalleryItemView) view);
    }
}
