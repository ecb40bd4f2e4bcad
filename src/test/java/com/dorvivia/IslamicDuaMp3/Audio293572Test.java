/*
 * Robolectric tests that open the Audio293572 screen through an ActivityController, with a
 * ScreenHost AudioService behind it and a local HTTP server for remote rows. The server answers
 * paths under /live/ with 200 and a status body and every other path with 404, counting each
 * request in statusPages. loadRemoteList writes a five-row playlist file and sends the manager a
 * LOAD intent, which replaces the rows shown; the share, track-info and set-as-sound tests then
 * work on those rows. The controller field keeps the last opened screen so a test can destroy it
 * and open a fresh one against the same service.
 */
package com.dorvivia.IslamicDuaMp3;

import static com.dorvivia.IslamicDuaMp3.ScreenHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio293572 screen, opened as the launcher opens it, with its service and manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio293572Test {
	private Application app;
	private AudioService service;
	private HttpServer server;
	private String base;
	/**
	 * Counts every request, including those answered with 404, so a test can prove a later request
	 * never reached the server.
	 */
	private final AtomicInteger statusPages = new AtomicInteger();
	/**
	 * Set by open(); the restart test calls pause, stop and destroy on it before opening again.
	 */
	private ActivityController<Audio293572> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The host's part: the bundled tracks play for a minute, and the retriever finds an
		// asset's tags by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Each bundled track is given 60000 ms, which the seek bar's maximum is checked against.
		ScreenHost.registerTracks(app, 60000);
		service = ScreenHost.audioService(app);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Only paths starting with /live/ count as up, so base + "live/" gets a status page
			// and base + "down/" gets 404.
			boolean up = ex.getRequestURI().getPath().startsWith("/live/");
			// Counted before the status is chosen, so failed requests are counted as well.
			statusPages.incrementAndGet();
			// The track-info test expects the trailing song name to be appended to the stream's
			// title and 128 to appear in the status text.
			byte[] body = "<html><body>5,1,10,100,4,128,Evening Radio Song</body></html>".getBytes("UTF-8");
			// A length of -1 tells HttpServer no body follows, which fits the 404 case; for 200
			// the exact body length is sent.
			ex.sendResponseHeaders(up ? 200 : 404, up ? body.length : -1);
			if (up) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Port 0 lets the system pick a free port, so the base URL is built from the port actually
		// bound.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Audio293572 open() {
		// setup() drives the activity through create, start and resume; idle() then runs the work
		// that posted.
		controller = Robolectric.buildActivity(Audio293572.class).setup();
		idle();
		return controller.get();
	}

	private String shared() {
		// getNextStartedActivity takes the intent off the queue, so each call reads the next share
		// in order.
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Saves an asset, a remote file, two live streams and an asset not bundled as the playlist file, and LOADs it. */
	private void loadRemoteList(Audio293572 a) throws Exception {
		// Positions used by the tests: 0 bundled asset, 1 remote file, 2 live stream with a status
		// page, 3 live stream whose server gives 404, 4 asset that is not bundled.
		Playlist pl = new Playlist.PlaylistExpander("Audio293572/playlist_775517_495624_293572", null).expand(
				new String[] {"dua_evening_remembrance.wav", base + "one.mp3", base + "live/", base + "down/", "missing.wav"},
				new String[] {"Evening Remembrance", "Evening One", "Evening Radio", "Quiet Radio", "Missing Dua"},
				new String[] {"Said as the evening begins", "", "", "", "Not bundled"},
				new String[] {"asset", "remote_file", "live_stream", "live_stream", "asset"}).getResult();
		new Playlist.PlaylistFileTask(pl).writeFile(app, "Audio293572_playlist.json");
		// The file was written under the same name the manager test uses, so LOAD finds it.
		ManagerHost.start(Audio293572_PlaylistManager.class, Audio293572_PlaylistManagerTest.A + "LOAD", ManagerHost.file(Audio293572_PlaylistManagerTest.FILE));
		// Waits for the loaded broadcast before the adapter is polled.
		ManagerHost.await(Audio293572_PlaylistManagerTest.B + "PLAYLIST_LOADED");
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
		// Polls up to 100 times at 20 ms, about 2 s, idling the main looper between polls so the
		// new rows reach the adapter.
		for (int n = 0; n < 100 && ((PlaylistAdapter) list.getAdapter()).getItemCount() != 5; n++) {
			Thread.sleep(20);
			idle();
		}
		// Measures and lays the list out on a 1080 by 1920 area so the rows exist as views before
		// row() looks one up.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		assertEquals("Evening One", ((TextView) row(a, 1).findViewById(R.id.row_title)).getText().toString());
	}

	private TextView info(Audio293572 a, int id) {
		return (TextView) a.trackInfoView.findViewById(id);
	}

	/** Asks for a row's track info and waits up to 5 s for the dialog to show that title. */
	private void trackInfo(Audio293572 a, int position, String title) throws Exception {
		// Robolectric prepares a dialog only when it creates it, so the last one goes first.
		if (a.trackInfoView != null) info(a, R.id.title_text).setText("");
		// Dialog 2 is the track-info dialog; removing it means the next request creates it anew,
		// and therefore prepares it for this row.
		a.removeDialog(2);
		pick(a, position, 6);
		// Up to 250 polls of 20 ms, 5 s in all, until the dialog view exists and its title
		// matches; clearing the old title first keeps a stale dialog from matching.
		for (int n = 0; n < 250 && (a.trackInfoView == null || !title.equals(info(a, R.id.title_text).getText().toString())); n++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(title, info(a, R.id.title_text).getText().toString());
	}

	private int shown(Audio293572 a, int id) {
		return a.trackInfoView.findViewById(id).getVisibility();
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		Audio293572 a = open();
		row(a, 1).performClick();
		// The service state is read only after ScreenHost.deliver has been called.
		ScreenHost.deliver(app, service);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Dua at Sunset", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(60000, seekBar.getMax());
		// After 3.5 s of looper time the bar must be at 3000 or more, so progress follows
		// playback.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3500));
		assertTrue(seekBar.getProgress() >= 3000);

		click(a, service, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		// While paused the current-time view blinks; polls up to 20 steps of 100 ms for one moment
		// when it is hidden.
		boolean hidden = false;
		for (int n = 0; n < 20 && !hidden; n++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			hidden = a.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
		}
		assertTrue("the time blinks while paused", hidden);

		// From row 1, next goes to row 2 and two prevs go back to row 0: 1 to 2 to 1 to 0.
		click(a, service, R.id.next);
		assertEquals("Dua Before Sleeping", service.getCurrentItem().title);
		click(a, service, R.id.prev);
		click(a, service, R.id.prev);
		assertEquals("Evening Remembrance", service.getCurrentItem().title);
		// Once playback has moved on, the time view is visible again rather than left hidden by
		// the blink.
		assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void shuffleAndRepeatByButtonAndMenuSurviveARestart() {
		Audio293572 a = open();
		click(a, service, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		// The first press moves repeat from off to one track; the menu then picks all tracks.
		click(a, service, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// The same service stays in place, so the reopened screen's menu must show the kept modes
		// rather than defaults.
		controller.pause().stop().destroy();
		Audio293572 b = open();
		Menu menu = optionsMenu(b);
		assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());

		shadowOf(b).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		// From all tracks, the indicator turns repeat off, so it goes off, one track, then off
		// after the menu's all tracks.
		click(b, service, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void shareFromTheMenuAndFromARow() throws Exception {
		Audio293572 a = open();
		shadowOf(a).clickMenuItem(R.id.share);
		// Nothing has played yet, so the share text names the app.
		assertEquals("Listening to " + a.getString(R.string.app_name), shared());

		row(a, 2).performClick();
		ScreenHost.deliver(app, service);
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to Dua Before Sleeping", shared());

		loadRemoteList(a);
		pick(a, 1, 4);
		// Shared from a remote row, the text adds the track's URL after its title.
		assertEquals("Listening to Evening One " + base + "one.mp3", shared());
	}

	@Test
	public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
		Audio293572 a = open();
		loadRemoteList(a);
		AssetFileDescriptor afd = app.getAssets().openFd("Audio293572/dua_evening_remembrance.wav");
		// The test builds the DataSource from the asset's descriptor, offset and length so its key
		// matches the one the screen produces through the transform.
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		DataSource remote = DataSource.toDataSource(base + "one.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evening Album");

		// The title is the playlist's, not the file's title tag.
		trackInfo(a, 0, "Evening Remembrance");
		assertEquals("Reciter", info(a, R.id.artist_text).getText().toString());
		// The asset has no album tag, so the album heading is hidden; the remote file below has an
		// album but no artist.
		assertEquals(View.GONE, shown(a, R.id.album_heading));
		assertEquals(View.VISIBLE, shown(a, R.id.description_text));

		trackInfo(a, 1, "Evening One");
		assertEquals("Evening Album", info(a, R.id.album_text).getText().toString());
		assertEquals(View.GONE, shown(a, R.id.artist_heading));
		assertEquals(View.GONE, shown(a, R.id.description_heading));

		String nl = System.getProperty("line.separator");
		// A live stream's title is its playlist title, two line separators, then the song from the
		// status page.
		trackInfo(a, 2, "Evening Radio" + nl + nl + "Evening Radio Song");
		assertTrue(info(a, R.id.shoutcast_text).getText().toString().contains("128"));
		assertEquals(View.VISIBLE, shown(a, R.id.shoutcast_heading));
		assertEquals(View.GONE, shown(a, R.id.album_heading));

		// An asset that cannot be opened shows its title and description.
		trackInfo(a, 4, "Missing Dua");
		assertEquals("Not bundled", info(a, R.id.description_text).getText().toString());
	}

	@Test
	public void aLiveStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
		Audio293572 a = open();
		loadRemoteList(a);
		trackInfo(a, 3, "Quiet Radio");
		assertEquals(View.GONE, shown(a, R.id.shoutcast_heading));
		// The second request for the failed stream must not reach the server, so the request count
		// stays unchanged.
		int asked = statusPages.get();
		trackInfo(a, 3, "Quiet Radio");
		assertEquals(asked, statusPages.get());
	}

	@Test
	public void setAsSoundGoesThroughThePromptsToTheServiceAndRefusesALiveStream() throws Exception {
		Audio293572 a = open();
		loadRemoteList(a);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Denying write-settings first makes the screen show its confirmation prompt and send the
		// user to the system settings.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		pick(a, 0, 2);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Write-settings is allowed before the result returns, so the screen goes on to ask for
		// storage with request code 2.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(settings, 0, null);
		assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage must be granted and mounted before the permission result is delivered.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent set = shadowOf(app).getNextStartedService();
		// Other services may have been started earlier, so the queue is drained until the
		// SetRingtoneService intent turns up.
		while (set != null && !SetRingtoneService.class.getName().equals(set.getComponent().getClassName())) {
			set = shadowOf(app).getNextStartedService();
		}
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Audio293572", set.getStringExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals("Evening Remembrance", ((AudioItem) set.getParcelableExtra(
				"com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_ITEM")).title);

		// Row 2 is a live stream, which is refused with a toast.
		pick(a, 2, 3);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		// Drains the rest of the queue to prove no SetRingtoneService was started for the live
		// stream.
		for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
			assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		}
	}
}
