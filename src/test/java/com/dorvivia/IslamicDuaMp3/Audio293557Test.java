/*
 * Drives the Audio293557 screen the way a user would: opening it, tapping rows, pressing the
 * player controls and using the options and context menus. Each test then checks both the screen's
 * views and the AudioService state that results. Before each test, tracks are registered and a
 * service is taken from ScreenHost. open builds a fully set-up activity and only then hands it
 * that service. Track-info tests wait for a background fetch to show its dialog. Live-stream tests
 * serve a status page from a local HttpServer, which tearDown stops.
 */
package com.dorvivia.IslamicDuaMp3;

import static com.dorvivia.IslamicDuaMp3.ScreenHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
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
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio293557 screen, through the screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio293557Test {
	private Application app;
	private AudioService service;
	private ActivityController<Audio293557> controller;
	private Audio293557 activity;
	/**
	 * Only openWithLiveStream creates this server, so other tests leave it null and tearDown
	 * checks for that.
	 */
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// The 60000 here is what the screens later show as a total of 1:00: 60 s is under an hour,
		// so m:ss gives 60/60 = 1 minute and 60%60 = 0 seconds.
		ScreenHost.registerTracks(app, 60000);
		service = ScreenHost.audioService(app);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void open() {
		// The activity is created, started and resumed before the service is handed over, so
		// anything the screen does on receiving it runs with its views already in place.
		controller = Robolectric.buildActivity(Audio293557.class).setup();
		activity = controller.get();
		deliver(app, service);
	}

	/** Waits up to 5 s for the track-info dialog to show (a background task fills it). */
	private Dialog infoDialog() throws InterruptedException {
		// The supplier gives null until the latest dialog is an AlertDialog, so a dialog of any
		// other kind that is showing in the meantime does not end the wait.
		return showing(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? ShadowDialog.getLatestDialog() : null);
	}

	/** Puts a live stream on the service first, under the screen's playlist id, as a bound screen finds it. */
	private void openWithLiveStream() throws IOException {
		// Port 0 lets the system pick a free port; it is read back below to build the stream URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The live-stream info test expects the dialog to show 5 listeners, 4 unique, 128 kbps and
		// the title Morning Adhkar, all taken from this page.
		statusPage(server, "5,1,10,100,4,128,Morning Adhkar", null);
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		Playlist live = new Playlist(Collections.singletonList(new AudioItem(url, "Dua Radio", "Live duas", AudioItem.Type.LIVE_STREAM)));
		// This id matches the screen's playlist id, so the screen treats the service's list as its
		// own; the live-stream tests rely on row 0 then being Dua Radio.
		live.id = "Audio293557/playlist_775517_495624_293557";
		// The list is set before open, so it is already on the service when the screen receives
		// it.
		service.setPlaylist(live);
		open();
	}

	@Test
	public void opensWithThePlaylistAndTitle() {
		open();
		assertEquals("Daily Duas", activity.getSupportActionBar().getTitle());
		// The three rows come from the bundled track arrays; row 1 is checked by its description
		// rather than its title.
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Dua on Waking Up", text(row(activity, 0), R.id.row_title));
		assertEquals("Said before starting a meal", text(row(activity, 1), R.id.row_description));
	}

	@Test
	public void tappingARowPlaysIt() {
		open();
		row(activity, 1).performClick();
		// deliver runs again so the service's reply to the click reaches the screen before the
		// view checks.
		deliver(app, service);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Dua Before Eating", service.getCurrentItem().title);
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.row_state).getVisibility());
		assertEquals("Dua Before Eating", text(activity.getWindow().getDecorView(), R.id.track_title));
		// 1:00 is the 60000 ms length formatted: 60 seconds with no hours, so m:ss.
		assertEquals("1:00", text(activity.getWindow().getDecorView(), R.id.time_total));
		// Moves the main looper's clock on by 2500 ms, which runs any timed updates due in that
		// span; the check asks for only 1000 ms of progress, leaving slack for when those updates
		// fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
		assertNotEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void playPausePreviousAndNext() {
		open();
		// With nothing playing yet, play starts at index 0.
		click(activity, service, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(0, service.getPlaylist().currentIndex());
		click(activity, service, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// While paused the time blinks.
		View time = activity.findViewById(R.id.time_current);
		// Any change of visibility within 500 ms counts as a blink, so the test does not depend on
		// which phase the blink was in when playback paused.
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(before, time.getVisibility());
		// Pressing next while paused moves on and resumes playing, and the time must be left
		// visible, so the blink has stopped.
		click(activity, service, R.id.next);
		assertEquals("Dua Before Eating", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(View.VISIBLE, time.getVisibility());
		click(activity, service, R.id.prev);
		assertEquals("Dua on Waking Up", service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatButtonsToggleWithToasts() {
		open();
		click(activity, service, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(activity, service, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		// Each press moves repeat one step, from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
		// and each step has its own toast.
		click(activity, service, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(activity, service, R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(activity, service, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void menuModesShowCheckedAndSurviveARestart() {
		open();
		// On a fresh screen, shuffle starts off.
		assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_off).isChecked());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The old instance is destroyed, so the new screen can only show the modes if it reads
		// them back from somewhere outside that instance.
		controller.pause().stop().destroy();
		open();
		Menu menu = optionsMenu(activity);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void menuShareSendsWhatIsPlaying() {
		open();
		// Row 2 is played first, so the menu share names that track.
		row(activity, 2).performClick();
		deliver(app, service);
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Dua When Leaving Home", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuStopStopsPlayback() {
		open();
		row(activity, 0).performClick();
		deliver(app, service);
		assertTrue(service.isPlaying());
		shadowOf(activity).clickMenuItem(R.id.stop);
		// deliver runs again so the screen sees the stop and brings the play button back.
		deliver(app, service);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	/** Shows track info for the first asset, whose file carries an artist tag. */
	private Dialog showAssetTrackInfo() throws Exception {
		// The host names an asset's descriptor by its place in the package, as a device reads the same bytes.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The try-with-resources closes this descriptor; the screen opens its own, which gets the
		// same offset and so the same key.
		try (AssetFileDescriptor afd = app.getAssets().openFd("Audio293557/dua_waking_up.wav")) {
			// Only the artist tag is attached to that key; every other tag stays absent, which is
			// why the album heading is hidden later.
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
					MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mishary");
		}
		open();
		contextMenu(activity, row(activity, 0), R.string.audio_context_menu_track_info);
		// Managed dialog 3 shows as soon as the item is picked; infoDialog then waits for the
		// AlertDialog that the fetch brings up.
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		return infoDialog();
	}

	@Test
	public void trackInfoShowsTitleDescriptionAndTags() throws Exception {
		Dialog info = showAssetTrackInfo();
		// Once the info dialog is up, dialog 3 must be gone or never have been created.
		assertFalse(shadowOf(activity).getDialogById(3) != null && shadowOf(activity).getDialogById(3).isShowing());
		assertEquals("Dua on Waking Up", text(info, R.id.title_text));
		assertEquals("Said on waking up in the morning", text(info, R.id.description_text));
		assertEquals("Mishary", text(info, R.id.artist_text));
		// Only an artist tag exists, so the album fields are hidden; an asset has no stream status
		// page, so the stream text is hidden as well.
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void rotationKeepsTheTrackInfoDialog() throws Exception {
		showAssetTrackInfo();
		// recreate destroys and rebuilds the activity, as a rotation does, so the field must be
		// refreshed and the new instance must show the dialog again with the same tags.
		controller.recreate();
		activity = controller.get();
		Dialog info = infoDialog();
		assertEquals("Dua on Waking Up", text(info, R.id.title_text));
		assertEquals("Mishary", text(info, R.id.artist_text));
		assertEquals("Said on waking up in the morning", text(info, R.id.description_text));
	}

	@Test
	public void liveStreamTrackInfoShowsListenersAndBitrate() throws Exception {
		openWithLiveStream();
		contextMenu(activity, row(activity, 0), R.string.audio_context_menu_track_info);
		Dialog info = infoDialog();
		// The title begins with the row's stream name and ends with the title read from the status
		// page.
		assertTrue(text(info, R.id.title_text).startsWith("Dua Radio"));
		assertTrue(text(info, R.id.title_text).endsWith("Morning Adhkar"));
		String stream = text(info, R.id.shoutcast_text);
		// The text itself is the failure message, so a mismatch shows what the dialog actually
		// said.
		assertTrue(stream, stream.contains("Listeners: 5 (4 unique)"));
		assertTrue(stream, stream.contains("Bitrate: 128 kbps"));
		// A live stream has no file tags, so the artist line stays hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void contextShareSendsThatTrack() {
		open();
		// The context menu share names the chosen row even though nothing is playing.
		contextMenu(activity, row(activity, 1), R.string.audio_context_menu_share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Dua Before Eating", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ringtoneAsksWriteSettingsThenStorageThenSetsIt() {
		// Storage is mounted, so the missing grants are the write-settings op, set to errored
		// here, and the storage permission, granted later on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		contextMenu(activity, row(activity, 1), R.string.audio_context_menu_ringtone);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request), text(confirm, android.R.id.message));
		// Accepting the prompt makes the screen open the system write-settings page for a result,
		// which idle lets run.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the result returns, so the screen moves on to asking for
		// storage instead of prompting again.
		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The grant comes first, then the result is delivered with the screen's own request code,
		// the order in which the system does both.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
		// The service start carries the ringtone type, the item and the asset folder as extras.
		assertEquals(RingtoneManager.TYPE_RINGTONE, start.getIntExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_TYPE", -1));
		AudioItem item = start.getParcelableExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_ITEM");
		assertEquals("Dua Before Eating", item.title);
		assertEquals("Audio293557", start.getStringExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_FOLDER"));
	}

	@Test
	public void withoutAPhoneRadioThereIsNoRingtoneItem() {
		// With no phone radio, the ringtone entry is left out of the context menu.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		open();
		Menu menu = contextMenu(activity, row(activity, 0), 0);
		// Four entries remain once the ringtone entry is dropped.
		assertEquals(4, menu.size());
		for (int i = 0; i < menu.size(); i++) {
			assertNotEquals(activity.getString(R.string.audio_context_menu_ringtone), menu.getItem(i).getTitle());
		}
	}

	@Test
	public void aLiveStreamIsNotSetAsASound() throws IOException {
		// Storage and permission are already in place, so any refusal comes from the row being a
		// live stream, not from a missing grant.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openWithLiveStream();
		contextMenu(activity, row(activity, 0), R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		// No service was started, so nothing was handed off to be set as a sound.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
