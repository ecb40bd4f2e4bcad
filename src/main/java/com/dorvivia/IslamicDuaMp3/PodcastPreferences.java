package com.dorvivia.IslamicDuaMp3;

import android.content.Context;

/** Playback settings. The app offers no screen to change them. */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
