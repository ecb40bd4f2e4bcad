package com.dorvivia.IslamicDuaMp3;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, the 7.html beside the stream URL.
 * The page's body is one comma-separated line: current listeners, status, peak, max, unique
 * listeners, bitrate and song title.
 */
public final class MetadataLoadTask extends AsyncTask<String, Void, AudioResult> implements TrackInfoTask {
    /** The server answered, but not with a status page. */
    static final int STATUS_NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached, or stopped answering. */
    private static final int STATUS_NETWORK_ERROR = -2;
    /** The server refused the page, or the URL is not one. */
    static final int STATUS_BAD_PAGE = -3;

    public interface ResultListener {
        /** The stream's status, or AudioResult.empty(); on the UI thread. */
        void onResult(AudioResult result);

        /** The status page of the stream url failed with one of the STATUS_ codes; on the worker thread. */
        void onStatus(String url, int status);
    }

    private volatile ResultListener listener;

    public MetadataLoadTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        String url = urls[0];
        int status;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            // A SHOUTcast server sends the stream instead of the page to an agent that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = STATUS_BAD_PAGE;
            }
            else {
                AudioResult result = parseStatusPage(readPage(connection.getInputStream()));
                if (result != null) {
                    return result;
                }
                status = STATUS_NOT_A_STATUS_PAGE;
            }
        } catch (MalformedURLException | ClassCastException e) {
            status = STATUS_BAD_PAGE;
        } catch (IOException e) {
            status = STATUS_NETWORK_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        ResultListener l = listener;
        if (l != null && !isCancelled()) {
            l.onStatus(url, status);
        }
        return AudioResult.empty();
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status that the page's line gives, read with its tags removed; null when it holds none. */
    static AudioResult parseStatusPage(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String songTitle = fields.length > 6 ? unescape(fields[6].trim()) : "";
        return new AudioResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], songTitle);
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    @Override
    protected void onCancelled() {
        // A result finishing after cancellation is never delivered.
        listener = null;
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        ResultListener l = listener;
        if (!isCancelled() && l != null) {
            l.onResult(result);
        }
    }
}
