package com.dorvivia.IslamicDuaMp3;

final class Audio293557_TrackTagsListener implements TrackInfoListener {
	Audio293557_TrackTagsListener(final Audio293557 paramAudio, final AudioItem paramAudioItem) {
		audio = paramAudio;
		item  = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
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

	final Audio293557 audio;
	final AudioItem item;
}
