/*
 * Holds one colour choice: a background colour resource id and a foreground theme, white or black.
 * Static tables map each theme to its favourite icon drawable and to its text colour resource.
 * getForegroundColorId looks a theme up in the text colour table.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.util.SparseIntArray;

import com.weldenor.aladdinsettopbox.R;

public class ColorTheme {

	public static final int THEME_WHITE = 0;
	public static final int THEME_BLACK = 1;

	public static final SparseIntArray THEME_DRAWABLES = new SparseIntArray(2);
	public static final SparseIntArray THEME_FOREGROUND_COLORS;

	static {
		THEME_DRAWABLES.put(THEME_WHITE, R.drawable.settopicon_fav_on);
		THEME_DRAWABLES.put(THEME_BLACK, R.drawable.settopicon_fav_on2);
		THEME_FOREGROUND_COLORS = new SparseIntArray(2);
		THEME_FOREGROUND_COLORS.put(THEME_WHITE, R.color.tile_text_color1);
		THEME_FOREGROUND_COLORS.put(THEME_BLACK, R.color.tile_text_color2);
	}

	public ColorTheme(int backgroundColorId, int foregroundTheme) {
		this.backgroundColorId = backgroundColorId;
		this.foregroundTheme = foregroundTheme;
	}

	/**
	 * Android R.color constant
	 */
	private int backgroundColorId;

	/**
	 * THEME_WHITE or THEME_BLACK
	 */
	private int foregroundTheme;

	public int getBackgroundColorId() {
		return backgroundColorId;
	}

	public void setBackgroundColorId(int backgroundColorId) {
		this.backgroundColorId = backgroundColorId;
	}

	public int getForegroundColorTheme() {
		return foregroundTheme;
	}

	public void setForegroundTheme(int foregroundTheme) {
		this.foregroundTheme = foregroundTheme;
	}

	/**
	 * SparseIntArray.get returns 0 for a theme not in the table, so only THEME_WHITE and
	 * THEME_BLACK give a real resource id.
	 */
	public static int getForegroundColorId(int theme) {
		return THEME_FOREGROUND_COLORS.get(theme);
	}
}
