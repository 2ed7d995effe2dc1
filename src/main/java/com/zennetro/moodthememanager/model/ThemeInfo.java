/*
 * Holds one theme's catalogue entry, built from text attributes that the constructor turns into
 * typed fields. Each flag keeps its default unless the text is exactly "true", or exactly "false"
 * for visibility. Display and store data are fixed after construction, while owned, selected,
 * purchased and hidden can change later. The static allUnlocked switch applies to every instance
 * at once.
 */
package com.zennetro.moodthememanager.model;

import android.graphics.Color;

public class ThemeInfo {
	private int kind;
	private String previewPath;
	private String folder;
	private String name;

	//flags
	private String googleStoreId = "";
	private boolean comingSoon = false;
	private boolean isNew = false;
	/**
	 * Packed colour built from the rgb attribute; it stays 0 when that attribute cannot be parsed.
	 */
	private int color = 0;
	private boolean infoTime = false;
	/**
	 * Starts true, unlike the other flags, so a missing value or anything other than "false" keeps
	 * the theme visible.
	 */
	private boolean isVisible = true;
	private boolean infoCalendar = false;
	private boolean infoWeather = false;
	private boolean infoTemperature = false;
	private boolean infoCompass = false;
	private boolean infoMovie = false;
	private boolean infoHoroscope = false;
	private boolean infoGame = false;
	private boolean infoNation = false;
	private boolean infoSlideshow = false;
	private int slideshowLimit = 0;

	/**
	 * Public and mutable; ThemeListAdapter shows a theme as purchased when this flag, owned, free
	 * or allUnlocked is set.
	 */
	public boolean purchased=false;
	private boolean owned = false;
	private boolean free = false;

	//selected flag
	private boolean selected = false;

	public boolean hidden = false;

	/**
	 * Values expected for the kind passed to the constructor and returned by getKind.
	 */
	public static int KIND_STANDARD = 0;
	public static int KIND_PREMIUM = 1;

	/**
	 * Shared by all ThemeInfo objects; while it is true, the list adapter shows every theme as
	 * purchased.
	 */
	public static boolean allUnlocked = false;

	public ThemeInfo(int kind, String previewPath, String folderName, String name, String googleStoreId
			, String comingSoon, String free, String isNew, String rgb, String infoTime, String isVisible
			, String infoCalendar, String infoWeather, String infoTemperature, String infoCompass, String infoMovie
			, String infoHoroscope, String infoGame, String infoNation, String infoSlideshow, String slideshowLimit)
	{
		this.kind = kind;
		this.previewPath = previewPath;
		this.folder = folderName;
		this.name = name;
		// A null or empty store id keeps the default empty string.
		if(googleStoreId != null && !googleStoreId.equals(""))
			this.googleStoreId = googleStoreId;
		// Matching is case-sensitive, so "True" or "TRUE" leave the flag off, and null counts as
		// absent; the same holds for every flag below.
		if(comingSoon != null && comingSoon.equals("true"))
			this.comingSoon = true;
		if(isNew != null && isNew.equals("true"))
			this.isNew = true;
		try
		{
			// Reads the first six characters as three hex pairs, for example "FF8000" gives r=255,
			// g=128, b=0; a leading '#' shifts the pairs so that "#F" fails to parse.
			int r = Integer.parseInt(rgb.substring(0,2),16);
			int g = Integer.parseInt(rgb.substring(2,4),16);
			int b = Integer.parseInt(rgb.substring(4,6),16);
			this.color = Color.rgb(r, g, b);
		}
		catch (Exception e)
		{
			// Null, too-short or non-hex rgb text ends up here and leaves color at 0 instead of
			// failing the constructor.
			e.printStackTrace();
		}

		if(infoTime != null && infoTime.equals("true"))
			this.infoTime = true;
		if(isVisible != null && isVisible.equals("false"))
			this.isVisible = false;
		if(infoCalendar != null && infoCalendar.equals("true"))
			this.infoCalendar = true;
		if(infoWeather != null && infoWeather.equals("true"))
			this.infoWeather = true;
		if(infoTemperature != null && infoTemperature.equals("true"))
			this.infoTemperature = true;
		if(infoCompass != null && infoCompass.equals("true"))
			this.infoCompass = true;
		if(infoMovie != null && infoMovie.equals("true"))
			this.infoMovie = true;
		if(infoHoroscope != null && infoHoroscope.equals("true"))
			this.infoHoroscope = true;
		if(infoGame != null && infoGame.equals("true"))
			this.infoGame = true;
		if(infoNation != null && infoNation.equals("true"))
			this.infoNation = true;
		if(infoSlideshow != null && infoSlideshow.equals("true"))
			this.infoSlideshow = true;
		if(slideshowLimit != null)
		{
			// When present, the slideshow limit must be a decimal integer. Other text throws
			// NumberFormatException out of the constructor. A null limit keeps 0.
			this.slideshowLimit = Integer.valueOf(slideshowLimit);
		}

		// Free themes are shown as purchased by the list adapter even when neither owned nor
		// purchased is set.
		if(free != null && free.equals("true"))
			this.free = true;

	}

	public int getKind() {
		return kind;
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

	public String getGoogleStoreId()
	{ return googleStoreId; }

	public boolean isComingSoon()
	{ return comingSoon; }

	public boolean isOwned() {
		return owned;
	}

	/**
	 * Ownership is the only purchase state with a setter; purchased is written directly through
	 * its public field.
	 */
	public void setOwned(boolean owned) {
		this.owned = owned;
	}

	public boolean isFree() {
		return free;
	}

	public boolean isTimeFlag()
	{ return infoTime; }

	public boolean isVisibleFlag()
	{ return isVisible; }

	public boolean isCalendarFlag()
	{ return infoCalendar; }

	public boolean isWeatherFlag()
	{ return infoWeather; }

	public boolean isTemperatureFlag()
	{ return infoTemperature; }

	public boolean isGameFlag()
	{ return infoGame; }

	public boolean isHoroscopeFlag()
	{ return infoHoroscope; }

	public boolean isNationFlag()
	{ return infoNation; }

	public boolean isSlideshowFlag()
	{ return infoSlideshow; }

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
