/*
 * Runs the Audio293557 playlist manager through its EXPAND and LOAD actions and checks the
 * playlist it builds, the file it saves and the status it records. Each test starts with no saved
 * file and no current playlist. Two local servers answer: one with an M3U list, the other with a
 * PLS list that is held back until a latch opens, so a test can look at the manager between steps.
 */
package com.dorvivia.IslamicDuaMp3;

import static com.dorvivia.IslamicDuaMp3.ManagerHost.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Audio293557_PlaylistManagerTest {
	/**
	 * Action and broadcast names are these prefixes plus a suffix such as EXPAND or
	 * PLAYLIST_EXPANDED.
	 */
	static final String A = "com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.action.";
	static final String B = "com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.";
	static final String FILE = "Audio293557_playlist.json";

	/** The manager with its files and types arrays replaced, to name a test server's files. */
	public static class RemoteRowsManager extends Audio293557_PlaylistManager {
		static String[] files;
		static String[] types;

		@Override
		public Resources getResources() {
			// withRows swaps the two arrays in the resources the manager reads, so a test must set
			// files and types before it starts the manager.
			return withRows(super.getResources(), R.array.Audio293557_track_files, files, R.array.Audio293557_track_types, types);
		}
	}

	private Application app;
	private HttpServer server;
	private HttpServer radio;
	/**
	 * A new latch is made for each test; counting down a latch that is already open has no effect,
	 * so tearDown can open it in every case.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static, so the saved file and the playlist are both cleared to
		// keep one test's state out of the next.
		app.deleteFile(FILE);
		Audio293557_PlaylistManager.setCurrentPlaylist(null);
		// The M3U entries are relative paths, one of them in a subfolder; the expand test checks
		// that both resolve against the list's URL.
		server = serve("#EXTM3U\n#EXTINF:120,Dua One\none.mp3\n#EXTINF:95,Dua Two\nsub/two.mp3\n", null);
		// The radio list answers once release opens, so that a test can see the manager mid-step.
		radio = serve("[playlist]\nFile1=http://127.0.0.1/live\nTitle1=Radio\nLength1=-1\nNumberOfEntries=1\n", release);
	}

	@After
	public void tearDown() {
		// The latch is opened before the servers stop, so a handler still waiting on it can
		// finish.
		release.countDown();
		server.stop(0);
		radio.stop(0);
	}

	private Intent expandExtras(boolean save) {
		return ManagerHost.expandExtras(R.array.Audio293557_track_files, R.array.Audio293557_track_titles,
				R.array.Audio293557_track_descriptions, R.array.Audio293557_track_types, FILE, save);
	}

	/** The screen hands the manager an empty placeholder before EXPAND. */
	private void placeholder() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = "Audio293557/playlist_775517_495624_293557";
		// The placeholder carries the playlist id but no tracks.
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
		String id = expandAndSave(Audio293557_PlaylistManager.class, A, B, expandExtras(true));

		// The returned id must be the placeholder's id.
		assertEquals("Audio293557/playlist_775517_495624_293557", id);
		Playlist pl = Audio293557_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, pl.size());
		// The asset row keeps its bare file name as the uri, and folder names the asset folder.
		assertEquals("dua_waking_up.wav", pl.itemAt(0).uri);
		assertEquals("Audio293557", pl.folder);
		// Because save was requested, both the file on disk and the SAVED status remain.
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio293557_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadTellsMissingFreshAndStaleFiles() throws Exception {
		saveAndReload(Audio293557_PlaylistManager.class, A, B, FILE, bundled(),
				Audio293557_PlaylistManager::setCurrentPlaylist, Audio293557_PlaylistManager::getCurrentPlaylist,
				Audio293557_PlaylistManager::getStatus, Audio293557_PlaylistManager::isLoading);
	}

	@Test
	public void expandPutsARemotePlaylistFilesEntriesInItsPlace() throws Exception {
		release.countDown(); // the radio list answers at once
		String base = address(server) + "lists/";
		// The asset row stays as it is, and the two remote_playlist rows point at the M3U under
		// lists/ and at the PLS.
		RemoteRowsManager.files = new String[] {"dua_waking_up.wav", base + "duas.m3u", address(radio) + "radio.pls"};
		RemoteRowsManager.types = new String[] {"asset", "remote_playlist", "remote_playlist"};
		placeholder();
		RemoteRowsManager manager = start(RemoteRowsManager.class, A + "EXPAND", expandExtras(false));
		await(B + "PLAYLIST_EXPANDED");

		assertTrue(Playlist.isExpandable(manager, R.array.Audio293557_track_types, R.array.Audio293557_track_files));
		Playlist pl = Audio293557_PlaylistManager.getCurrentPlaylist();
		// One asset, two M3U entries and one PLS entry make four rows; one.mp3 resolves to base +
		// one.mp3, and sub/two.mp3 keeps its subfolder.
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
		RemoteRowsManager.files = new String[] {address(radio) + "radio.pls"};
		RemoteRowsManager.types = new String[] {"remote_playlist"};
		placeholder();
		start(RemoteRowsManager.class, A + "EXPAND", expandExtras(true));
		// Polls up to 500 times at 10 ms, about five seconds, for the manager to reach the
		// expanding step while the radio list is still held back.
		for (int n = 0; n < 500 && !Audio293557_PlaylistManager.isExpanding(app); n++) Thread.sleep(10);
		// While the list is held back, the expanding, loading and saving flags are all set at
		// once, because save was requested.
		assertTrue(Audio293557_PlaylistManager.isExpanding(app));
		assertTrue(Audio293557_PlaylistManager.isLoading(app));
		assertTrue(Audio293557_PlaylistManager.isSaving(app));

		// Releasing the radio list lets the expand finish and the save follow.
		release.countDown();
		await(B + "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, Audio293557_PlaylistManager.getStatus(app));
		assertFalse(Audio293557_PlaylistManager.isLoading(app));
		assertFalse(Audio293557_PlaylistManager.isSaving(app));

		// Loading a file that does not exist ends with PLAYLIST_NOT_LOADED and leaves the loading
		// flag cleared.
		start(Audio293557_PlaylistManager.class, A + "LOAD", file("none.json"));
		await(B + "PLAYLIST_NOT_LOADED");
		assertFalse(Audio293557_PlaylistManager.isLoading(app));
	}
}
