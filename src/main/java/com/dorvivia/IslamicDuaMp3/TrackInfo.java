package com.dorvivia.IslamicDuaMp3;

/**
 * The tags of an asset or a remote file. Any field is null when the file lacks that tag;
 * duration is the retriever's raw millisecond string.
 */
public final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackMetadataBuilder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    private TrackInfo(TrackMetadataBuilder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** No tags: what a file that cannot be read gives. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public static final class TrackMetadataBuilder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public TrackMetadataBuilder title(String title) {
            this.title = title;
            return this;
        }

        public TrackMetadataBuilder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public TrackMetadataBuilder album(String album) {
            this.album = album;
            return this;
        }

        public TrackMetadataBuilder year(String year) {
            this.year = year;
            return this;
        }

        public TrackMetadataBuilder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public TrackMetadataBuilder genre(String genre) {
            this.genre = genre;
            return this;
        }

        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
