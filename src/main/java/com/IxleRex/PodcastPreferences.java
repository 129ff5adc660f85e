package com.IxleRex;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public class PodcastPreferences {
	public static PlayerType getPlayerType(Context c) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(c)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
