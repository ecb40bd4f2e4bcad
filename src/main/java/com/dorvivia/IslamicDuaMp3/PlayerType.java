package com.dorvivia.IslamicDuaMp3;

/**
 * How the player plays: the screens keep the value that PodcastPreferences gives.
 */
public enum PlayerType {
	STREAM
}
