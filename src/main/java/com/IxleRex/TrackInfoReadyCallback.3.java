/*
 * Takes the TrackInfo found for an AudioItem, closes the info dialog, fills the info fields of
 * Audio492409 and opens the playable info dialog.
 */
package com.IxleRex;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	private static final int AUDIO_INFO_DIALOG_ID = 3;
	private static final int AUDIO_INFO_PLAYABLE_DIALOG_ID = 2;

	final Audio492409 outer;
	final AudioItem item;

	TrackInfoReadyCallback(Audio492409 audio492409, AudioItem item) {
		this.outer = audio492409;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(AUDIO_INFO_DIALOG_ID);
		outer.stopPlayback();
		outer.infoTitle = item.title;
		// A null result still opens the dialog: artist, album and year become empty strings, while
		// title and description always come from the item.
		outer.infoArtist = result != null ? result.artist : "";
		outer.infoAlbum = result != null ? result.album : "";
		outer.infoYear = result != null ? result.year : "";
		outer.infoComment = "";
		outer.infoDescription = item.description;

		outer.setMediaImage();
		outer.showingInfoDialog = true;
		outer.pausePlayback();
		outer.showDialog(AUDIO_INFO_PLAYABLE_DIALOG_ID);
	}
}
