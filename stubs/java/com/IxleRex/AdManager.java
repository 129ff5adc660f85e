// Stand-in for the ad service: it shows no ads. loadBanner only hides the ad container.
package com.IxleRex;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	public static void loadBanner(Activity a, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void clearAds() {
	}
}
