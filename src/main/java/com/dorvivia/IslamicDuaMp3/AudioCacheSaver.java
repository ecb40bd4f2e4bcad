package com.dorvivia.IslamicDuaMp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE extra to the file FILENAME in the app's files dir, then broadcasts
 * SAVED, CANCELLED or ERROR with that FILENAME. The file is written beside its final name and
 * renamed at the end, so a cancelled or failed save leaves the last saved copy as it was.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.dorvivia.IslamicDuaMp3.extra.AUDIO_CACHE");
        String result = "com.dorvivia.IslamicDuaMp3.AudioCacheSaver.broadcast.ERROR";
        if (filename != null && filename.length() > 0 && cache != null) {
            final String partName = filename + ".part";
            try {
                final DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(partName, MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
                if (cancelled) {
                    result = "com.dorvivia.IslamicDuaMp3.AudioCacheSaver.broadcast.CANCELLED";
                } else if (getFileStreamPath(partName).renameTo(getFileStreamPath(filename))) {
                    result = "com.dorvivia.IslamicDuaMp3.AudioCacheSaver.broadcast.SAVED";
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
            deleteFile(partName); // left over only after a cancel or a failure
        }

        final Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    /**
     * A save still running when the service is stopped ends as CANCELLED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
