package com.dorvivia.IslamicDuaMp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

/** Audio293562's manager: LOAD, EXPAND and SAVE through its intents, and the status it keeps. */
@RunWith(RobolectricTestRunner.class)
public class Audio293562_PlaylistManagerTest {
	static final String M = "com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.";
	static final String X = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.";
	static final String FILE = "Audio293562_playlist.json";

	/** The manager with its second row naming a test server's playlist file. */
	public static class RemoteRowsManager extends Audio293562_PlaylistManager {
		static String url;

		@Override
		public Resources getResources() {
			final Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					String[] rows = res.getStringArray(id);
					if (id == R.array.Audio293562_track_files) rows[1] = url;
					if (id == R.array.Audio293562_track_types) rows[1] = "remote_playlist";
					return rows;
				}
			};
		}
	}

	private Application app;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = "[playlist]\nFile1=http://127.0.0.1/morning.mp3\nTitle1=Morning Talk\nNumberOfEntries=1\n".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static Intent run(Class<? extends Audio293562_PlaylistManager> cls, String action, Intent extras) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		Robolectric.buildService(cls, new Intent(M + "action." + action).putExtras(extras)).create().startCommand(0, 1);
		for (int n = 0; n < 500; n++) {
			for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if (sent.getAction().startsWith(M + "broadcast.")) return sent;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no broadcast after " + action);
	}

	static Intent file() {
		return new Intent().putExtra(X + "FILENAME", FILE);
	}

	@Test
	public void loadTellsMissingFreshAndStaleFiles() throws Exception {
		Intent sent = run(Audio293562_PlaylistManager.class, "LOAD", file());
		assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", sent.getAction());
		assertEquals("NOT_FOUND", sent.getStringExtra(X + "STATUS"));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio293562/p", "Morning");
		expander.info = "http://127.0.0.1/about";
		Playlist saved = expander.withTracks(app, R.array.Audio293562_track_files, R.array.Audio293562_track_titles,
				R.array.Audio293562_track_descriptions, R.array.Audio293562_track_types).build();
		Audio293562_PlaylistManager.setCurrentPlaylist(saved);
		assertEquals(M + "broadcast.PLAYLIST_SAVED", run(Audio293562_PlaylistManager.class, "SAVE", file()).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio293562_PlaylistManager.readStatus(app));

		Audio293562_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(M + "broadcast.PLAYLIST_LOADED", run(Audio293562_PlaylistManager.class, "LOAD", file()).getAction());
		Playlist loaded = Audio293562_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.hasSameTracks(saved));
		assertEquals("http://127.0.0.1/about", loaded.info);
		assertEquals(PlaylistStatus.FRESH, Audio293562_PlaylistManager.readStatus(app));

		Thread.sleep(20);
		sent = run(Audio293562_PlaylistManager.class, "LOAD", file().putExtra(X + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", sent.getStringExtra(X + "STATUS"));
		assertFalse(Audio293562_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void expandFetchesARemotePlaylistFileAndSaves() throws Exception {
		RemoteRowsManager.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/morning.pls";
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander("Audio293562/p", "Morning");
		placeholder.author = "Dorvivia";
		placeholder.info = "http://127.0.0.1/about";
		Audio293562_PlaylistManager.setCurrentPlaylist(placeholder.build());
		Intent sent = run(RemoteRowsManager.class, "EXPAND", file().putExtra(X + "SAVE_AFTER_EXPANDING", true)
				.putExtra(X + "FILES_RES_ID", R.array.Audio293562_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio293562_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio293562_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio293562_track_types));
		assertEquals(M + "broadcast.PLAYLIST_EXPANDED", sent.getAction());
		assertEquals("Audio293562/p", sent.getStringExtra(X + "PLAYLIST_ID"));
		for (int n = 0; n < 500 && Audio293562_PlaylistManager.readStatus(app) != PlaylistStatus.SAVED; n++) Thread.sleep(10);

		Playlist pl = Audio293562_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, pl.size());
		assertEquals("Morning Talk", pl.itemAt(1).title);
		assertTrue(pl.itemAt(1).isCacheable());
		assertEquals("dua_for_protection.wav", pl.itemAt(2).uri);
		assertEquals("Dorvivia", pl.author);
		assertEquals("http://127.0.0.1/about", pl.info);
		assertTrue(app.getFileStreamPath(FILE).exists());
	}
}
