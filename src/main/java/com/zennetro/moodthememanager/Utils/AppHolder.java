package com.zennetro.moodthememanager.Utils;

public class AppHolder 
{
	/**
	 * Shared mutable slot; it stays null until assigned, so getSelectedTheme may return null.
	 */
	public static com.zennetro.moodthememanager.model.ThemeInfo selectedTheme = null;

    public static Boolean enabled = true;
	
	public static com.zennetro.moodthememanager.model.ThemeInfo getSelectedTheme() 
	{
		return selectedTheme;
	}

}
