/*
 * Links the drawer to the toolbar's toggle button and makes MainActivity rebuild its options menu
 * each time the drawer comes to rest open or closed.
 */
package com.zennetro.moodthememanager;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Drawer toggle bound to the toolbar; the options menu is rebuilt when the drawer opens or closes.
 */
class DrawerToggle extends ActionBarDrawerToggle
{
    private final MainActivity mainActivity;

    DrawerToggle(MainActivity mainActivity, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                 int openDrawerContentDescRes, int closeDrawerContentDescRes)
    {
        // The base toggle works from the passed activity and drawer; mainActivity is kept
        // separately only to invalidate the menu.
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        super.onDrawerOpened(drawerView);
        // super runs first so the toggle updates its own state; invalidating then makes the menu
        // be prepared again, so its items can follow the drawer state.
        mainActivity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        super.onDrawerClosed(drawerView);
        mainActivity.supportInvalidateOptionsMenu();
    }
}
