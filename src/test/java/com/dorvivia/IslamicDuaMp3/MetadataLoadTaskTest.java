/*
 * Tests MetadataLoadTask against a local HTTP server. Given a stream URL, the task reads the
 * 7.html page in the same directory, so /radio/stream leads to /radio/7.html. It parses that
 * page's comma-separated status line into an AudioResult passed to onResult. A page without that
 * line gives onStatus a status of -1 and onResult the shared empty result. Both callbacks append
 * to lists that the tests read once await has seen the task finish.
 */
package com.dorvivia.IslamicDuaMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoadTaskTest {
    private HttpServer server;
    private String base;
    private final List<AudioResult> results = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the real port only after the
        // server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The tests read these fields as current listeners, online flag, peak, max, unique
        // listeners, bitrate, then the song title; the title keeps its own comma, and &amp; must
        // come back as &.
        serve("/radio/7.html", 200, "<html><body>12,1,30,100,9,128,Dua &amp; Dhikr, live</body></html>");
        // A page without the status line drives the failure path.
        serve("/other/7.html", 200, "<html><body>Welcome</body></html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Each path answers with a fixed code and body, as text/html.
     */
    private void serve(String path, int code, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private MetadataLoadTask start(String url) {
        MetadataLoadTask task = new MetadataLoadTask(new MetadataLoadTask.ResultListener() {
            @Override
            public void onResult(AudioResult result) {
                results.add(result);
            }

            @Override
            public void onStatus(String url, int status) {
                statuses.add(url + " " + status);
            }
        });
        // The fetch runs on a worker thread, and the callbacks are posted to the main looper,
        // which Robolectric keeps paused.
        task.execute(url);
        return task;
    }

    private void await(MetadataLoadTask task) throws Exception {
        // Up to 100 tries of 50 ms (5 s), idling the main looper each time so the posted result
        // runs and the status becomes FINISHED.
        for (int i = 0; i < 100 && task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(android.os.AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void statusPageGivesCountsBitrateAndSongTitle() throws Exception {
        await(start(base + "/radio/stream"));
        AudioResult r = results.get(0);
        assertEquals(1, r.online);
        assertEquals(12, r.currentListeners);
        assertEquals(30, r.peakListeners);
        assertEquals(100, r.maxListeners);
        assertEquals(9, r.uniqueListeners);
        assertEquals(128, r.bitrate);
        assertEquals("Dua & Dhikr, live", r.getMetadata());
        // A successful parse reports no status.
        assertEquals(0, statuses.size());
    }

    @Test
    public void otherAnswersReportNegativeStatusAndGiveEmpty() throws Exception {
        await(start(base + "/other/stream"));
        // The status line carries the URL as given, not the page's URL, with -1 after a space.
        assertEquals(base + "/other/stream -1", statuses.get(0));
        // assertSame: failure must hand back the single shared empty result, not a fresh one.
        assertSame(AudioResult.empty(), results.get(0));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        MetadataLoadTask task = start(base + "/other/stream");
        // Cancelled just after execute, the task still reaches FINISHED, but neither callback may
        // fire.
        task.cancel(true);
        await(task);
        assertEquals(0, results.size() + statuses.size());
    }
}
