/*
 * Acts on a tap in the navigation drawer according to the tapped item's type: it composes an
 * email, calls openMood, opens the store page, flips the notifications setting or opens one of two
 * web pages, and then closes the drawer.
 */
package com.zennetro.moodthememanager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.zennetro.moodthememanager.model.DrawerItem;
import com.zennetro.moodthememanager.views.DrawerItemView;

/**
 * Does what a drawer item's type says, then closes the drawer.
 */
class MainItemClickListener implements AdapterView.OnItemClickListener
{
    private final MainActivity activity;

    MainItemClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes drawerItems directly, so that list must be in the same order as the
        // rows the drawer shows.
        DrawerItem item = activity.drawerItems.get(position);
        int type = item.getType();
        if (type == DrawerItem.TYPE_DEFAULT)
        {
            openUri("mailto:" + activity.getString(R.string.assistance_mail));
        }
        else if (type == DrawerItem.TYPE_ACTION)
        {
            activity.openMood();
        }
        else if (type == DrawerItem.TYPE_LINK)
        {
            openUri("market://details?id=" + activity.getPackageName());
        }
        else if (type == DrawerItem.TYPE_NOTIFICATIONS)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MoodThemeApplication.getContext());
            // The setting reads as true when it was never saved, so the first tap turns
            // notifications off; the new value is stored, and the row, which must be a
            // DrawerItemView, shows it on its switch.
            boolean enabled = !prefs.getBoolean("enable_notifications", true);
            prefs.edit().putBoolean("enable_notifications", enabled).apply();
            ((DrawerItemView) view).getSwitch().setChecked(enabled);
        }
        else if (type == DrawerItem.TYPE_INFO)
        {
            openUri(activity.getString(R.string.privacy_url));
        }
        else if (type == DrawerItem.TYPE_SETTING)
        {
            openUri(activity.getString(R.string.legal_url));
        }

        // The drawer closes after every tap, including a type that none of the branches above
        // handles.
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        if (drawerLayout != null)
            drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * When no app can handle the URI, the exception is only printed and the user sees nothing.
     */
    private void openUri(String uri)
    {
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
