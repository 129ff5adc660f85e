/*
 * Forwards the outcome of a stream info request for one AudioItem to Audio492409; errors are kept
 * only for some ids.
 */
package com.IxleRex;

final class TrackInfoDownloadCallback implements StreamInfoTask2.Callback {
	final Audio492409 outer;
	final AudioItem item;

	TrackInfoDownloadCallback(Audio492409 audio492409, AudioItem audio) {
		this.outer = audio492409;
		this.item = audio;
	}
	
	// Called with the retrieved stream info
	@Override
	public final void onInfoReceived(ShoutcastInfo result) {
		outer.onStreamInfoReceived(item, result);
	}

	@Override
	public final void onError(String error, int error_id) { 
		// Only ids -3 and -1 store the message in streamInfoError; every other error id is
		// ignored.
		if ((error_id == -3)
				|| (error_id == -1)) {
			outer.streamInfoError = error;
		}
	}
}
