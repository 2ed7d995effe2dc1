/*
 * Describes one row of a drawer or settings list: a type code, a title and an icon resource id.
 * All three are set once in the constructor and only read through getters.
 */
package com.zennetro.moodthememanager.model;

public class DrawerItem {

	/**
	 * Compared by value in SettingsAdapter. The negative types mark header and empty rows, which
	 * show no icon or title.
	 */
	public static int TYPE_HEADER = -2;
	public static int TYPE_NONE = -1;
	public static int TYPE_DEFAULT = 0;
	public static int TYPE_SETTING = 1;
	public static int TYPE_ACTION = 2;
	public static int TYPE_LINK = 3;
	public static int TYPE_INFO = 4;
	public static int TYPE_NOTIFICATIONS = 5;

	private int type;
	private String title;
	private int iconRes;

	public DrawerItem(int type, String title, int iconRes) {
		this.type = type;
		this.title = title;
		this.iconRes = iconRes;
	}

	public String getTitle() {
		return title;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getType() {
		return type;
	}
}
