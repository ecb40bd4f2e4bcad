/*
 * Exercises the cache service's download, delete, save and load actions by calling onStartCommand
 * directly, then pumping the main looper and any services the cache starts until a condition on
 * the cache holds. Results are checked three ways: the entry state read through the service's
 * getters, the files in its directory, and the broadcasts Robolectric records, whose actions all
 * share one package prefix. The HTTP handlers count requests and record the Accept header, so a
 * test can tell whether a download reached the network and what content it asked for.
 */
package com.dorvivia.IslamicDuaMp3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService started with its intents. The services it starts in turn are run the way
 * Android would run them, and the files come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra and broadcast name the service uses starts with this prefix.
     */
    private static final String PACKAGE_PREFIX = "com.dorvivia.IslamicDuaMp3.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services the cache starts, keyed by class name. Each is created once and reused, so later
     * start intents reach the same instance, and all of them are destroyed in tearDown.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Counts requests across every path, so a test can prove a second download was answered
     * without the network.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the handler writes it on the server's thread while the test thread reads
     * it.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Set before the service is built, so that its creation sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the real port only after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Three paths cover a good audio file, an HTML page behind an .mp3 name, and a server
        // error.
        serve("/dua.mp3", 200, "audio/mpeg", "ID3 dua");
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html>");
        serve("/fail.mp3", 500, "audio/mpeg", "x");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        for (Service s : running.values()) {
            s.onDestroy();
        }
        server.stop(0);
    }

    private void serve(String path, int code, String type, String body) {
        server.createContext(path, exchange -> {
            hits.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length in characters equals the byte count only because every body here is
            // ASCII.
            exchange.sendResponseHeaders(code, body.length());
            exchange.getResponseBody().write(body.getBytes(UTF_8));
            exchange.close();
        });
    }

    /**
     * The start id is always 1; the OVERWRITE test builds its own intent to pass a boolean extra.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent(PACKAGE_PREFIX + "AudioCache.action." + action);
        intent.putExtra(PACKAGE_PREFIX + "extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs the main looper and the services started meanwhile until done holds (at most 5 s). */
    private void await(BooleanSupplier done) throws Exception {
        // Deadline of 5 seconds from the first call.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Runs the work posted to the main looper first, which may start more services; these
            // are drained next.
            ShadowLooper.idleMainLooper();
            Intent started;
            // Runs each started service as Android would, with repeated starts of one class going
            // to the same instance.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                Service s = running.get(name);
                if (s == null) {
                    s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                    running.put(name, s);
                }
                s.onStartCommand(started, 0, 1);
            }
            // Checked only after draining, so the condition sees the effect of every service
            // started during this pass.
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test once the deadline passes; otherwise it sleeps 10 ms and lets the
            // download threads progress.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The broadcasts sent so far whose action starts with PACKAGE_PREFIX + prefix. */
    private List<Intent> sent(String prefix) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().startsWith(PACKAGE_PREFIX + prefix)) {
                list.add(i);
            }
        }
        return list;
    }

    /**
     * Leaves out STATUS_CHANGE, which is interleaved with every state change, and keeps only the
     * name after the prefix.
     */
    private List<String> cacheBroadcasts() {
        List<String> list = new ArrayList<>();
        for (Intent i : sent("AudioCache.broadcast.")) {
            if (!i.getAction().endsWith("STATUS_CHANGE")) {
                // 21 is the length of "AudioCache.broadcast.", so prefix +
                // "AudioCache.broadcast.DOWNLOADED" yields "DOWNLOADED".
                list.add(i.getAction().substring(PACKAGE_PREFIX.length() + 21));
            }
        }
        return list;
    }

    private void download(String url) throws Exception {
        start("DOWNLOAD", "FROM_URI", url);
        // Waits for either end state, so that failing downloads also end the wait.
        await(() -> service.getType(url) == CacheItem.CacheState.DOWNLOADED
                || service.getType(url) == CacheItem.CacheState.ERROR);
    }

    @Test
    public void downloadPutsTheFileInTheCacheDirectory() throws Exception {
        String url = base + "/dua.mp3";
        download(url);

        File file = new File(service.getString(url));
        assertEquals(service.getDirectory(), file.getParent());
        assertEquals("ID3 dua", new String(Files.readAllBytes(file.toPath()), UTF_8));
        // The request must ask for audio of any subtype.
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.get(url).state);
        // The entry is expected to have expired set after a successful download; the error and
        // delete tests expect it clear.
        assertTrue(service.get(url).expired);
        assertEquals(asList("DOWNLOADING", "DOWNLOADED"), cacheBroadcasts());
        Intent done = sent("AudioCache.broadcast.DOWNLOADED").get(0);
        assertEquals(url, done.getStringExtra(PACKAGE_PREFIX + "extra.FROM_URI"));
        assertEquals(file.getPath(), done.getStringExtra(PACKAGE_PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void downloadAgainAnswersAlreadyInCache() throws Exception {
        String url = base + "/dua.mp3";
        download(url);
        start("DOWNLOAD", "FROM_URI", url);

        // No new service start and no second request, so the repeat is answered from the cache
        // alone.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, hits.get());
        assertEquals(asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), cacheBroadcasts());
        assertEquals(CacheItem.CacheState.READY, service.getType(url));

        // With OVERWRITE the file is fetched again.
        Intent again = new Intent(PACKAGE_PREFIX + "AudioCache.action.DOWNLOAD");
        again.putExtra(PACKAGE_PREFIX + "extra.FROM_URI", url);
        again.putExtra(PACKAGE_PREFIX + "extra.OVERWRITE", true);
        // Start id 2, since the service already received id 1 for this URL.
        service.onStartCommand(again, 0, 2);
        await(() -> service.getType(url) == CacheItem.CacheState.DOWNLOADED);
        assertEquals(2, hits.get());
    }

    @Test
    public void htmlInPlaceOfAudioIsRefused() throws Exception {
        String url = base + "/page.mp3";
        download(url);

        assertEquals(CacheItem.CacheState.ERROR, service.getType(url));
        assertEquals(asList("DOWNLOADING", "ERROR"), cacheBroadcasts());
        // The refused HTML body must not remain in the cache directory.
        assertEquals(0, new File(service.getDirectory()).list().length);
    }

    @Test
    public void serverErrorOrNoServerGivesError() throws Exception {
        // Binds a free port and closes the socket, so the URL points at a port where nothing
        // listens.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/dua.mp3";
        closed.close();
        for (String url : asList(base + "/fail.mp3", unreachable)) {
            download(url);
            assertEquals(url, CacheItem.CacheState.ERROR, service.getType(url));
            assertFalse(service.get(url).expired);
        }
        // One ERROR broadcast per failed URL. The first comes from the 500 response, and its
        // message is expected to include the status code.
        assertEquals(2, sent("AudioCache.broadcast.ERROR").size());
        Intent error = sent("AudioCache.broadcast.ERROR").get(0);
        assertEquals(base + "/fail.mp3", error.getStringExtra(PACKAGE_PREFIX + "extra.FILE"));
        assertTrue(error.getStringExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE").contains("500"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "/dua.mp3";
        download(url);
        File file = new File(service.getString(url));
        start("DELETE", "FROM_URI", url);
        await(() -> !sent("AudioCache.broadcast.DELETED").isEmpty());

        assertFalse(file.exists());
        // After a delete, the entry remains with state READY and expired clear.
        assertFalse(service.get(url).expired);
        assertEquals(CacheItem.CacheState.READY, service.getType(url));
        assertEquals(file.getPath(), sent("AudioCache.broadcast.DELETED").get(0).getStringExtra(PACKAGE_PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void saveThenLoadGivesBackTheEntries() throws Exception {
        // Sets the value, path and flag of u1 through separate calls, so the round trip checks
        // that each field is saved.
        service.putIntWithType("u1", 42, CacheItem.CacheState.DOWNLOADED);
        service.putString("u1", "/x/u1.mp3");
        service.putBoolean("u1", true);
        service.putWithType("u2", CacheItem.CacheState.ERROR);
        start("SAVE_CACHE", "FILENAME", "a.dat");
        await(() -> !sent("AudioCache.broadcast.SAVED").isEmpty());
        // Added after the save, so a load that replaces the in-memory entries must drop it.
        service.putWithType("u3", CacheItem.CacheState.QUEUED);
        start("LOAD_CACHE", "FILENAME", "a.dat");
        await(() -> !sent("AudioCache.broadcast.LOADED").isEmpty());

        assertFalse(service.contains("u3"));
        assertEquals(CacheItem.CacheState.ERROR, service.getType("u2"));
        CacheItem item = service.get("u1");
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.expired);
        assertEquals("/x/u1.mp3", item.path);
        assertEquals(42, item.value);
    }

    @Test
    public void requestCacheOfAnotherFileSavesTheCurrentOneFirst() throws Exception {
        // Asking for a different file saves the current one before loading the new one, which
        // gives LOADED, SAVED, LOADED, SAVED, LOADED across the three requests. Returning to a.dat
        // brings back the u1 entry saved when switching away.
        service.requestCache("a.dat");
        await(() -> sent("AudioCache.broadcast.LOADED").size() == 1);
        service.putWithType("u1", CacheItem.CacheState.DOWNLOADED);
        service.requestCache("b.dat");
        await(() -> sent("AudioCache.broadcast.LOADED").size() == 2);
        assertFalse(service.contains("u1"));
        service.requestCache("a.dat");
        await(() -> sent("AudioCache.broadcast.LOADED").size() == 3);

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getType("u1"));
        assertEquals(asList("LOADED", "SAVED", "LOADED", "SAVED", "LOADED"), cacheBroadcasts());
        assertEquals("a.dat", sent("AudioCache.broadcast.SAVED").get(0).getStringExtra(PACKAGE_PREFIX + "extra.FILENAME"));
    }

    @Test
    public void statusChangeFollowsEachStateChangeAlsoAfterALoad() throws Exception {
        String url = base + "/dua.mp3";
        // Loads a cache first to check that STATUS_CHANGE broadcasts still follow every state of
        // the next download, in order QUEUED, DOWNLOADING, DOWNLOADED.
        start("LOAD_CACHE", "FILENAME", "a.dat");
        await(() -> !sent("AudioCache.broadcast.LOADED").isEmpty());
        download(url);

        List<String> states = new ArrayList<>();
        for (Intent i : sent("AudioCache.broadcast.STATUS_CHANGE")) {
            assertEquals(url, i.getStringExtra(PACKAGE_PREFIX + "extra.FILE"));
            states.add(i.getStringExtra(PACKAGE_PREFIX + "extra.STATUS"));
        }
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
    }
}
