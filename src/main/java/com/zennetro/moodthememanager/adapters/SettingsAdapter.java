/*
 * Builds the settings rows of the drawer from a list of DrawerItem objects, each shown in a
 * reusable DrawerItemView whose layout follows the item's type. getView sets the type first and
 * then fills only the parts that type uses. A none item gets nothing, a header gets a fixed image,
 * and every other item gets an icon, a title and a switch that is shown only for the notifications
 * entry.
 */
package com.zennetro.moodthememanager.adapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zennetro.moodthememanager.MoodThemeApplication;
import com.zennetro.moodthememanager.R;
import com.zennetro.moodthememanager.model.DrawerItem;
import com.zennetro.moodthememanager.views.DrawerItemView;

import java.util.List;

public class SettingsAdapter extends BaseAdapter {

	private Context context;
	private List<DrawerItem> items;
	 
	public SettingsAdapter(Context context,List<DrawerItem> items) {
		this.context=context;
		this.items=items;
	}
 
	@Override
	public int getCount() {
		// A null list reports zero rows.
		return items!=null ? items.size() : 0;
	}
 
	public DrawerItem getItemAt(int position) {
		if(position >= 0 && position<items.size())
			return (items.get(position));
		else
			return null;
	}
 
	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		
		View view = convertView;
		
		// A recycled view keeps whatever the previous row put in it, so each branch below rewrites
		// the parts its type displays.
		if (view == null) {

			view = new DrawerItemView(context);
		}

		((DrawerItemView)view).setType(items.get(position).getType());
		if(items.get(position).getType() == DrawerItem.TYPE_NONE)
		{
			//nothing to do
		}
		else if(items.get(position).getType() == DrawerItem.TYPE_HEADER)
		{
			((DrawerItemView)view).getHeaderView().setImageResource(R.mipmap.toolbar_brushes);
		}
		else
		{
			//if it's a notification switch option
			if(items.get(position).getType() == DrawerItem.TYPE_NOTIFICATIONS)
			{
				// The switch mirrors the stored enable_notifications preference, read through the
				// application-wide context; a preference that was never saved counts as on.
				Boolean enabled = PreferenceManager.getDefaultSharedPreferences(MoodThemeApplication.getContext()).getBoolean("enable_notifications", true);
				((DrawerItemView) view).getSwitch().setVisibility(View.VISIBLE);
				((DrawerItemView) view).getSwitch().setChecked(enabled);
			}
			else
				((DrawerItemView) view).getSwitch().setVisibility(View.GONE);
			((DrawerItemView)view).getIconView().setImageResource(items.get(position).getIconRes());
			((DrawerItemView)view).getTitleView().setText(items.get(position).getTitle());
		}
		
		
		return view;
	}
}
