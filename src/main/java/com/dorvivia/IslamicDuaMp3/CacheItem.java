package com.dorvivia.IslamicDuaMp3;

/**
 * One entry of the download cache: the state of a remote file and what is known of its local
 * copy. AudioCacheMap holds these, keyed by the remote URL.
 */
public class CacheItem {
    public CacheState state = CacheState.NONE;

    /**
     * True while a downloaded local file is held for this entry (putBoolean). AudioCacheService
     * sets it on DOWNLOADED and clears it after a delete.
     */
    public boolean expired;

    /** The local file path (putString); empty when none was set. */
    String path = "";

    /** The int of putInt and putIntWithType, e.g. the saved playback position. */
    int value;

    /**
     * A blank entry, given for a key the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED
    }
}
