/*
 * Forwards a finished download for one track to the owner's processDownloadResults. It also keeps
 * the page text from a status report in lastBadHtml, but only for two return codes.
 */
package com.IxleRex;

final class TrackInfoDownloadCallback implements Downloader.Callback {
	final Audio492403 owner;
	final AudioItem	 item;

	TrackInfoDownloadCallback(Audio492403 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		owner.processDownloadResults(item, result);
	}

	@Override
	public final void onDownloadStatus(String html, int returnCode) {
		// the returned page is kept only for these two codes
		if (returnCode == -3
				|| returnCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
