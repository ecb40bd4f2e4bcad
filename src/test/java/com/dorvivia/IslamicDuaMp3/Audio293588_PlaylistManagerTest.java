/*
 * Drives the playlist manager service through its load, expand and save actions under Robolectric,
 * checking both the broadcast each action ends with and the status read back from the application.
 * A nested subclass swaps the manager's track arrays for one asset row and one remote playlist
 * row, whose URL points at a local HTTP server, so expansion fetches a real .m3u over the
 * loopback. The current playlist is shared static state. setUp clears it, and each test sets it
 * before an expand, because expansion starts from it and replaces it only on success.
 */
package com.dorvivia.IslamicDuaMp3;

import static com.dorvivia.IslamicDuaMp3.Audio293588_PlaylistManager.*;
import static com.dorvivia.IslamicDuaMp3.ManagerHost.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio293588_PlaylistManagerTest {
    private static final String FILE = "Audio293588_playlist.json";
    /**
     * Static because the static nested subclass has no instance of the test to read from; each
     * test sets it before starting the service, and getResources reads it at call time.
     */
    private static String playlistUrl;
    private HttpServer server;

    /** The manager with its files and types arrays replaced by one asset row and one remote .m3u row. */
    public static class ManagerWithRemoteRow extends Audio293588_PlaylistManager {
        @Override
        public Resources getResources() {
            // Both arrays get two entries in the same order, so row 0 is the bundled asset and row
            // 1 is the remote playlist at playlistUrl.
            return withRows(super.getResources(), R.array.Audio293588_track_files, new String[] {"dua_for_travelling.wav", playlistUrl},
                    R.array.Audio293588_track_types, new String[] {"asset", "remote_playlist"});
        }
    }

    @Before
    public void setUp() {
        // Clears the shared static playlist so that a playlist left by an earlier test cannot leak
        // into this one.
        setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Null in tests that never start a server.
        if (server != null) {
            server.stop(0);
        }
    }

    private static PlaylistStatus status() {
        return readStatus(RuntimeEnvironment.getApplication());
    }

    /**
     * The max age is in milliseconds, so 86400000 keeps a just-saved file fresh for a day, and 1
     * makes it stale after the short sleep below.
     */
    private static Intent load(long maxAge) {
        return new Intent().putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE, maxAge);
    }

    /**
     * With save true, the manager also writes the expanded playlist to FILE, and a PLAYLIST_SAVED
     * message follows the EXPANDED one.
     */
    private static Intent expand(boolean save) {
        return expandExtras(R.array.Audio293588_track_files, R.array.Audio293588_track_titles,
                R.array.Audio293588_track_descriptions, R.array.Audio293588_track_types, FILE, save);
    }

    @Test
    public void loadExpandSaveAndReload() throws Exception {
        // The served list has a live entry whose title comes from its EXTINF line, and a relative
        // entry b.mp3 that must be resolved against the playlist's own URL.
        server = serve("#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1:1/live\nb.mp3\n", null);
        playlistUrl = address(server) + "list.m3u";

        // No file yet: NOT_LOADED with NOT_FOUND, which the screen answers with EXPAND.
        start(ManagerWithRemoteRow.class, ACTION_LOAD, load(86400000L));
        assertEquals("NOT_FOUND", await(MESSAGE_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // The source gets an id and a language so the test can check which fields carry over into
        // the expanded playlist.
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        placeholder.id = "Audio293588/playlist_775517_495624_293588";
        Playlist source = placeholder.build();
        source.language = "ar";
        setCurrentPlaylist(source);
        start(ManagerWithRemoteRow.class, ACTION_EXPAND, expand(true));
        await(MESSAGE_EXPANDED);
        Playlist expanded = getCurrentPlaylist();
        // The asset row gives one item and the .m3u gives two. For example, base/list.m3u resolves
        // b.mp3 to base/b.mp3, which becomes item 2.
        assertEquals(3, expanded.size());
        assertEquals("Live", expanded.itemAt(1).title);
        assertEquals(true, expanded.itemAt(1).type.isLive());
        assertEquals(playlistUrl.replace("list.m3u", "b.mp3"), expanded.itemAt(2).uri);
        assertEquals("ar", expanded.language);
        assertEquals("Audio293588", expanded.folder);
        // Saved after expanding: PLAYLIST_SAVED, and the status SAVED.
        await(MESSAGE_SAVED);
        assertEquals(PlaylistStatus.SAVED, status());

        // A fresh file is loaded; an old one is stale and not loaded.
        setCurrentPlaylist(null);
        start(ManagerWithRemoteRow.class, ACTION_LOAD, load(86400000L));
        await(MESSAGE_LOADED);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Live", getCurrentPlaylist().itemAt(1).title);
        assertEquals("ar", getCurrentPlaylist().language);
        // Waits so that the saved file is older than the 1 ms max age used next.
        Thread.sleep(5);
        start(ManagerWithRemoteRow.class, ACTION_LOAD, load(1L));
        assertEquals("STALE", await(MESSAGE_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void failuresAreReportedWithTheirStatus() throws Exception {
        // An unreadable file is not loaded, with the status ERROR_LOADING.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), FILE);
        // Content that does not parse must end in NOT_LOADED with ERROR_LOADING rather than in an
        // exception.
        java.nio.file.Files.write(file.toPath(), "not json".getBytes("UTF-8"));
        start(ManagerWithRemoteRow.class, ACTION_LOAD, load(86400000L));
        assertEquals("ERROR_LOADING", await(MESSAGE_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // Expanding with nothing to expand, and saving with nothing to save, are errors.
        start(ManagerWithRemoteRow.class, ACTION_EXPAND, new Intent());
        assertEquals("ERROR_EXPANDING", await(MESSAGE_ERROR).getStringExtra(EXTRA_STATUS));
        start(ManagerWithRemoteRow.class, ACTION_SAVE, new Intent().putExtra(EXTRA_FILENAME, FILE));
        assertEquals("ERROR_SAVING", await(MESSAGE_ERROR).getStringExtra(EXTRA_STATUS));

        // A remote playlist file that cannot be fetched ends the expansion in ERROR_EXPANDING,
        // and the playlist is kept.
        playlistUrl = "http://127.0.0.1:1/missing.m3u";
        // Port 1 on the loopback is expected to refuse the connection, so fetching the remote row
        // fails partway through the expansion.
        Playlist placeholder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).build();
        setCurrentPlaylist(placeholder);
        start(ManagerWithRemoteRow.class, ACTION_EXPAND, expand(false));
        await(MESSAGE_ERROR);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // The same object, not a copy, must remain current after the failed expansion.
        assertSame(placeholder, getCurrentPlaylist());
    }
}
