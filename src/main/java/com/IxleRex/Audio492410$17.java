/*
 * Fills the activity's track-info fields for one item and shows dialog 2 after removing dialog 3.
 * Title and description come from the item; artist, album and year come from the lookup result, or
 * are empty when it is null; the shoutcast field is always cleared.
 */
package com.IxleRex;

final class Audio492410$17 implements TrackInfoCallback {
	final /* synthetic */ Audio492410 this$0;
	final /* synthetic */ AudioItem item;

	Audio492410$17(Audio492410 activity, AudioItem audioItem) {
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio492410.clearTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		// All fields are assigned before this call, so the views show the new values and not those
		// left by clearTrackInfo.
		Audio492410.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio492410.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
