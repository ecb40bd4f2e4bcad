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

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio293557_PlaylistManagerTest {
	static final String M = "com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.";
	static final String X = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.";
	static final String FILE = "Audio293557_playlist.json";

	/** The manager with its files and types arrays replaced, to name a test server's files. */
	public static class RemoteRowsManager extends Audio293557_PlaylistManager {
		static String[] files;
		static String[] types;

		@Override
		public Resources getResources() {
			final Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					return id == R.array.Audio293557_track_files ? files
							: id == R.array.Audio293557_track_types ? types : res.getStringArray(id);
				}
			};
		}
	}

	private Application app;
	private HttpServer server;
	private final CountDownLatch release = new CountDownLatch(1);
	private volatile boolean blockServer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		app.deleteFile(FILE);
		Audio293557_PlaylistManager.setCurrentPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				if (blockServer) release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] body = (ex.getRequestURI().getPath().endsWith(".pls")
					? "[playlist]\nFile1=http://127.0.0.1/live\nTitle1=Radio\nLength1=-1\nNumberOfEntries=1\n"
					: "#EXTM3U\n#EXTINF:120,Dua One\none.mp3\n#EXTINF:95,Dua Two\nsub/two.mp3\n").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private void start(Class<? extends Audio293557_PlaylistManager> cls, String action, Intent extras) {
		shadowOf(app).clearBroadcastIntents();
		Intent intent = new Intent(M + "action." + action).putExtras(extras);
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}

	/** Waits up to 5 s for the manager's broadcast with that action. */
	private Intent await(String action) throws InterruptedException {
		for (int n = 0; n < 500; n++) {
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			for (int i = 0; i < sent.size(); i++) {
				if ((M + "broadcast." + action).equals(sent.get(i).getAction())) return sent.get(i);
			}
			Thread.sleep(10);
		}
		fail("no " + action);
		return null;
	}

	private Intent expandExtras(boolean save) {
		return new Intent()
				.putExtra(X + "FILES_RES_ID", R.array.Audio293557_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio293557_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio293557_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio293557_track_types)
				.putExtra(X + "FILENAME", FILE)
				.putExtra(X + "SAVE_AFTER_EXPANDING", save);
	}

	/** The screen hands the manager an empty placeholder before EXPAND. */
	private void placeholder() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = "Audio293557/playlist_775517_495624_293557";
		Audio293557_PlaylistManager.setCurrentPlaylist(expander.build());
	}

	private Playlist bundled() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = "Audio293557/playlist_775517_495624_293557";
		return expander.withTracks(app, R.array.Audio293557_track_files, R.array.Audio293557_track_titles,
				R.array.Audio293557_track_descriptions, R.array.Audio293557_track_types).build();
	}

	@Test
	public void expandBuildsThePlaylistAndSavesItWhenAsked() throws Exception {
		placeholder();
		start(Audio293557_PlaylistManager.class, "EXPAND", expandExtras(true));
		Intent expanded = await("PLAYLIST_EXPANDED");
		await("PLAYLIST_SAVED");

		assertEquals("Audio293557/playlist_775517_495624_293557", expanded.getStringExtra(X + "PLAYLIST_ID"));
		Playlist pl = Audio293557_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, pl.size());
		assertEquals("dua_waking_up.wav", pl.itemAt(0).uri);
		assertEquals("Audio293557", pl.folder);
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio293557_PlaylistManager.getStatus(app));
	}

	@Test
	public void saveThenLoadGivesTheSameTracks() throws Exception {
		Playlist saved = bundled();
		Audio293557_PlaylistManager.setCurrentPlaylist(saved);
		start(Audio293557_PlaylistManager.class, "SAVE", new Intent().putExtra(X + "FILENAME", FILE));
		assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
		assertTrue(app.getFileStreamPath(FILE).length() > 0);

		Audio293557_PlaylistManager.setCurrentPlaylist(null);
		start(Audio293557_PlaylistManager.class, "LOAD", new Intent().putExtra(X + "FILENAME", FILE));
		await("PLAYLIST_LOADED");
		Playlist loaded = Audio293557_PlaylistManager.getCurrentPlaylist();
		assertNotSame(saved, loaded);
		assertTrue(loaded.isSameAs(saved));
		assertEquals(saved.size(), loaded.size());
		for (int i = 0; i < saved.size(); i++) {
			assertEquals(saved.itemAt(i).uri, loaded.itemAt(i).uri);
			assertEquals(saved.itemAt(i).title, loaded.itemAt(i).title);
			assertEquals(saved.itemAt(i).type, loaded.itemAt(i).type);
		}
		assertEquals(PlaylistStatus.FRESH, Audio293557_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadOfAnOldFileIsStale() throws Exception {
		Audio293557_PlaylistManager.setCurrentPlaylist(bundled());
		start(Audio293557_PlaylistManager.class, "SAVE", new Intent().putExtra(X + "FILENAME", FILE));
		await("PLAYLIST_SAVED");
		Thread.sleep(20);

		start(Audio293557_PlaylistManager.class, "LOAD",
				new Intent().putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
	}

	@Test
	public void loadOfAMissingFileIsNotFound() throws Exception {
		start(Audio293557_PlaylistManager.class, "LOAD", new Intent().putExtra(X + "FILENAME", FILE));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio293557_PlaylistManager.getStatus(app));
	}

	@Test
	public void expandPutsARemotePlaylistFilesEntriesInItsPlace() throws Exception {
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
		RemoteRowsManager.files = new String[] {"dua_waking_up.wav", base + "duas.m3u", base + "radio.pls"};
		RemoteRowsManager.types = new String[] {"asset", "remote_playlist", "REMOTE_PLAYLIST"};
		placeholder();
		start(RemoteRowsManager.class, "EXPAND", expandExtras(false));
		await("PLAYLIST_EXPANDED");

		Playlist pl = Audio293557_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, pl.size());
		assertEquals(AudioItem.Type.ASSET, pl.itemAt(0).type);
		assertEquals(base + "one.mp3", pl.itemAt(1).uri);
		assertEquals("Dua One", pl.itemAt(1).title);
		assertEquals(base + "sub/two.mp3", pl.itemAt(2).uri);
		assertTrue(pl.itemAt(2).isCacheable());
		assertEquals("http://127.0.0.1/live", pl.itemAt(3).uri);
		assertTrue(pl.itemAt(3).type.isLive());
		assertEquals(PlaylistStatus.EXPANDED, Audio293557_PlaylistManager.getStatus(app));
	}

	@Test
	public void statusInPreferencesFollowsEachStep() throws Exception {
		RemoteRowsManager.files = new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/a.m3u"};
		RemoteRowsManager.types = new String[] {"remote_playlist"};
		blockServer = true;
		placeholder();
		start(RemoteRowsManager.class, "EXPAND", expandExtras(true));
		for (int n = 0; n < 500 && !Audio293557_PlaylistManager.isExpanding(app); n++) Thread.sleep(10);
		assertTrue(Audio293557_PlaylistManager.isExpanding(app));
		assertTrue(Audio293557_PlaylistManager.isLoading(app));
		assertTrue(Audio293557_PlaylistManager.isSaving(app));

		release.countDown();
		await("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, Audio293557_PlaylistManager.getStatus(app));
		assertFalse(Audio293557_PlaylistManager.isLoading(app));
		assertFalse(Audio293557_PlaylistManager.isSaving(app));

		start(Audio293557_PlaylistManager.class, "LOAD", new Intent().putExtra(X + "FILENAME", "none.json"));
		await("PLAYLIST_NOT_LOADED");
		assertFalse(Audio293557_PlaylistManager.isLoading(app));
	}
}
