/*
 * Follows the Fahrenheit check box so the preview switches unit at once; the choice reaches the
 * theme's config file only when PopupActivity.applyTheme writes useFahrenheit.
 */
package com.zennetro.moodthememanager;

import android.widget.CompoundButton;

import com.zennetro.moodthememanager.Utils.SurfaceThemeManager;

class PopupFahrenheitCheckListener implements CompoundButton.OnCheckedChangeListener{

    final PopupActivity activity;
    PopupFahrenheitCheckListener(PopupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps useFahrenheit on the activity and SurfaceThemeManager's Fahrenheit setting in step with
        // the toggle.
        activity.useFahrenheit = isChecked;
        SurfaceThemeManager.setUseFahrenheit(isChecked);
    }
}
