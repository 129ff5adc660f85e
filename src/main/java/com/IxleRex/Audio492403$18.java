/*
 * Opens the track info dialog with only the item's title and description and every other field
 * blank, the same as a null result in the loaded callback.
 */
package com.IxleRex;

final class TrackInfoFallback implements Runnable {
	final Audio492403 owner;
	final AudioItem	 item;

	TrackInfoFallback(Audio492403 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideWaitMessage();
		owner.disableViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfoTimeStamp();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
