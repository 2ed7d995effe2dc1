package com.zennetro.moodthememanager.model;

import android.graphics.Color;

public class ThemeInfo {
	private int order;
	private String previewPath;
	private String folder;
	private String name;

	//flags
	private String author = "";
	private boolean isFree = false;
	private boolean isNew = false;
	private int color = 0;
	private boolean isPaid = false;
	private boolean isVisible = true;
	private boolean isLocked = false;
	private boolean isBeta = false;
	private boolean isHighlighted = false;
	private boolean isExclusive = false;
	private boolean isSponsored = false;
	private boolean isAnimated = false;
	private boolean isPromoted = false;
	private boolean isTrending = false;
	private boolean isEditable = false;
	private int priority = 0;

	public boolean purchased=false;
	private boolean owned = false;
	private boolean isPremium = false;

	//selected flag
	private boolean selected = false;

	public boolean hidden = false;

	public static int KIND_STANDARD = 0;
	public static int KIND_PREMIUM = 1;

	/**
	 * A single switch shared by all instances. When it is set, ThemeListAdapter shows every theme
	 * as purchased.
	 */
	public static boolean allUnlocked = false;

	/**
	 * Flags arrive as strings. Only the exact lowercase "true" sets a flag; null or any other text
	 * keeps the default.
	 */
	public ThemeInfo(int order, String previewPath, String folderName, String name, String author
			, String isFree, String isPremium, String isNew, String rgb, String isPaid, String isVisible
			, String isLocked, String isBeta, String isHighlighted, String isExclusive, String isSponsored
			, String isAnimated, String isPromoted, String isTrending, String isEditable, String priority)
	{
		this.order = order;
		this.previewPath = previewPath;
		this.folder = folderName;
		this.name = name;
		// A null or empty author keeps the default empty string.
		if(author != null && !author.equals(""))
			this.author = author;
		if(isFree != null && isFree.equals("true"))
			this.isFree = true;
		if(isNew != null && isNew.equals("true"))
			this.isNew = true;
		try
		{
			// rgb is read as six hex digits "RRGGBB", so "FF8000" gives r=255, g=128, b=0.
			// Characters after the sixth are ignored. A null, short or non-hex value is caught and
			// leaves color 0.
			int r = Integer.parseInt(rgb.substring(0,2),16);
			int g = Integer.parseInt(rgb.substring(2,4),16);
			int b = Integer.parseInt(rgb.substring(4,6),16);
			this.color = Color.rgb(r, g, b);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if(isPaid != null && isPaid.equals("true"))
			this.isPaid = true;
		// Visibility works the other way round. Only the exact "false" hides the theme; null or
		// other text keeps it visible.
		if(isVisible != null && isVisible.equals("false"))
			this.isVisible = false;
		if(isLocked != null && isLocked.equals("true"))
			this.isLocked = true;
		if(isBeta != null && isBeta.equals("true"))
			this.isBeta = true;
		if(isHighlighted != null && isHighlighted.equals("true"))
			this.isHighlighted = true;
		if(isExclusive != null && isExclusive.equals("true"))
			this.isExclusive = true;
		if(isSponsored != null && isSponsored.equals("true"))
			this.isSponsored = true;
		if(isAnimated != null && isAnimated.equals("true"))
			this.isAnimated = true;
		if(isPromoted != null && isPromoted.equals("true"))
			this.isPromoted = true;
		if(isTrending != null && isTrending.equals("true"))
			this.isTrending = true;
		if(isEditable != null && isEditable.equals("true"))
			this.isEditable = true;
		if(priority != null)
		{
			// When present, priority must be a decimal integer. Other text throws
			// NumberFormatException out of the constructor. A null priority keeps 0.
			this.priority = Integer.valueOf(priority);
		}

		if(isPremium != null && isPremium.equals("true"))
			this.isPremium = true;

	}

	public int getOrder() {
		return order;
	}

	public String getPreviewPath() {
		return previewPath;
	}

	public String getFolder() {
		return folder;
	}

	public String getName() {
		return name;
	}

	public String getAuthor()
	{ return author; }

	public boolean isFree()
	{ return isFree; }

	public boolean isOwned() {
		return owned;
	}

	public void setOwned(boolean owned) {
		this.owned = owned;
	}

	public boolean isPremiumFlag() {
		return isPremium;
	}

	public boolean isPaidFlag()
	{ return isPaid; }

	public boolean isVisibleFlag()
	{ return isVisible; }

	public boolean isLockedFlag()
	{ return isLocked; }

	public boolean isBetaFlag()
	{ return isBeta; }

	public boolean isHighlightedFlag()
	{ return isHighlighted; }

	public boolean isPromotedFlag()
	{ return isPromoted; }

	public boolean isAnimatedFlag()
	{ return isAnimated; }

	public boolean isTrendingFlag()
	{ return isTrending; }

	public boolean isEditableFlag()
	{ return isEditable; }

	public int getColor() {
		return color;
	}

	public boolean isNewFlag() {
		return isNew;
	}

	/**
	 * set if the theme is selected or not
	 * @param selected
	 */
	public void setSelected(boolean selected)
	{ this.selected = selected; }

	/**
	 *
	 * @return true if the theme is already selected or false
	 */
	public boolean isSelected()
	{ return selected; }
}
