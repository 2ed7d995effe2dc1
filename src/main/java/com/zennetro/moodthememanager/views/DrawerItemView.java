/*
 * A navigation-drawer row that inflates item_drawer into itself. setType shows exactly one of
 * three areas: the header image, the separator or the content area. Callers fill in the icon,
 * title, header image and switch through the getters. Visibility persists between calls, so a
 * reused row needs setType again whenever its item type changes.
 */
package com.zennetro.moodthememanager.views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennetro.moodthememanager.R;
import com.zennetro.moodthememanager.model.DrawerItem;

public class DrawerItemView extends RelativeLayout
{
    private TextView titleView;
    private ImageView iconView;
    private FrameLayout separatorView;
    private View contentView;
    private ImageView headerView;
    private SwitchCompat switchView;

    public DrawerItemView(Context context)
    {
        super(context);
        View.inflate(context, R.layout.item_drawer, this);
        titleView = findViewById(R.id.drawer_text);
        iconView = findViewById(R.id.drawer_icon);
        separatorView = findViewById(R.id.drawer_separator);

        headerView = findViewById(R.id.drawer_header);

        contentView = findViewById(R.id.drawer_content);

        switchView = findViewById(R.id.drawer_switch);
    }

    /**
     * TYPE_NONE shows only the separator, and TYPE_HEADER shows only the header. Every other
     * value, including unknown ones, shows the content area.
     */
    public void setType(int type)
    {
        if (type == DrawerItem.TYPE_NONE)
        {
            headerView.setVisibility(View.GONE);
            separatorView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }
        else if (type == DrawerItem.TYPE_HEADER)
        {
            headerView.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
        }
        else
        {
            headerView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.GONE);
        }
    }

    public ImageView getIconView(){
        return iconView;
    }

    public ImageView getHeaderView() {
        return headerView;
    }

    public TextView getTitleView(){
        return titleView;
    }

    public SwitchCompat getSwitch() {
        return switchView;
    }
}
