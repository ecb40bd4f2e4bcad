package com.dorvivia.IslamicDuaMp3;

final class Audio293562$17 implements TrackInfoListener {
	Audio293562$17(final Audio293562 paramAudio, final AudioItem paramAudioItem) {
		audio = paramAudio;
		item  = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		audio.removeDialog(3);
		Audio293562.access$5100(audio);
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
		Audio293562.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio293562.access$5300(audio);
		audio.showDialog(2);
	}

	final Audio293562 audio;
	final AudioItem item;
}
