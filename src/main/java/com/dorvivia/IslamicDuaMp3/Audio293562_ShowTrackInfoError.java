/*
 * Closes TRACK_INFO_LOADING_DIALOG_ID and shows a long toast saying the track info could not be
 * got. No track info field changes.
 */
package com.dorvivia.IslamicDuaMp3;

import android.widget.Toast;

final class Audio293562_ShowTrackInfoError implements Runnable {
	Audio293562_ShowTrackInfoError(final Audio293562 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio293562.TRACK_INFO_LOADING_DIALOG_ID);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio293562 audio;
}
