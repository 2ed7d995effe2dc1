/*
 * Serves a fixed list of page fragments to a view pager and labels each page by its position.
 * getItem and getCount read the list passed to the constructor. getPageTitle maps a position onto
 * the order of ThemeListFragment.Section values, so the fragment list must follow that same order
 * for the titles to match their pages.
 */
package com.zennetro.moodthememanager.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zennetro.moodthememanager.R;
import com.zennetro.moodthememanager.fragments.ThemeListFragment;

import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;
    private Context context;

    public MainPagerAdapter(FragmentManager fm,List fragments, Context context) {
        super(fm);
        this.fragments=fragments;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list yields null instead of throwing.
        return ((position<fragments.size()&&position>=0) ? fragments.get(position) : null);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        String title=null;
        // Position must be below the number of Section values, or this throws
        // ArrayIndexOutOfBoundsException; a section outside the three cases below leaves the title
        // null.
        ThemeListFragment.Section section = ThemeListFragment.Section.values()[position];
        switch(section)
        {
            case eThemes:
                title = context.getString(R.string.theme);
                break;
            case ePurchased:
                title = context.getString(R.string.purchased);
                break;
            case eHistory:
                title = context.getString(R.string.history);
                break;
        }
        return title;
    }
}
