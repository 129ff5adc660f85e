package com.IxleRex;

import android.content.Context;

public final class AppUtils {

	private AppUtils() {
	}

	/**
	 * The application's label resource, handed back to getAppName.
	 */
	public static int getThemeColor(Context c) {
		return c.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context c, int labelRes) {
		if (labelRes != 0) {
			return c.getString(labelRes);
		}
		return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
	}
}
