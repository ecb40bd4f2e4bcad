package com.dorvivia.IslamicDuaMp3;

/**
 * A live stream's status, as its server's status page gives it. The screens compare a result
 * with empty() by reference.
 */
public final class AudioResult {
    private static final AudioResult EMPTY = new AudioResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** The stream status: non-zero when a source is on the air. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String metadata;

    AudioResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String metadata) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.metadata = metadata != null ? metadata : "";
    }

    /** No status: what a stream whose status page cannot be read gives. */
    public static AudioResult empty() {
        return EMPTY;
    }

    /** The song title now playing; never null. */
    public String getMetadata() {
        return metadata;
    }
}
