package com.dorvivia.IslamicDuaMp3;

final class Audio293562_TrackTagsListener implements TrackInfoListener {
	Audio293562_TrackTagsListener(final Audio293562 paramAudio, final AudioItem paramAudioItem) {
		audio = paramAudio;
		item  = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.trackInfoTitle = item.title;
		if (paramTrackInfo != null) {
			audio.trackInfoArtist = paramTrackInfo.artist;
			audio.trackInfoAlbum  = paramTrackInfo.album;
			audio.trackInfoYear   = paramTrackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear   = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}

	final Audio293562 audio;
	final AudioItem item;
}
