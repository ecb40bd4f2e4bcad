/*
 * Each intent is handled on the IntentService worker thread, one at a time, so the file read stays
 * off the UI thread. The FILENAME extra names a file in the app's private files dir.
 * AudioCacheMap.read parses that file, and whether a map came out picks the broadcast action.
 */
package com.dorvivia.IslamicDuaMp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the file FILENAME that AudioCacheSaver wrote, then broadcasts LOADED with the map as
 * AUDIO_CACHE, or ERROR, each with that FILENAME. A file not saved yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME");
        AudioCacheMap cache = null;
        // A missing or empty name leaves cache null, so ERROR goes out carrying that same name,
        // which may be null.
        if (filename != null && filename.length() > 0) {
            try {
                final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    // The stream is closed even when read throws, so the file is never left open.
                    in.close();
                }
            } catch (final FileNotFoundException e) {
                // This handler has to come before the IOException one, since FileNotFoundException
                // is a subclass of IOException. An absent file yields a fresh map with the default
                // directory.
                cache = new AudioCacheMap();
            } catch (final IOException e) {
                // A truncated file or an unknown state name fails here, leaving cache null and so
                // sending ERROR.
                e.printStackTrace();
            }
        }

        final Intent broadcast = new Intent(cache != null
                ? "com.dorvivia.IslamicDuaMp3.AudioCacheLoader.broadcast.LOADED"
                : "com.dorvivia.IslamicDuaMp3.AudioCacheLoader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME", filename);
        if (cache != null) {
            broadcast.putExtra("com.dorvivia.IslamicDuaMp3.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }
}
