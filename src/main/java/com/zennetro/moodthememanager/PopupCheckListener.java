package com.zennetro.moodthememanager;

import android.widget.CompoundButton;

import com.zennetro.moodthememanager.Utils.SurfaceThemeManager;

class PopupCheckListener implements CompoundButton.OnCheckedChangeListener{

    final PopupActivity t;
    PopupCheckListener(PopupActivity activity)
    {
        t = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Mirrors the toggle into the activity's weatherEnabled field and into
        // SurfaceThemeManager's weather setting.
        t.weatherEnabled = isChecked;
        SurfaceThemeManager.setWeatherEnabled(isChecked);
    }
}
