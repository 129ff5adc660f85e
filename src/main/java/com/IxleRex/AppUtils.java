package com.IxleRex;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AppUtils {

	private AppUtils() {
	}

	/**
	 * The application's label resource, handed back to getAppName.
	 */
	public static int getAppLabelRes(Context c) {
		return c.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context c, int labelRes) {
		if (labelRes != 0) {
			return c.getString(labelRes);
		}
		return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
	}

	/**
	 * Copies all of in to out, then closes both.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			try {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
