/*
 * Follows the weather check box so the preview turns weather on or off at once; the choice reaches
 * the theme's config file only when PopupActivity.applyTheme writes weatherEnabled.
 */
package com.zennetro.moodthememanager;

import android.widget.CompoundButton;

import com.zennetro.moodthememanager.Utils.SurfaceThemeManager;

class PopupWeatherCheckListener implements CompoundButton.OnCheckedChangeListener{

    final PopupActivity activity;
    PopupWeatherCheckListener(PopupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Mirrors the toggle into the activity's weatherEnabled field and into
        // SurfaceThemeManager's weather setting.
        activity.weatherEnabled = isChecked;
        SurfaceThemeManager.setWeatherEnabled(isChecked);
    }
}
