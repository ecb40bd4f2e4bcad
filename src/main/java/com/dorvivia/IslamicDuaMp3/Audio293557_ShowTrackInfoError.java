/*
 * Closes DIALOG_GET_TRACK_INFO and shows a long toast saying the track info could not be got. No
 * track info field is touched.
 */
package com.dorvivia.IslamicDuaMp3;

import android.widget.Toast;

final class Audio293557_ShowTrackInfoError implements Runnable {
	Audio293557_ShowTrackInfoError(final Audio293557 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio293557.DIALOG_GET_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio293557 audio;
}
