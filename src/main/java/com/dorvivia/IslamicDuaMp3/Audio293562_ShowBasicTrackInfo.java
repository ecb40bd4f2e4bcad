/*
 * Shows the track info dialog from the item alone, with artist, album, year and Shoutcast text
 * blank. Before that it closes TRACK_INFO_LOADING_DIALOG_ID and clears currentTask and the pending
 * item.
 */
package com.dorvivia.IslamicDuaMp3;

final class Audio293562_ShowBasicTrackInfo implements Runnable {
	Audio293562_ShowBasicTrackInfo(final Audio293562 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio293562.TRACK_INFO_LOADING_DIALOG_ID);
		audio.currentTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		// These are blanked rather than kept, so nothing from an earlier track shows.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio293562.TRACK_INFO_DIALOG_ID);
	}

	final Audio293562 audio;
	final AudioItem item;
}
