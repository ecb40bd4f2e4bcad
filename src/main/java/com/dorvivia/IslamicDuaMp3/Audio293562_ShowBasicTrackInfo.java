package com.dorvivia.IslamicDuaMp3;

final class Audio293562_ShowBasicTrackInfo implements Runnable {
	Audio293562_ShowBasicTrackInfo(final Audio293562 paramAudio, final AudioItem paramAudioItem) {
		audio = paramAudio;
		item  = paramAudioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio293562 audio;
	final AudioItem item;
}
