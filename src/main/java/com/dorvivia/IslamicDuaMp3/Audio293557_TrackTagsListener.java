/*
 * Fills the track info fields once a tag read ends. Title and description come from the captured
 * item, and artist, album and year come from the TrackInfo. It then swaps DIALOG_GET_TRACK_INFO
 * for DIALOG_TRACK_INFO.
 */
package com.dorvivia.IslamicDuaMp3;

final class Audio293557_TrackTagsListener implements TrackInfoListener {
	Audio293557_TrackTagsListener(final Audio293557 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio293557.DIALOG_GET_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null TrackInfo blanks all three fields instead of keeping an earlier track's values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum  = trackInfo.album;
			audio.trackInfoYear   = trackInfo.year;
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
		audio.showDialog(Audio293557.DIALOG_TRACK_INFO);
	}

	final Audio293557 audio;
	final AudioItem item;
}
