package com.dorvivia.IslamicDuaMp3;

/**
 * Receives the tags of an asset or a remote file, on the UI thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
