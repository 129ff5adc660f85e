/*
 * Opens the playable info dialog for an AudioItem using only its own title and description, with
 * artist, album, year and comment cleared to empty strings.
 */
package com.IxleRex;

final class TrackInfoFallbackRunnable implements Runnable {
    private static final int AUDIO_INFO_DIALOG_ID = 3;
    private static final int AUDIO_INFO_PLAYABLE_DIALOG_ID = 2;

    final Audio492409 outer;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Audio492409 audio492409, AudioItem audio) {
      this.outer = audio492409;
      this.item = audio;
      }

    @Override
		public final void run() {
			outer.removeDialog(AUDIO_INFO_DIALOG_ID);
			outer.stopPlayback();
			outer.pausePlayback();
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
			outer.infoComment = "";
			outer.infoDescription = item.description;
			outer.setMediaImage();
			// The flag is set before showDialog, which opens dialog 2 after dialog 3 has been
			// removed.
			outer.showingInfoDialog = true;
			outer.showDialog(AUDIO_INFO_PLAYABLE_DIALOG_ID);
		}
  };
