package com.zennetro.moodthememanager;

import android.widget.CompoundButton;

import com.zennetro.moodthememanager.Utils.SurfaceThemeManager;

class PopupSecondCheckListener implements CompoundButton.OnCheckedChangeListener{

    final PopupActivity t;
    PopupSecondCheckListener(PopupActivity activity)
    {
        t = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps useFahrenheit on the activity and SurfaceThemeManager's Fahrenheit setting in step with
        // the toggle.
        t.useFahrenheit = isChecked;
        SurfaceThemeManager.setUseFahrenheit(isChecked);
    }
}
