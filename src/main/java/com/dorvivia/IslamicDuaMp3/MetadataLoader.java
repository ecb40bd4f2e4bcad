/*
 * Reads the title, artist, album, year, duration and genre tags of an asset file on a background
 * thread and delivers them to a TrackInfoListener on the main thread. doInBackground extracts the
 * tags, onPostExecute delivers them, and onCancelled drops the callback so a cancelled load
 * delivers nothing. Unreadable input yields TrackInfo.empty() instead of an exception.
 */
package com.dorvivia.IslamicDuaMp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    /**
     * Cleared on cancel and checked for null before each delivery.
     */
    private TrackInfoListener callback = null;
    
    public MetadataLoader(TrackInfoListener callback) {
        this.callback = callback;
    }
    
    /**
     * Only the first descriptor is read. A null descriptor, or a source the retriever rejects with
     * a runtime exception, gives TrackInfo.empty(). Once created, the retriever is released in the
     * finally block on every path.
     */
    private static TrackInfo extractMetadata(AssetFileDescriptor... afds) {
        if (afds[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor afd = afds[0];
                // The offset and length limit reading to this asset's slice of the file
                // descriptor.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return readTags(retriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return TrackInfo.empty();
    }
    
    /** The tags of the retriever's data source; RemoteMetadataTask reads a remote file's the same way. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Each extracted tag is null when the file lacks it, and those nulls are passed to the
        // builder unchanged.
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        
        // Fall back to the album artist when no artist is set
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        
        // The duration is a string of milliseconds and is not parsed here.
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        
        return new TrackInfo.TrackMetadataBuilder().title(title).artist(artist).album(album).year(year)
                .duration(duration).genre(genre).build();
    }
    
    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... params) {
        return MetadataLoader.extractMetadata(params);
    }
    
    @Override
    protected final void onCancelled() {
        // Dropping the reference releases the listener once the task is cancelled.
        callback = null;
    }
    
    @Override
    protected final void onPostExecute(TrackInfo result) {
        //We might get canceled during the metadata load, so we don't want to crash out
        if (!isCancelled() && callback != null) {
            callback.onTrackInfo(result);
        }
    }
}
