package com.dorvivia.IslamicDuaMp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that Android itself plays for the app on a device: the bundled tracks become
 * playable media, the playback service is created when a screen binds it, and the intents that
 * the app starts reach that service.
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
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getClass().getName())) {
				service.onStartCommand(intent, 0, startId++);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
