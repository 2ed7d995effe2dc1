/*
 * Opens the theme preview popup when a theme row is tapped. It acts only for ThemeItemView rows
 * inside MainActivity. It logs a preview event through both analytics paths, stores the chosen
 * theme in AppHolder and starts PopupActivity with a fade-in. A 5000 ms window measured from
 * PopupActivity.startTime keeps rapid taps from opening several popups.
 */
package com.zennetro.moodthememanager.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.zennetro.moodthememanager.MainActivity;
import com.zennetro.moodthememanager.PopupActivity;
import com.zennetro.moodthememanager.R;
import com.zennetro.moodthememanager.Utils.AppHolder;
import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.Utils.analytics.Analytics;
import com.zennetro.moodthememanager.Utils.analytics.AnalyticsEvent;
import com.zennetro.moodthememanager.views.ThemeItemView;

class ThemeItemClickListener implements AdapterView.OnItemClickListener{
    final ThemeListFragment fragment;

    ThemeItemClickListener(ThemeListFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Taps on rows of any other view type, or from another activity, do nothing.
        if (fragment.getActivity() != null
                && fragment.getActivity() instanceof MainActivity
                && view instanceof ThemeItemView) {
            /** Prevent multi item click opening the popup several times */
            long now = System.currentTimeMillis();
            long diff = now - PopupActivity.startTime;
            // If startTime was 3000 ms ago the tap is ignored; at 6000 ms it proceeds. The guard
            // depends on PopupActivity updating startTime when it opens.
            if (diff > 5000) {

                // The same event, keyed by the theme's store id under "id", is sent once through
                // AnalyticsEvent and once through Analytics.logEventWithValue.
                new AnalyticsEvent(AppUtils.previewLabel)
                        .putParam("id", ((ThemeItemView) view).getData().getGoogleStoreId())
                        .send();
                Analytics.logEventWithValue(AppUtils.previewLabel, "id", ((ThemeItemView) view).getData().getGoogleStoreId());

                // The theme reaches PopupActivity through static AppHolder fields rather than
                // intent extras, so these must be set before startActivity.
                AppHolder.selectedTheme = ((ThemeItemView) view).getData();
                AppHolder.enabled = false;
                fragment.getActivity().startActivity(new Intent(fragment.getActivity(), PopupActivity.class));
                fragment.getActivity().overridePendingTransition(R.anim.fade_in, 0);
            }
        }
    }
}
