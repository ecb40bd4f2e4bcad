package com.dorvivia.IslamicDuaMp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (or of a local path) through MediaMetadataRetriever, as
 * MetadataLoader does for an asset.
 */
public final class RemoteMetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private TrackInfoListener callback = null;

    public RemoteMetadataTask(TrackInfoListener callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String url = urls[0];
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(url);
            }
            // Fall back to the album artist when no artist is set
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (artist == null) {
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            return new TrackInfo.TrackMetadataBuilder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist)
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Clearing the callback means a result finishing after cancellation is never delivered.
        callback = null;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (!isCancelled() && callback != null) {
            callback.onTrackInfo(result);
        }
    }
}
