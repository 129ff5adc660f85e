/*
 * When track info arrives, it closes dialog 3 and the wait message and fills the owner's fields
 * from the item and the loaded artist, album and year. It then disables the views and shows dialog
 * 2.
 */
package com.IxleRex;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio492403 owner;
	final AudioItem	 item;

	TrackInfoLoadedCallback(Audio492403 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideWaitMessage();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfoTimeStamp();
		owner.showingTrackInfo = true;
		owner.disableViews();
		owner.showDialog(2);
	}
}
