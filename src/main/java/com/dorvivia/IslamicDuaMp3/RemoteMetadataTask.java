/*
 * Fetches a remote file's tags off the UI thread and hands them to the listener on the UI thread,
 * unless the task was cancelled first; a failed read gives empty tags instead of an error.
 */
package com.dorvivia.IslamicDuaMp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file through MediaMetadataRetriever, as MetadataLoader does for an
 * asset.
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
            // The header-map overload is the one that accepts a network URL; an empty map sends no
            // extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return MetadataLoader.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // An unreachable or unreadable URL still reaches the listener, with every tag null.
            return TrackInfo.empty();
        } finally {
            try {
                // Release runs on both paths; its checked IOException is only logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener keeps a late result from reaching a screen that stopped the fetch.
        callback = null;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (!isCancelled() && callback != null) {
            callback.onTrackInfo(result);
        }
    }
}
