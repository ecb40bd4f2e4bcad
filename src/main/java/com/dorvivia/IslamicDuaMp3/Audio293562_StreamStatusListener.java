package com.dorvivia.IslamicDuaMp3;

final class Audio293562_StreamStatusListener implements MetadataLoadTask.ResultListener {
	Audio293562_StreamStatusListener(final Audio293562 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		audio.postTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String url, int status) {
		// A bad page, or one that is not a status page, keeps the stream url in lastBadStatusUrl,
		// so that it is not fetched again. A network error is not kept.
		switch (status) {
		default:
			break;
		case MetadataLoadTask.STATUS_BAD_PAGE:
			/* FALLTHROUGH */
		case MetadataLoadTask.STATUS_NOT_A_STATUS_PAGE:
			audio.lastBadStatusUrl = url;
			break;
		}
	}

	final Audio293562 audio;
	final AudioItem item;
}
