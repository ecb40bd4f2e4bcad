package com.dorvivia.IslamicDuaMp3;

/**
 * A running track-info fetch that the screen can stop. The AsyncTask subclasses satisfy it
 * through their own cancel(boolean).
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
