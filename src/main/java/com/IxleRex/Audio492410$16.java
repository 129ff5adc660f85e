/*
 * Stream-info callback for one item: on success it passes the activity, item and info to
 * Audio492410.showTrackInfo; on error codes -3 or -1 it keeps the returned HTML in lastBadHtml,
 * and other errors are ignored.
 */
package com.IxleRex;

final class Audio492410$16 implements StreamInfoTask2.Callback {
	final /* synthetic */ Audio492410 this$0;
	final /* synthetic */ com.IxleRex.AudioItem item;

	Audio492410$16(Audio492410 activity, com.IxleRex.AudioItem audioItem) {
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void onShoutcastInfo(com.IxleRex.ShoutcastInfo info) {
		Audio492410.showTrackInfo(this$0, item, info);
	}

	@Override
	public final void onError(String html, int err) {
		if (err == -3 || err == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
