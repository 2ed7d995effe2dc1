/*
 * Feeds ThemeInfo entries into reusable ThemeItemView rows and decides, row by row, how each
 * preview image is obtained. getView binds the theme, its name and its purchased and new banners.
 * It reloads the preview only when the view holds a different theme or has no image. A bundled
 * preview.jpg under themes/<folder>/ is used when assetExists finds it; otherwise the view loads
 * the theme from its folder. setThemes swaps the list and triggers a redraw.
 */
package com.zennetro.moodthememanager.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zennetro.moodthememanager.model.ThemeInfo;
import com.zennetro.moodthememanager.views.ThemeItemView;

import java.io.IOException;
import java.util.List;

public class ThemeListAdapter extends BaseAdapter {

	private Context context;
	private List<ThemeInfo> themes;
	 
	public ThemeListAdapter(Context context, List<ThemeInfo> themes) {
		this.context = context;
		this.themes = themes;
	}
	
	synchronized public void setThemes(List<ThemeInfo> themes)
	{
		this.themes = themes;
		// Notifying makes the attached list call getCount and getView again against the new list.
		this.notifyDataSetChanged();
	}
	
	public List<ThemeInfo> getThemes()
	{
		return themes;
	}

	@Override
	public int getCount() {
		return (themes == null) ? 0 : themes.size();
	}

	public ThemeInfo getThemeAt(int position) {
		if (themes != null && themes.size() != 0 && position < themes.size()
				&& position >= 0)
			return (themes.get(position));
		else
			return (null);
	}

	@Override
	public Object getItem(int position) {
		return getThemeAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		boolean sameData=false;
		
		if (view == null) {
			view = new ThemeItemView(context);
		}
		
		// The check compares references, so a recycled view already showing this same ThemeInfo
		// object skips the preview reload below.
		if( ((ThemeItemView)view).getData() != null && getThemeAt(position) == ((ThemeItemView)view).getData())
			sameData = true;
		
		((ThemeItemView)view).setData(getThemeAt(position));

		((ThemeItemView)view).setNameToDisplay(getThemeAt(position).getName());
		
		((ThemeItemView)view).setAsPurchased(
				((getThemeAt(position).purchased || getThemeAt(position).isOwned() 
				|| getThemeAt(position).isFree() || ThemeInfo.allUnlocked)?true:false));
		
		((ThemeItemView)view).updateBanner();
		
		((ThemeItemView)view).setAsNew(getThemeAt(position).isNewFlag());

		if(!sameData || ((ThemeItemView)view).previewImage.getDrawable() == null)
		{
			if(!assetExists("themes/"+getThemeAt(position).getFolder()+"/preview.jpg"))
			{
				((ThemeItemView)view).setPreviewWithPath("");
				((ThemeItemView)view).fadeIn();
				((ThemeItemView)view).loadTheme(context,getThemeAt(position).getFolder());
			}
			else if(assetExists("themes/"+getThemeAt(position).getFolder()+"/preview.jpg"))
			{
				((ThemeItemView)view).fadeIn();
				((ThemeItemView)view).cancelLoad();
				((ThemeItemView)view).setPreviewWithPath(getThemeAt(position).getPreviewPath());
			}
		}

		return view;
	}
	
	public boolean assetExists(String filePath)
	{
		boolean exist;
		try  
		{
			// Opening and closing the asset is the existence test; any IOException, including a
			// missing file, reports false.
			context.getAssets().open(filePath).close();
			exist=true;
		}  
		catch (IOException e)
		{  
			exist=false;
		}  
		return exist;
	}

}
