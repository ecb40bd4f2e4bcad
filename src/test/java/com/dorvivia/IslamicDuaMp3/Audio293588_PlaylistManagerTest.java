package com.dorvivia.IslamicDuaMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio293588_PlaylistManagerTest {
    private static final String P = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.";
    private static final String FILE = "Audio293588_playlist.json";
    private static String playlistUrl;
    private HttpServer server;

    /** The manager with its four track arrays replaced by one asset row and one remote .m3u row. */
    public static class ManagerWithRemoteRow extends Audio293588_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    switch (id) {
                        case 1: return new String[] {"dua_for_travelling.wav", playlistUrl};
                        case 2: return new String[] {"Dua for Travelling", "Remote"};
                        case 3: return new String[] {"d1", "d2"};
                        default: return new String[] {"asset", "remote_playlist"};
                    }
                }
            };
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        Audio293588_PlaylistManager.setCurrentPlaylist(null);
    }

    private Audio293588_PlaylistManager manager() {
        return Robolectric.buildService(ManagerWithRemoteRow.class).create().get();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private PlaylistStatus load(long maxAge) {
        manager().onHandleIntent(new Intent(Audio293588_PlaylistManager.ACTION_LOAD)
                .putExtra(P + "FILENAME", FILE).putExtra(P + "MAX_AGE_MILLISECS", maxAge));
        return Audio293588_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loadExpandSaveAndReload() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1:1/live\nb.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        playlistUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";

        // No file yet: NOT_LOADED with NOT_FOUND, which the screen answers with EXPAND.
        assertEquals(PlaylistStatus.NOT_FOUND, load(86400000L));
        assertEquals(Audio293588_PlaylistManager.MESSAGE_NOT_LOADED, lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(P + "STATUS"));

        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        placeholder.id = "Audio293588/playlist_775517_495624_293588";
        Playlist source = placeholder.build();
        source.language = "ar";
        Audio293588_PlaylistManager.setCurrentPlaylist(source);
        manager().onHandleIntent(new Intent(Audio293588_PlaylistManager.ACTION_EXPAND)
                .putExtra(P + "FILES_RES_ID", 1).putExtra(P + "TITLES_RES_ID", 2)
                .putExtra(P + "DESCRIPTIONS_RES_ID", 3).putExtra(P + "TRACK_TYPES_RES_ID", 4)
                .putExtra(P + "FILENAME", FILE).putExtra(P + "SAVE_AFTER_EXPANDING", true));
        Playlist expanded = Audio293588_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Live", expanded.itemAt(1).title);
        assertEquals(true, expanded.itemAt(1).type.isLive());
        assertEquals(playlistUrl.replace("list.m3u", "b.mp3"), expanded.itemAt(2).uri);
        assertEquals("ar", expanded.language);
        assertEquals("Audio293588", expanded.folder);
        // Saved after expanding: the last broadcast is PLAYLIST_SAVED and the status SAVED.
        assertEquals(Audio293588_PlaylistManager.MESSAGE_SAVED, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio293588_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // A fresh file is loaded; an old one is stale and not loaded.
        Audio293588_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, load(86400000L));
        assertEquals(Audio293588_PlaylistManager.MESSAGE_LOADED, lastBroadcast().getAction());
        assertEquals("Live", Audio293588_PlaylistManager.getCurrentPlaylist().itemAt(1).title);
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, load(1L));
        assertEquals(Audio293588_PlaylistManager.MESSAGE_NOT_LOADED, lastBroadcast().getAction());
    }

    @Test
    public void failuresAreReportedWithTheirStatus() throws Exception {
        // An unreadable file is not loaded, with the status ERROR_LOADING.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), FILE);
        java.nio.file.Files.write(file.toPath(), "not json".getBytes("UTF-8"));
        assertEquals(PlaylistStatus.ERROR_LOADING, load(86400000L));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(P + "STATUS"));

        // Expanding with nothing to expand, and saving with nothing to save, are errors.
        manager().onHandleIntent(new Intent(Audio293588_PlaylistManager.ACTION_EXPAND));
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(P + "STATUS"));
        manager().onHandleIntent(new Intent(Audio293588_PlaylistManager.ACTION_SAVE).putExtra(P + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(P + "STATUS"));

        // A remote playlist file that cannot be fetched ends the expansion in ERROR_EXPANDING.
        playlistUrl = "http://127.0.0.1:1/missing.m3u";
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        Audio293588_PlaylistManager.setCurrentPlaylist(placeholder.build());
        manager().onHandleIntent(new Intent(Audio293588_PlaylistManager.ACTION_EXPAND)
                .putExtra(P + "FILES_RES_ID", 1).putExtra(P + "TITLES_RES_ID", 2)
                .putExtra(P + "DESCRIPTIONS_RES_ID", 3).putExtra(P + "TRACK_TYPES_RES_ID", 4));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio293588_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertNull(Audio293588_PlaylistManager.getCurrentPlaylist().itemAt(0));
    }
}
