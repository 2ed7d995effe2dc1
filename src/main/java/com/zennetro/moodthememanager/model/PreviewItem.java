package com.zennetro.moodthememanager.model;

/**
 * The path is both the selection key in GalleryAdapter and the bitmap source.
 */
public class PreviewItem {
	
	public String path;

	public PreviewItem(String path)
	{
		this.path = path;
	}
}
