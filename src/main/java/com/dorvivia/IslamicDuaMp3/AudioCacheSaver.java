/*
 * Each save runs on the IntentService worker thread. The AUDIO_CACHE parcel is rebuilt into an
 * AudioCacheMap, written by its write method into the app's private file, and the outcome picks
 * the broadcast action.
 */
package com.dorvivia.IslamicDuaMp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE extra to the file FILENAME in the app's files dir, then broadcasts
 * SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.dorvivia.IslamicDuaMp3.extra.AUDIO_CACHE");
        // ERROR is the default. Only a write and a close that both finish switch it to SAVED.
        String result = "com.dorvivia.IslamicDuaMp3.AudioCacheSaver.broadcast.ERROR";
        // A missing name or cache skips the write and reports ERROR.
        if (filename != null && filename.length() > 0 && cache != null) {
            try {
                final DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
                result = "com.dorvivia.IslamicDuaMp3.AudioCacheSaver.broadcast.SAVED";
            } catch (final IOException e) {
                // If write or close throws, result stays ERROR.
                e.printStackTrace();
            }
        }

        final Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed in both SAVED and ERROR, so a receiver can match the result to its
        // request.
        broadcast.putExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
