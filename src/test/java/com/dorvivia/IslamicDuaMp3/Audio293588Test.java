/*
 * Robolectric tests of the Audio293588 screen opened through an ActivityController, with a
 * ScreenHost AudioService whose bundled tracks last 60000 ms. open() builds the screen and calls
 * deliver, and row() scrolls the list so the asked-for row exists as a view. openWithRemoteTracks
 * gives the service a four-item playlist before opening, backed by a local server that has a
 * status page and a /down/ path answering 404, with both counted in statusPageHits. The tests
 * cover playback controls, shuffle and repeat across a restart, sharing, the track-info dialog and
 * the notification-sound prompts.
 */
package com.dorvivia.IslamicDuaMp3;

import static com.dorvivia.IslamicDuaMp3.ScreenHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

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

/** The jobs of the Audio293588 screen, through the screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio293588Test {
    private Application app;
    private AudioService service;
    private ActivityController<Audio293588> controller;
    private Audio293588 activity;
    private HttpServer server;
    /**
     * Counts requests to the status page and to /down/, so the test can prove a failed stream is
     * not asked twice.
     */
    private final AtomicInteger statusPageHits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ScreenHost.registerTracks(app, 60000);
        service = ScreenHost.audioService(app);
    }

    @After
    public void tearDown() {
        // The server exists only after openWithRemoteTracks, so tests that never call it leave the
        // field null.
        if (server != null) {
            server.stop(0);
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio293588.class).setup();
        activity = controller.get();
        // ScreenHost.deliver runs right after setup, before any test reads the service.
        deliver(app, service);
    }

    private View row(int position) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ScreenHost.row(activity, position);
    }

    /** Waits up to 5 s for the managed dialog to show (a background task fills it). */
    private Dialog dialog(int id) throws InterruptedException {
        return showing(() -> shadowOf(activity).getDialogById(id));
    }

    /**
     * Opens the screen while the service holds this screen's playlist with a remote file, a live
     * stream whose server has a status page, one whose server has none, and an asset not bundled.
     */
    private void openWithRemoteTracks() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The helper's requests are counted in the same counter as /down/.
        statusPage(server, "7,1,12,50,6,64,Safar Duas", statusPageHits);
        // HttpServer picks the longest matching context, so requests under /down/ land here and
        // get 404 with no body.
        server.createContext("/down/", exchange -> {
            statusPageHits.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // An album tag is registered for the remote file's URL so the dialog has an album to show.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/a.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hisn al-Muslim");
        // Rows in order: 0 remote file, 1 live stream with a status page, 2 live stream without
        // one, 3 asset that is not bundled.
        Playlist remote = new Playlist(Arrays.asList(
                new AudioItem(base + "/a.mp3", "Remote Dua", "", AudioItem.Type.REMOTE_FILE),
                new AudioItem(base + "/stream", "Dua Radio", "Live", AudioItem.Type.LIVE_STREAM),
                new AudioItem(base + "/down/stream", "Quiet Radio", "Offline", AudioItem.Type.LIVE_STREAM),
                new AudioItem("missing.wav", "Missing Dua", "Not bundled", AudioItem.Type.ASSET)));
        remote.id = "Audio293588/playlist_775517_495624_293588";
        // The playlist is given to the service before open(), so the screen shows these rows
        // instead of its bundled tracks.
        service.setPlaylist(remote);
        open();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        open();
        assertEquals("Duas for Travel", activity.getSupportActionBar().getTitle());
        row(1).performClick();
        deliver(app, service);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Dua on Entering a Town", text(activity.getWindow().getDecorView(), R.id.track_title));
        // 60000 ms is shown as 1:00.
        assertEquals("1:00", text(activity.getWindow().getDecorView(), R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // After 2.5 s of looper time the bar must be at 1000 or more.
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
        click(activity, service, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // While paused the time view blinks, so within 500 ms its visibility must differ from
        // before.
        assertNotEquals(before, time.getVisibility());
        click(activity, service, R.id.next);
        // From row 1, next gives row 2 and two prevs give row 0: 1 to 2 to 1 to 0.
        assertEquals("Dua on Returning Home", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(activity, service, R.id.prev);
        click(activity, service, R.id.prev);
        assertEquals("Dua for Travelling", service.getCurrentItem().title);
        // Pause then play must resume playback, with the pause button shown again.
        click(activity, service, R.id.pause);
        click(activity, service, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuSurviveARestart() {
        open();
        click(activity, service, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(activity, service, R.id.indicator_repeat);
        // The first repeat press sets one track; the menu then picks all tracks and turns shuffle
        // off.
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        // The service outlives the screen, so the reopened menu must reflect the modes picked
        // before.
        controller.pause().stop().destroy();
        open();
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        click(activity, service, R.id.indicator_repeat);
        // From all tracks, the repeat indicator turns repeat off.
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        open();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing played yet, the share text uses the application label.
        assertEquals("Listening to " + activity.getString(app.getApplicationInfo().labelRes),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        deliver(app, service);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Dua for Travelling", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The row's context menu shares that row's title even though a different row is playing.
        contextMenu(activity, row(2), R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Dua on Returning Home", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoForABundledTrack() throws Exception {
        // The screen opens its own descriptor of the asset: the host knows the asset by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Tags are registered before open so the screen's metadata lookup can find them.
        AssetFileDescriptor afd = app.getAssets().openFd("Audio293588/dua_for_travelling.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        contextMenu(activity, row(0), R.string.audio_context_menu_track_info);
        Dialog info = dialog(2);
        assertEquals("Dua for Travelling", text(info, R.id.title_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("Said when setting out on a journey", text(info, R.id.description_text));
        // The asset has no artist tag, so its heading is hidden; it is not a stream, so the status
        // line is hidden too.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_line).getVisibility());
    }

    @Test
    public void trackInfoForARemoteFileAndLiveStreams() throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so each shown dialog is
        // removed before the next request; Android prepares it on every show.
        openWithRemoteTracks();
        contextMenu(activity, row(0), R.string.audio_context_menu_track_info);
        Dialog info = dialog(2);
        assertEquals("Remote Dua", text(info, R.id.title_text));
        assertEquals("Hisn al-Muslim", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());
        activity.removeDialog(2);

        contextMenu(activity, row(1), R.string.audio_context_menu_track_info);
        info = dialog(2);
        // The live stream's title ends with the song from the status page; the message shows the
        // actual title if it does not.
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).endsWith("Safar Duas"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 7 (6 unique)"));
        // A live stream has no year tag, so that field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        activity.removeDialog(2);

        // A server without a status page shows title and description, and is not asked again.
        contextMenu(activity, row(2), R.string.audio_context_menu_track_info);
        info = dialog(2);
        assertEquals("Quiet Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        activity.removeDialog(2);
        contextMenu(activity, row(2), R.string.audio_context_menu_track_info);
        assertEquals("Quiet Radio", text(dialog(2), R.id.title_text));
        // Two hits in all: one status-page request for row 1 and one 404 for row 2, with no hit
        // for the second row-2 request.
        assertEquals(2, statusPageHits.get());
        activity.removeDialog(2);

        // An asset that cannot be opened shows its title and description.
        contextMenu(activity, row(3), R.string.audio_context_menu_track_info);
        info = dialog(2);
        assertEquals("Missing Dua", text(info, R.id.title_text));
        assertEquals("Not bundled", text(info, R.id.description_text));
    }

    @Test
    public void notificationSoundThroughThePromptsAndNoLiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // Denying write-settings makes the screen ask for it first, through a confirmation dialog.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        // With a rationale due for storage, a second dialog explains the request before permission
        // is asked.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(activity, row(1), R.string.audio_context_menu_notification_sound);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), text(confirm, android.R.id.message));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming opens the system write-settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Write-settings is allowed before RESULT_OK returns, so the screen moves on to the
        // storage rationale.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request), text(rationale, android.R.id.message));
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request code is taken from the recorded request rather than assumed.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // This run expects the next queued service to be SetRingtoneService.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_TYPE", -1));
        AudioItem item = start.getParcelableExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Dua on Entering a Town", item.title);
        assertEquals("Audio293588", start.getStringExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_FOLDER"));

        controller.pause().stop().destroy();
        // Storage is granted before reopening, so the live-stream case fails on the stream and not
        // on permissions.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openWithRemoteTracks();
        // Row 1 of the remote playlist is the live stream with a status page.
        contextMenu(activity, row(1), R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        // No service of any kind must be started for the refused stream.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
