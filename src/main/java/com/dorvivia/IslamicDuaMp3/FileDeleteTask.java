package com.dorvivia.IslamicDuaMp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the UI thread, then reports back on the UI thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean deleted = true;
        for (final String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }

    /**
     * status is true when every file was deleted.
     */
    interface DeleteCallback {
        void onResult(boolean status);
    }
}
