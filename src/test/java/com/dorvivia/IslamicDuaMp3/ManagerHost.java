package com.dorvivia.IslamicDuaMp3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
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

/**
 * What the four playlist manager tests share: a playlist file served on this machine, rows that
 * name it, and a manager started with its intent, whose broadcasts are awaited.
 */
final class ManagerHost {
	static final String X = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.";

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

	/** EXPAND's extras: the four arrays, and the file to save to when asked. */
	static Intent expandExtras(int files, int titles, int descriptions, int types, String file, boolean save) {
		return new Intent().putExtra(X + "FILES_RES_ID", files).putExtra(X + "TITLES_RES_ID", titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", descriptions).putExtra(X + "TRACK_TYPES_RES_ID", types)
				.putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", save);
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
}
