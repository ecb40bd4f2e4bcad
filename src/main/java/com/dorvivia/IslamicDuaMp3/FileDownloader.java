package com.dorvivia.IslamicDuaMp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to the file TO_PATH, one request at a time on a worker thread.
 * 
 * Extras: ACCEPT_HEADER is sent as the Accept header; a response whose content type is one of
 * UNACCEPTABLE_MIME_TYPES (say, a login page in place of the file) fails; without OVERWRITE a
 * file already at TO_PATH is kept and reported as downloaded; AUTOPLAY is handed back with
 * DOWNLOADED. The action CANCEL with FROM_URI stops the downloads of that URI.
 * 
 * Broadcasts: DOWNLOADING {FROM_URI, TO_PATH}, then DOWNLOADED {FROM_URI, TO_PATH, AUTOPLAY},
 * CANCELLED {FROM_URI} or ERROR {FROM_URI, ERROR_MESSAGE}. The data goes to TO_PATH.part first,
 * so TO_PATH only ever holds a whole file.
 */
public class FileDownloader extends IntentService {
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // IntentService queues intents behind the running download, so CANCEL is marked here on
        // arrival. The downloads queued before it see the mark; the CANCEL itself clears it
        // when its turn comes.
        if (intent != null &&
                "com.dorvivia.IslamicDuaMp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fromUri = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI");
        if ("com.dorvivia.IslamicDuaMp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        final String toPath = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.TO_PATH");
        final boolean autoplay = intent.getBooleanExtra("com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY", false);
        final File target = new File(toPath);
        if (!intent.getBooleanExtra("com.dorvivia.IslamicDuaMp3.extra.OVERWRITE", false) && target.exists()) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        final Intent downloading = newBroadcast("com.dorvivia.IslamicDuaMp3.FileDownloader.broadcast.DOWNLOADING", fromUri);
        downloading.putExtra("com.dorvivia.IslamicDuaMp3.extra.TO_PATH", toPath);
        sendBroadcast(downloading);

        final File part = new File(toPath + ".part");
        String error = null;
        boolean stopped = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.dorvivia.IslamicDuaMp3.extra.UNACCEPTABLE_MIME_TYPES");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(mimeType(connection))) {
                error = "Unacceptable content type " + connection.getContentType();
            } else {
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(part);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                stopped = cancelled.contains(fromUri);
                if (!stopped && !part.renameTo(target)) {
                    error = "Unable to write " + toPath;
                }
            }
        } catch (final IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            part.delete(); // left over only after a cancel or a failure
        }

        if (stopped) {
            sendBroadcast(newBroadcast("com.dorvivia.IslamicDuaMp3.FileDownloader.broadcast.CANCELLED", fromUri));
        } else if (error != null) {
            broadcastError(fromUri, error);
        } else {
            broadcastDownloaded(fromUri, toPath, autoplay);
        }
    }

    /**
     * The content type without its parameters, in lower case; empty when the response has none.
     */
    private static String mimeType(final HttpURLConnection connection) {
        final String type = connection.getContentType();
        return (type != null) ? type.replaceFirst(";.*$", "").trim().toLowerCase(Locale.US) : "";
    }

    private Intent newBroadcast(final String action, final String fromUri) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", fromUri);
        return intent;
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
        final Intent intent = newBroadcast("com.dorvivia.IslamicDuaMp3.FileDownloader.broadcast.DOWNLOADED", fromUri);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.TO_PATH", toPath);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String message) {
        final Intent intent = newBroadcast("com.dorvivia.IslamicDuaMp3.FileDownloader.broadcast.ERROR", fromUri);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
