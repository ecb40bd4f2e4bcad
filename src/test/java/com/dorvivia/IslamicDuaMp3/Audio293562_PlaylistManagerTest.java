/*
 * Robolectric tests for Audio293562_PlaylistManager, driven through its intents by the ManagerHost
 * helpers. Before each test a local HTTP server is started with a PLS-format body holding one
 * entry titled Morning Talk, and it is stopped after each test. The first test builds a playlist
 * from the track arrays and passes it to saveAndReload along with the manager's setter, getter,
 * status reader and busy check. The second test swaps the manager for a subclass whose second row
 * points at the server's playlist, seeds a placeholder with author and info, then expands and
 * saves.
 */
package com.dorvivia.IslamicDuaMp3;

import static com.dorvivia.IslamicDuaMp3.ManagerHost.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio293562's manager: LOAD, EXPAND and SAVE through its intents, and the status it keeps. */
@RunWith(RobolectricTestRunner.class)
public class Audio293562_PlaylistManagerTest {
	/**
	 * Prefix for the manager's action names, passed to the ManagerHost helpers; B below is the
	 * matching prefix for its broadcasts.
	 */
	static final String A = "com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.action.";
	static final String B = "com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.broadcast.";
	/**
	 * Name of the saved playlist in the app's private files; the expand test checks this file
	 * exists afterwards.
	 */
	static final String FILE = "Audio293562_playlist.json";

	/** The manager with its second row naming a test server's playlist file. */
	public static class RemoteRowsManager extends Audio293562_PlaylistManager {
		/**
		 * Static because the helpers receive the class rather than an instance, so the test can
		 * pass the URL only through a field; it must be set before expandAndSave runs.
		 */
		static String url;

		@Override
		public Resources getResources() {
			// Rows line up by index across the arrays: row 1 becomes a remote_playlist whose file
			// is the server URL, while rows 0 and 2 stay assets; titles and descriptions keep
			// their resource values.
			return withRows(super.getResources(),
					R.array.Audio293562_track_files, new String[] {"dua_morning_remembrance.wav", url, "dua_for_protection.wav"},
					R.array.Audio293562_track_types, new String[] {"asset", "remote_playlist", "asset"});
		}
	}

	private Application app;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The body uses PLS keys (File1, Title1, NumberOfEntries) for exactly one entry, so
		// expanding one remote row yields one item.
		server = serve("[playlist]\nFile1=http://127.0.0.1/morning.mp3\nTitle1=Morning Talk\nNumberOfEntries=1\n", null);
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once, so the next test's server does not share its
		// state.
		server.stop(0);
	}

	@Test
	public void loadTellsMissingFreshAndStaleFiles() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio293562/p", "Morning");
		// Info is set before build so the assertion below can show it survives a save and LOAD
		// round trip.
		expander.info = "http://127.0.0.1/about";
		Playlist saved = expander.withTracks(app, R.array.Audio293562_track_files, R.array.Audio293562_track_titles,
				R.array.Audio293562_track_descriptions, R.array.Audio293562_track_types).build();
		// saveAndReload gets the manager class, both prefixes, the file name and method references
		// for set, get, status and busy, and returns the playlist the manager loaded back.
		Playlist loaded = saveAndReload(Audio293562_PlaylistManager.class, A, B, FILE, saved,
				Audio293562_PlaylistManager::setCurrentPlaylist, Audio293562_PlaylistManager::getCurrentPlaylist,
				Audio293562_PlaylistManager::readStatus, Audio293562_PlaylistManager::isLoadingOrExpanding);
		assertEquals("http://127.0.0.1/about", loaded.info);
	}

	@Test
	public void expandFetchesARemotePlaylistFileAndSaves() throws Exception {
		// The server answers this path with the PLS body; RemoteRowsManager reads the value later,
		// in getResources.
		RemoteRowsManager.url = address(server) + "morning.pls";
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander("Audio293562/p", "Morning");
		placeholder.author = "Dorvivia";
		placeholder.info = "http://127.0.0.1/about";
		// The placeholder becomes the current playlist, and expansion is expected to keep its
		// author and info (checked below).
		Audio293562_PlaylistManager.setCurrentPlaylist(placeholder.build());
		// expandAndSave returns the expanded playlist's id, which must match the placeholder's id.
		assertEquals("Audio293562/p", expandAndSave(RemoteRowsManager.class, A, B, expandExtras(R.array.Audio293562_track_files,
				R.array.Audio293562_track_titles, R.array.Audio293562_track_descriptions, R.array.Audio293562_track_types, FILE, true)));

		Playlist pl = Audio293562_PlaylistManager.getCurrentPlaylist();
		// Three items: the asset in row 0, the single PLS entry replacing row 1, and the asset in
		// row 2.
		assertEquals(3, pl.size());
		assertEquals("Morning Talk", pl.itemAt(1).title);
		assertTrue(pl.itemAt(1).isCacheable());
		assertEquals("dua_for_protection.wav", pl.itemAt(2).uri);
		assertEquals("Dorvivia", pl.author);
		assertEquals("http://127.0.0.1/about", pl.info);
		assertEquals(PlaylistStatus.SAVED, Audio293562_PlaylistManager.readStatus(app));
		assertTrue(app.getFileStreamPath(FILE).exists());
	}
}
