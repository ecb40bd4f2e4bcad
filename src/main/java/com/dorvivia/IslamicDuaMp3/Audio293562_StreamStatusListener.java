package com.dorvivia.IslamicDuaMp3;

final class Audio293562_StreamStatusListener implements MetadataLoadTask.ResultListener {
	Audio293562_StreamStatusListener(final Audio293562 paramAudio, final AudioItem paramAudioItem) {
		audio = paramAudio;
		item  = paramAudioItem;
	}

	@Override
	public final void onResult(AudioResult paramAudioResult) {
		audio.postTrackInfo(item, paramAudioResult);
	}

	@Override
	public final void onStatus(String paramString, int paramInt) {
		// Only status codes -3 and -1 store the string in lastTrackInfoHtml. Every other code is
		// ignored.
		switch (paramInt) {
		default:
			break;
		case -3:
			/* FALLTHROUGH */
		case -1:
			audio.lastTrackInfoHtml = paramString;
			break;
		}
	}

	final Audio293562 audio;
	final AudioItem item;
}
