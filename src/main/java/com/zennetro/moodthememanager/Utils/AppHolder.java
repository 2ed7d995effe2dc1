package com.zennetro.moodthememanager.Utils;

public class AppHolder 
{
	/**
	 * Shared mutable slot; it stays null until assigned, so getInstance may return null.
	 */
	public static com.zennetro.moodthememanager.model.ThemeInfo instance = null;

    public static Boolean enabled = true;
	
	public static com.zennetro.moodthememanager.model.ThemeInfo getInstance() 
	{
		return instance;
	}

}
