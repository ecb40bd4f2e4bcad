package com.dorvivia.IslamicDuaMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * What the four playlist manager tests share: a playlist file served on this machine, rows that
 * name it, and a manager started with its intent, whose broadcasts are awaited; and the rounds of
 * intents that more than one of them takes alike.
 */
final class ManagerHost {
	static final String EXTRA_PREFIX = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.";

	private ManagerHost() {
	}

	/** Serves body at every path of 127.0.0.1, once gate (if any) is open; the test stops it. */
	static HttpServer serve(String body, CountDownLatch gate) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				if (gate != null) gate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] bytes = body.getBytes("UTF-8");
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		return server;
	}

	static String address(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The resources with the files and types arrays replaced, for a manager whose rows name a server's files. */
	static Resources withRows(Resources res, int filesId, String[] files, int typesId, String[] types) {
		return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return id == filesId ? files : id == typesId ? types : res.getStringArray(id);
			}
		};
	}

	/** LOAD's and SAVE's extra: the file. */
	static Intent file(String name) {
		return new Intent().putExtra(EXTRA_PREFIX + "FILENAME", name);
	}

	/** EXPAND's extras: the four arrays, and the file to save to when asked. */
	static Intent expandExtras(int files, int titles, int descriptions, int types, String file, boolean save) {
		return new Intent().putExtra(EXTRA_PREFIX + "FILES_RES_ID", files).putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titles)
				.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", types)
				.putExtra(EXTRA_PREFIX + "FILENAME", file).putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", save);
	}

	/** Starts the manager with the action, as Android would; its worker thread runs it. */
	static <T extends Service> T start(Class<T> manager, String action, Intent extras) {
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		return Robolectric.buildService(manager, new Intent(action).putExtras(extras)).create().startCommand(0, 1).get();
	}

	/** Waits up to 5 s for a broadcast with that action since the last start. */
	static Intent await(String action) throws InterruptedException {
		for (int n = 0; n < 500; n++) {
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			for (int i = 0; i < sent.size(); i++) {
				if (action.equals(sent.get(i).getAction())) return sent.get(i);
			}
			Thread.sleep(10);
		}
		fail("no " + action);
		return null;
	}

	/** EXPANDs with the extras and waits for PLAYLIST_SAVED; hands back the id PLAYLIST_EXPANDED named. */
	static String expandAndSave(Class<? extends Service> manager, String actionPrefix, String broadcastPrefix, Intent extras) throws InterruptedException {
		start(manager, actionPrefix + "EXPAND", extras);
		String id = await(broadcastPrefix + "PLAYLIST_EXPANDED").getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		await(broadcastPrefix + "PLAYLIST_SAVED");
		return id;
	}

	/**
	 * LOAD before there is a file of that name is NOT_FOUND; SAVE of saved gives SAVED; LOAD then sets a playlist of
	 * the same tracks, FRESH; LOAD with an age limit of 10 ms is STALE and leaves the manager idle.
	 * set, current, status and busy are the manager's own statics. Hands back what the fresh LOAD set.
	 */
	static Playlist saveAndReload(Class<? extends Service> manager, String actionPrefix, String broadcastPrefix, String name, Playlist saved,
			Consumer<Playlist> set, Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status,
			Predicate<ContextWrapper> busy) throws InterruptedException {
		ContextWrapper app = RuntimeEnvironment.getApplication();
		start(manager, actionPrefix + "LOAD", file(name));
		assertEquals("NOT_FOUND", await(broadcastPrefix + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_PREFIX + "STATUS"));

		set.accept(saved);
		start(manager, actionPrefix + "SAVE", file(name));
		await(broadcastPrefix + "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status.apply(app));

		set.accept(null);
		start(manager, actionPrefix + "LOAD", file(name));
		await(broadcastPrefix + "PLAYLIST_LOADED");
		Playlist loaded = current.get();
		assertTrue(loaded.hasSameTracks(saved));
		assertEquals(PlaylistStatus.FRESH, status.apply(app));

		Thread.sleep(20);
		start(manager, actionPrefix + "LOAD", file(name).putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", await(broadcastPrefix + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_PREFIX + "STATUS"));
		assertFalse(busy.test(app));
		return loaded;
	}
}
