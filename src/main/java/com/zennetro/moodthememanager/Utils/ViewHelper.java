package com.zennetro.moodthememanager.Utils;

import android.view.View;

/**
 *  Small set of functions to help controlling views
 *
 */
public class ViewHelper {

    //MAIN FRAGMENTS
    public static String popupFragment = "frag_popup";
    public static String galleryFragment = "Gallery";
    public static String moodDownloadFragment = "frag_mood_dl";


    /**
     * Hidden views use GONE, so they take no layout space. A null visible throws on unboxing.
     */
    public static void setVisible(View v, Boolean visible){
        if(visible)
            v.setVisibility(View.VISIBLE);
        else
            v.setVisibility(View.GONE);
    }
}
