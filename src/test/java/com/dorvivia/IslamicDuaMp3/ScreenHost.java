package com.dorvivia.IslamicDuaMp3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that Android itself plays for the app on a device: the bundled tracks become
 * playable media, the playback service is created when a screen binds it, and the intents that
 * the app starts reach that service; and the user's taps and presses on the four screens.
 */
final class ScreenHost {
	/** Held here as Android holds a running service: the binder keeps only a weak reference. */
	private static AudioService running;

	private ScreenHost() {
	}

	/** Every bundled asset track, as a playable source of the given length. */
	static void registerTracks(Application app, int durationMs) throws IOException {
		register(app, "", durationMs);
	}

	private static void register(Application app, String path, int durationMs) throws IOException {
		for (String name : app.getAssets().list(path)) {
			String file = path.isEmpty() ? name : path + "/" + name;
			if (file.endsWith(".wav")) {
				try (AssetFileDescriptor afd = app.getAssets().openFd(file)) {
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
				}
			}
			else if (!name.contains(".")) {
				register(app, file, durationMs);
			}
		}
	}

	/** Creates AudioService and hands its binder to every bindService that follows. */
	static AudioService audioService(Application app) {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		ComponentName name = new ComponentName(app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
		running = service;
		return service;
	}

	/** Hands the intents started so far for the service's class to it, then runs the main thread. */
	static void deliver(Application app, AudioService service) {
		Intent intent;
		int startId = 1;
		idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getClass().getName())) {
				service.onStartCommand(intent, 0, startId++);
			}
			idle();
		}
	}

	/** Has the server answer /7.html, a SHOUTcast status page, with that line; hits (if any) counts the asks. */
	static void statusPage(HttpServer server, String line, AtomicInteger hits) {
		server.createContext("/7.html", exchange -> {
			if (hits != null) hits.incrementAndGet();
			byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the screen's view, then hands the intents that started to the service. */
	static void click(Activity screen, AudioService service, int id) {
		screen.findViewById(id).performClick();
		deliver(screen.getApplication(), service);
	}

	static View row(Activity screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Long-presses a row; the item with the given title is chosen when given, else none. */
	static Menu contextMenu(Activity screen, View row, int titleResId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row.createContextMenu(menu);
		for (int i = 0; i < menu.size() && titleResId != 0; i++) {
			if (menu.getItem(i).getTitle().equals(screen.getString(titleResId))) {
				screen.onContextItemSelected(menu.getItem(i));
			}
		}
		return menu;
	}

	/** Long-presses the row at that position and picks its context-menu item of that group. */
	static void pick(Activity screen, int position, int group) {
		Menu menu = contextMenu(screen, row(screen, position), 0);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				idle();
				return;
			}
		}
		fail("no group " + group);
	}

	/** The options menu as the screen creates and prepares it. */
	static Menu optionsMenu(Activity screen) {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Waits up to 5 s for the dialog that find gives to show (a background task fills it). */
	static Dialog showing(Supplier<Dialog> find) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			idle();
			Dialog dialog = find.get();
			if (dialog != null && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog showed");
	}
}
