/*
 * Backs a grid of device images that the user picks for the slideshow. The selection starts as the
 * stored slideshow paths. Each position gets a new or recycled GalleryItemView, highlighted when
 * its path is in selectedNames. toggleSelection updates that list and the cell together, and since
 * selectedNames is public, code outside the adapter reads or changes the choice directly.
 */
package com.zennetro.moodthememanager.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zennetro.moodthememanager.Utils.SurfaceThemeManager;
import com.zennetro.moodthememanager.model.PreviewItem;
import com.zennetro.moodthememanager.widgets.GalleryItemView;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

	private Context context;
	private List<PreviewItem> items;
	public List<String> selectedNames;
	 
	/**
	 * Copies the stored slideshow photo list into a new list, so toggling selections here never changes the
	 * list that SurfaceThemeManager returned.
	 */
	public GalleryAdapter(Context context,List<PreviewItem> items) {
		this.context=context;
		this.items=items;
		selectedNames = new ArrayList<String>();
		// A null result means nothing is stored and leaves the selection empty.
		List<String> selected = SurfaceThemeManager.getSlideshowPaths();
		if(selected != null)
			for(String sel : selected)
			{
				selectedNames.add(sel);
			}
	}
 
	@Override
	public int getCount() {
		// A null item list makes the grid empty instead of failing.
		return items!=null ?items.size() : 0;
	}
 
	public PreviewItem getItemAt(int position) {
		// A null list or an out-of-range position gives null instead of throwing.
		if(items!=null && position >= 0 && position<items.size())
		{
			return (items.get(position));
		}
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
		
		if (view == null) {

			// A new cell has a null lastPath, so it always loads its bitmap below.
			view = new GalleryItemView(context);
		}
		
		((GalleryItemView)view).item = items.get(position);
		// Selection is keyed by path, so items that share a path are highlighted together.
		if(selectedNames.contains(((GalleryItemView)view).item.path))
		{
			((GalleryItemView)view).setItemSelected(true);
		}
		else
		{
			((GalleryItemView)view).setItemSelected(false);
		}
		// A recycled view keeps its bitmap when it last showed the same path. It reloads only on
		// the first bind or when the path changes.
		if(((GalleryItemView)view).getLastPath() == null)
        	((GalleryItemView)view).setBitmap(items.get(position).path);
		else if(!((GalleryItemView)view).getLastPath().equals(items.get(position).path))
        	((GalleryItemView)view).setBitmap(items.get(position).path);

		return view;
	}
	
	/**
	 * Flips the path's membership in selectedNames and the view's highlight together, so the two
	 * stay in step.
	 */
	public void toggleSelection(GalleryItemView v)
	{
		// Checked by path, so toggling one cell also selects or clears every item with the same
		// path, though only this cell's highlight changes until the others are bound again.
		if(selectedNames.contains(v.item.path))
		{
			//unselect
			v.setItemSelected(false);
			selectedNames.remove(v.item.path);
		}
		else
		{
			//select
			v.setItemSelected(true);
			selectedNames.add(v.item.path);
		}
	}
}
