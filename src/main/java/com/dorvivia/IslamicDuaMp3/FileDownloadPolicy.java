package com.dorvivia.IslamicDuaMp3;

import android.os.Environment;

/**
 * When downloads may go to the cache directory, which lies on external storage.
 */
final class FileDownloadPolicy {

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
