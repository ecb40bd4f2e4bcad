package com.dorvivia.IslamicDuaMp3;

import android.widget.Toast;

final class Audio293562_ShowTrackInfoError implements Runnable {
	Audio293562_ShowTrackInfoError(final Audio293562 paramAudio) {
		audio = paramAudio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio293562 audio;
}
