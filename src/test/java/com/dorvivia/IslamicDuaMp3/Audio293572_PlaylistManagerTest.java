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
import java.util.List;

/** Audio293572's manager: its LOAD, EXPAND and SAVE intents and the status it keeps. */
@RunWith(RobolectricTestRunner.class)
public class Audio293572_PlaylistManagerTest {
	static final String M = "com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.";
	static final String X = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.";
	static final String FILE = "Audio293572_playlist.json";

	/** The manager with its files and types arrays naming a test server's playlist file. */
	public static class RemoteRowsManager extends Audio293572_PlaylistManager {
		static String[] files;

		@Override
		public Resources getResources() {
			final Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					return id == R.array.Audio293572_track_files ? files
							: id == R.array.Audio293572_track_types ? new String[] {"asset", "remote_playlist", "asset"}
							: res.getStringArray(id);
				}
			};
		}
	}

	private Application app;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		app.deleteFile(FILE);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = "#EXTM3U\n#EXTINF:60,Evening One\none.mp3\n#EXTINF:-1,Evening Radio\nhttp://127.0.0.1/live\n".getBytes("UTF-8");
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

	static void start(Class<? extends Audio293572_PlaylistManager> cls, String action, Intent extras) {
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		Robolectric.buildService(cls, new Intent(M + "action." + action).putExtras(extras)).create().startCommand(0, 1);
	}

	/** Waits up to 5 s for the manager's broadcast with that action. */
	static Intent await(String action) throws InterruptedException {
		for (int n = 0; n < 500; n++) {
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			for (Intent intent : sent) {
				if ((M + "broadcast." + action).equals(intent.getAction())) return intent;
			}
			Thread.sleep(10);
		}
		fail("no " + action);
		return null;
	}

	static Intent file() {
		return new Intent().putExtra(X + "FILENAME", FILE);
	}

	@Test
	public void loadTellsMissingFreshAndStaleFiles() throws Exception {
		start(Audio293572_PlaylistManager.class, "LOAD", file());
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

		Playlist saved = new Playlist.PlaylistExpander("Audio293572/p", "Evening").withTracks(app,
				R.array.Audio293572_track_files, R.array.Audio293572_track_titles,
				R.array.Audio293572_track_descriptions, R.array.Audio293572_track_types).build();
		Audio293572_PlaylistManager.setCurrentPlaylist(saved);
		start(Audio293572_PlaylistManager.class, "SAVE", file());
		await("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, Audio293572_PlaylistManager.getStatus(app));

		Audio293572_PlaylistManager.setCurrentPlaylist(null);
		start(Audio293572_PlaylistManager.class, "LOAD", file());
		await("PLAYLIST_LOADED");
		Playlist loaded = Audio293572_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.hasSameTracks(saved));
		assertEquals("Evening", loaded.name);
		assertEquals(PlaylistStatus.FRESH, Audio293572_PlaylistManager.getStatus(app));

		Thread.sleep(20);
		start(Audio293572_PlaylistManager.class, "LOAD", file().putExtra(X + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
		assertFalse(Audio293572_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void expandFetchesARemotePlaylistFileKeepsTheListsDetailsAndSaves() throws Exception {
		RemoteRowsManager.files = new String[] {"dua_evening_remembrance.wav",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/evening.m3u", "dua_at_sunset.wav"};
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander("Audio293572/p", "Evening");
		placeholder.copyright = "(c) Evening";
		placeholder.version = "2";
		Audio293572_PlaylistManager.setCurrentPlaylist(placeholder.build());
		start(RemoteRowsManager.class, "EXPAND", file().putExtra(X + "SAVE_AFTER_EXPANDING", true)
				.putExtra(X + "FILES_RES_ID", R.array.Audio293572_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio293572_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio293572_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio293572_track_types));
		assertEquals("Audio293572/p", await("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
		await("PLAYLIST_SAVED");

		Playlist pl = Audio293572_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, pl.size());
		assertEquals("Evening One", pl.itemAt(1).title);
		assertTrue(pl.itemAt(1).isCacheable());
		assertTrue(pl.itemAt(2).type.isLive());
		assertEquals("dua_at_sunset.wav", pl.itemAt(3).uri);
		assertEquals("Evening", pl.name);
		assertEquals("(c) Evening", pl.copyright);
		assertEquals("2", pl.version);
		assertEquals(PlaylistStatus.SAVED, Audio293572_PlaylistManager.getStatus(app));
		assertFalse(Audio293572_PlaylistManager.isSavingOrExpanding(app));
		assertTrue(app.getFileStreamPath(FILE).exists());
	}
}
