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

/** Audio293572's manager: its LOAD, EXPAND and SAVE intents and the status it keeps. */
@RunWith(RobolectricTestRunner.class)
public class Audio293572_PlaylistManagerTest {
	/**
	 * Action prefix passed to the helpers and also used by the screen test, which appends LOAD to
	 * it; B is the broadcast prefix.
	 */
	static final String A = "com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.action.";
	static final String B = "com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.";
	static final String FILE = "Audio293572_playlist.json";

	/** The manager with its files and types arrays naming a test server's playlist file. */
	public static class RemoteRowsManager extends Audio293572_PlaylistManager {
		/**
		 * Static because the helpers receive the class, not an instance; each test sets it before
		 * expandAndSave.
		 */
		static String[] files;

		@Override
		public Resources getResources() {
			// Only files and types are replaced, index by index, so row 1 is a remote_playlist and
			// rows 0 and 2 stay assets.
			return withRows(super.getResources(), R.array.Audio293572_track_files, files,
					R.array.Audio293572_track_types, new String[] {"asset", "remote_playlist", "asset"});
		}
	}

	private Application app;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Removes any file an earlier test saved, so a stale file cannot stand in for the one this
		// test writes.
		app.deleteFile(FILE);
		// Two M3U entries: one.mp3 has a length of 60, and the second has a length of -1, which
		// the expand test expects to become a live item.
		server = serve("#EXTM3U\n#EXTINF:60,Evening One\none.mp3\n#EXTINF:-1,Evening Radio\nhttp://127.0.0.1/live\n", null);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void loadTellsMissingFreshAndStaleFiles() throws Exception {
		Playlist saved = new Playlist.PlaylistExpander("Audio293572/p", "Evening").withTracks(app,
				R.array.Audio293572_track_files, R.array.Audio293572_track_titles,
				R.array.Audio293572_track_descriptions, R.array.Audio293572_track_types).build();
		Playlist loaded = saveAndReload(Audio293572_PlaylistManager.class, A, B, FILE, saved,
				Audio293572_PlaylistManager::setCurrentPlaylist, Audio293572_PlaylistManager::getCurrentPlaylist,
				Audio293572_PlaylistManager::getStatus, Audio293572_PlaylistManager::isLoadingOrExpanding);
		assertEquals("Evening", loaded.name);
	}

	@Test
	public void expandFetchesARemotePlaylistFileKeepsTheListsDetailsAndSaves() throws Exception {
		// Row 1 points at the server's M3U; the rows on either side are bundled assets.
		RemoteRowsManager.files = new String[] {"dua_evening_remembrance.wav",
				address(server) + "evening.m3u", "dua_at_sunset.wav"};
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander("Audio293572/p", "Evening");
		placeholder.copyright = "(c) Evening";
		placeholder.version = "2";
		Audio293572_PlaylistManager.setCurrentPlaylist(placeholder.build());
		assertEquals("Audio293572/p", expandAndSave(RemoteRowsManager.class, A, B, expandExtras(R.array.Audio293572_track_files,
				R.array.Audio293572_track_titles, R.array.Audio293572_track_descriptions, R.array.Audio293572_track_types, FILE, true)));

		Playlist pl = Audio293572_PlaylistManager.getCurrentPlaylist();
		// Four items: the asset in row 0, the two M3U entries replacing row 1, and the asset in
		// row 2.
		assertEquals(4, pl.size());
		assertEquals("Evening One", pl.itemAt(1).title);
		// The entry given as a relative one.mp3 is expected to be cacheable, and the -1 entry
		// live.
		assertTrue(pl.itemAt(1).isCacheable());
		assertTrue(pl.itemAt(2).type.isLive());
		assertEquals("dua_at_sunset.wav", pl.itemAt(3).uri);
		assertEquals("Evening", pl.name);
		assertEquals("(c) Evening", pl.copyright);
		assertEquals("2", pl.version);
		assertEquals(PlaylistStatus.SAVED, Audio293572_PlaylistManager.getStatus(app));
		// After SAVED the manager must report neither saving nor expanding.
		assertFalse(Audio293572_PlaylistManager.isSavingOrExpanding(app));
		assertTrue(app.getFileStreamPath(FILE).exists());
	}
}
