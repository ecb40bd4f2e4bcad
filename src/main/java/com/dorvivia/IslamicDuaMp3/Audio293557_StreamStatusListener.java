package com.dorvivia.IslamicDuaMp3;

final class Audio293557_StreamStatusListener implements MetadataLoadTask.ResultListener {
	Audio293557_StreamStatusListener(final Audio293557 paramAudio, final AudioItem paramAudioItem) {
		audio = paramAudio;
		item  = paramAudioItem;
	}

	@Override
	public final void onResult(AudioResult paramAudioResult) {
		audio.showTrackInfo(item, paramAudioResult);
	}

	@Override
	public final void onStatus(String paramString, int paramInt) {
		// Only status codes -3 and -1 store the string in lastErrorPage. Every other code is
		// ignored.
		switch (paramInt) {
		default:
			break;
		case -3:
			/* FALLTHROUGH */
		case -1:
			audio.lastErrorPage = paramString;
			break;
		}
	}

	final Audio293557 audio;
	final AudioItem item;
}
