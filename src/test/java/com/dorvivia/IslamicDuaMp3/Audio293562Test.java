/*
 * Exercises the Audio293562 screen against the playback service: row taps and player controls, the
 * seek bar, shuffle and repeat with their saved preferences, sharing, track info for each kind of
 * row, and the ringtone prompts. Setup starts two local servers, one serving a stream status page
 * and one answering every request with 404 while counting hits, then opens the screen and drains
 * the main looper. loadRemoteRows puts a four-row list on the manager and sends its loaded
 * broadcast, so the screen takes rows that point at those servers.
 */
package com.dorvivia.IslamicDuaMp3;

import static com.dorvivia.IslamicDuaMp3.ScreenHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio293562 screen, bound to the playback service, driven through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio293562Test {
	/**
	 * PLAYLIST_LOADED is appended to this prefix to tell the screen that the manager holds a new
	 * list.
	 */
	static final String M = "com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.broadcast.";

	private Application app;
	private AudioService service;
	private Audio293562 activity;
	private HttpServer server;
	private HttpServer badServer;
	private String base;
	private String badBase;
	/**
	 * Counts requests to the 404 server, so a test can show that a failed status page is fetched
	 * only once.
	 */
	private final AtomicInteger badPageHits = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ScreenHost.registerTracks(app, 60000);
		service = ScreenHost.audioService(app);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		statusPage(server, "5,1,9,50,7,64,Morning Show", null);
		server.start();
		badServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		badServer.createContext("/", ex -> {
			badPageHits.incrementAndGet();
			// A length of -1 sends no body, and close ends the exchange.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		badServer.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		badBase = "http://127.0.0.1:" + badServer.getAddress().getPort();
		// The screen is fully started, and its queued main-thread work is run, before each test.
		activity = Robolectric.buildActivity(Audio293562.class).setup().get();
		idle();
	}

	@After
	public void tearDown() {
		server.stop(0);
		badServer.stop(0);
	}

	/** The manager's loaded broadcast hands the screen a list with an asset, a remote file and two streams. */
	private void loadRemoteRows() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio293562/p", "Morning");
		// The four arrays are parallel, giving file, title, description and type for each row;
		// rows 2 and 3 are both streams, one on the good server and one on the 404 server.
		Audio293562_PlaylistManager.setCurrentPlaylist(expander.expand(
				new String[] {"dua_morning_remembrance.wav", base + "/talk.mp3", base + "/radio", badBase + "/radio"},
				new String[] {"Morning Remembrance", "Morning Talk", "Morning Radio", "Quiet Radio"},
				new String[] {"Said when the morning begins", "", "", ""},
				new String[] {"asset", "remote_file", "live_stream", "live_stream"}).getResult());
		app.sendBroadcast(new Intent(M + "PLAYLIST_LOADED"));
		idle();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Returns null for a hidden view, so a test can use assertNull to show a field is absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void canWriteSettings(boolean allowed) {
		// MODE_ERRORED denies writing system settings, which makes the screen ask for that first.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click handler and any work it posts finish before the test goes
		// on.
		idle();
	}

	@Test
	public void rowTapPlaysAndTheControlsAndSeekBarFollow() {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Row 1 is tapped through its view holder, as a user would tap it.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		ScreenHost.deliver(app, service);
		assertTrue(service.isPlaying());
		assertEquals("Dua for Seeking Forgiveness", service.getCurrentItem().title);
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// The maximum and the total both come from the 60000 ms length: 60 s, under an hour, gives
		// 1:00.
		assertEquals(60000, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals("1:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
		// Calling the listener with fromUser set to true acts as a drag to 30000 ms; 30 s formats
		// as 0:30, and the service position must have moved there.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals("0:30", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertTrue(service.getPosition() >= 30000);

		click(activity, service, R.id.next);
		assertEquals("Dua for Protection", service.getCurrentItem().title);
		click(activity, service, R.id.prev);
		assertEquals("Dua for Seeking Forgiveness", service.getCurrentItem().title);
		click(activity, service, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(activity, service, R.id.play);
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffleAndRepeatByButtonAndMenuSurviveARestart() {
		click(activity, service, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(activity, service, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Options are chosen by id through RoboMenuItem objects, without opening the menu.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The screen stores the shuffle mode under PLAYLIST_MODE here, with off stored as
		// SEQUENTIAL.
		SharedPreferences prefs = app.getSharedPreferences("com.dorvivia.IslamicDuaMp3.AudioActivity", 0);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

		// A new instance reads the saved modes back, so its menu shows both of them checked.
		Audio293562 restarted = Robolectric.buildActivity(Audio293562.class).setup().get();
		Menu menu = optionsMenu(restarted);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		// The assertions that follow show that this pick shares row 2's track.
		pick(activity, 2, 4);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Dua for Protection", sent.getStringExtra(Intent.EXTRA_TEXT));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// With nothing playing, the menu share names the app rather than a track.
		assertEquals("Listening to Islamic Dua Mp3", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// After this click and the service's reply, the menu share names row 0.
		activity.onTrackClicked(0);
		ScreenHost.deliver(app, service);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Morning Remembrance", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A fresh screen (Robolectric prepares a managed dialog only once) shows the info of that row. */
	private Dialog trackInfo(int row) throws InterruptedException {
		// A new screen for each call means every call gets a freshly prepared info dialog.
		activity = Robolectric.buildActivity(Audio293562.class).setup().get();
		loadRemoteRows();
		pick(activity, row, 6);
		// Polls up to 500 times, idling between sleeps so the background fetch's result can reach
		// the main thread and set showingTrackInfo.
		for (int n = 0; n < 500 && !activity.showingTrackInfo; n++) {
			Thread.sleep(10);
			idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoForAnAssetARemoteFileAndLiveStreams() throws Exception {
		Dialog info = trackInfo(0);
		assertEquals("Morning Remembrance", text(info, R.id.title_text));
		// No tags are registered for the asset, so the artist and stream text stay hidden, while
		// the description comes from the row.
		assertNull(text(info, R.id.artist_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("Said when the morning begins", text(info, R.id.description_text));

		// The metadata is keyed by the file's URL, so the fetch for row 1 finds the artist.
		ShadowMediaMetadataRetriever.addMetadata(base + "/talk.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		info = trackInfo(1);
		assertEquals("Morning Talk", text(info, R.id.title_text));
		assertEquals("Reciter", text(info, R.id.artist_text));
		assertNull(text(info, R.id.album_text));
		// Row 1's description is empty, so that field is hidden.
		assertNull(text(info, R.id.description_text));

		info = trackInfo(2);
		// The stream title is the row title, a blank line, then the title from the status page.
		assertEquals("Morning Radio\n\nMorning Show", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 64 kbps"));
		assertNull(text(info, R.id.year_text));

		// A stream whose status page fails is remembered: asked again, the screen shows it at once.
		info = trackInfo(3);
		assertEquals("Quiet Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		// After this dialog is closed, a second pick shows the info again while the 404 server
		// stays at one hit, so no new request was made.
		ok(info);
		pick(activity, 3, 6);
		assertTrue(activity.showingTrackInfo);
		assertEquals(1, badPageHits.get());
	}

	@Test
	public void setAsRingtoneGoesThroughThePromptsAndRefusesALiveStream() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		canWriteSettings(false);
		// With settings denied, the pick first shows the write-settings prompt, and accepting it
		// opens the system page.
		pick(activity, 1, 1);
		ok(ShadowDialog.getLatestDialog());
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		canWriteSettings(true);
		// Because a rationale is asked for, the screen explains the storage permission in a dialog
		// before it requests it.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		idle();
		ok(ShadowDialog.getLatestDialog());
		// The storage request uses code 1, which the result call below passes back.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Drains the services started earlier, so the next one read is the ringtone start.
		while (shadowOf(app).getNextStartedService() != null) { }
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		AudioItem item = set.getParcelableExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_ITEM");
		// The asset row keeps its bare file name as the uri.
		assertEquals("dua_seeking_forgiveness.wav", item.uri);
		assertEquals("Audio293562", set.getStringExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_TYPE", -1));

		loadRemoteRows();
		// Once the remote rows load, row 2 is a live stream; this pick must give the toast and
		// start no service, so earlier starts are drained first.
		while (shadowOf(app).getNextStartedService() != null) { }
		pick(activity, 2, 3);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
