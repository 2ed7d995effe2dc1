/*
 * Turns a spinner selection into a nation ISO code. The position indexes the key list, that key
 * looks up the code in the map, and the code is stored on PopupActivity and passed to
 * SurfaceThemeManager.
 */
package com.zennetro.moodthememanager;

import android.view.View;
import android.widget.AdapterView;

import com.zennetro.moodthememanager.Utils.SurfaceThemeManager;

import java.util.LinkedHashMap;
import java.util.List;

class PopupItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final PopupActivity activity;
    final LinkedHashMap optionMap;
    final List optionKeys;

    PopupItemSelectedListener(PopupActivity activity, LinkedHashMap isoMap, List keys)
    {
        this.activity = activity;
        optionMap = isoMap;
        optionKeys = keys;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The key list must follow the spinner's item order; a key missing from the map gives
        // null.
        activity.nationIso = (String)optionMap.get(optionKeys.get(position));
        SurfaceThemeManager.setNationIso(activity.nationIso);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
