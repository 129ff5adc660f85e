package com.IxleRex;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the music controls, read from the theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * Resource id held by the theme attribute attr; 0 when there is none.
	 */
	public static int resolveResourceId(Context c, int attr) {
		TypedValue value = new TypedValue();
		if (c.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	/**
	 * android:textColorPrimary of the theme themeResId.
	 */
	public static int getTextColor(Context c, int themeResId) {
		TypedArray a = new ContextThemeWrapper(c, themeResId).obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	public static int opaqueColor(int color) {
		return color | 0xFF000000;
	}

	/**
	 * Dim colour of the inactive controls: the accent colour's RGB at half of the text colour's opacity.
	 */
	public static int getSecondaryColor(int textColor, int accentColor) {
		return ((textColor >>> 25) << 24) | (accentColor & 0xFFFFFF);
	}

	/**
	 * Colour value of the theme attribute attr.
	 */
	public static int resolveColor(Context c, int attr) {
		TypedValue value = new TypedValue();
		c.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
