/*
 * Shows dialog 2 for an item with no looked-up details: title and description come from the item,
 * and the artist, album, year and shoutcast fields are empty. Unlike the TrackInfo callback,
 * prepareTrackInfoDialog runs before the fields are set.
 */
package com.IxleRex;

final class Audio492410$18 implements Runnable {
	final /* synthetic */ Audio492410 this$0;
	final /* synthetic */ AudioItem item;

	Audio492410$18(Audio492410 activity, AudioItem audioItem) {
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio492410.clearTrackInfo(this$0);
		Audio492410.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio492410.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
