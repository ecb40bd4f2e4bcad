/*
 * Fills the track info fields once a tag read ends. Title and description come from the captured
 * item, and artist, album and year come from the TrackInfo. It then swaps
 * TRACK_INFO_LOADING_DIALOG_ID for TRACK_INFO_DIALOG_ID.
 */
package com.dorvivia.IslamicDuaMp3;

final class Audio293562_TrackTagsListener implements TrackInfoListener {
	Audio293562_TrackTagsListener(final Audio293562 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio293562.TRACK_INFO_LOADING_DIALOG_ID);
		audio.currentTask = null;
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
		audio.showDialog(Audio293562.TRACK_INFO_DIALOG_ID);
	}

	final Audio293562 audio;
	final AudioItem item;
}
