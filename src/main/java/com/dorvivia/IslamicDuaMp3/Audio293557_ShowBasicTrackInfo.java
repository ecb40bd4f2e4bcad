/*
 * Shows the track info dialog from the item alone, with artist, album, year and Shoutcast text
 * blank. Before that it closes DIALOG_GET_TRACK_INFO and drops the pending task and item.
 */
package com.dorvivia.IslamicDuaMp3;

final class Audio293557_ShowBasicTrackInfo implements Runnable {
	Audio293557_ShowBasicTrackInfo(final Audio293557 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio293557.DIALOG_GET_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		// These are blanked rather than left as they were, so no value from an earlier track
		// remains.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio293557.DIALOG_TRACK_INFO);
	}

	final Audio293557 audio;
	final AudioItem item;
}
