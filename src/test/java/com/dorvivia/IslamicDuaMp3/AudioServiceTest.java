/*
 * Tests the audio service's track navigation, completion handling, repeat modes, pause during
 * preparation, prepare errors and audio focus against Robolectric's shadow MediaPlayer. Each test
 * binds a fresh service as the screens do and gives it a playlist of three bundled tracks,
 * starting at position 0 with autoplay off. The test then sends actions through onStartCommand and
 * idles the main looper, so the shadow player's callbacks run before anything is checked. Outcomes
 * are read from the playlist's current index, the service's state getters, and the STATE_CHANGED
 * and ERROR broadcasts.
 */
package com.dorvivia.IslamicDuaMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String EXTRA = "com.dorvivia.IslamicDuaMp3.extra.";
    static final String BROADCAST = "com.dorvivia.IslamicDuaMp3.broadcast.";

    Application app;
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ScreenHost.registerTracks(app, 1000);
        playlist = bundled(app);
        service = bind(AudioService.class);
        service.setPlaylist(playlist);
        // Starts each track from its beginning, and turns autoplay off so nothing plays until a
        // test sends play.
        service.startPosition = 0;
        service.setAutoplay(false);
    }

    /** Audio293557's bundled tracks. */
    static Playlist bundled(Context context) {
        // Builds the playlist from four parallel resource arrays, so that the same index selects a
        // track's file, title, description and type.
        return new Playlist.PlaylistExpander("Audio293557/test", "test")
                .withTracks(context, R.array.Audio293557_track_files, R.array.Audio293557_track_titles,
                        R.array.Audio293557_track_descriptions, R.array.Audio293557_track_types)
                .build();
    }

    /**
     * Opens the same asset path the service plays, folder plus "/" plus the track's uri. This
     * makes the DataSource match the key the shadow player looks up for addMediaInfo and
     * addException.
     */
    static DataSource asset(Context context, Playlist playlist, int index) throws IOException {
        try (AssetFileDescriptor afd = context.getAssets().openFd(playlist.folder + "/" + playlist.uriAt(index))) {
            return DataSource.toDataSource(afd);
        }
    }

    /** Binds the service the way the screens do and takes it from its ServiceBinder. */
    @SuppressWarnings("unchecked")
    static <T extends AudioService> T bind(Class<T> type) {
        Intent intent = new Intent("com.dorvivia.IslamicDuaMp3.audio.action.START", null,
                RuntimeEnvironment.getApplication(), type).putExtra(EXTRA + "PLAYER_TYPE", 0);
        T created = Robolectric.buildService(type, intent).create().get();
        // onBind returns a ServiceBinder whose service field holds the instance. The cast is
        // unchecked because the binder's type parameter is a wildcard.
        return (T) ((ServiceBinder<?>) created.onBind(intent)).service.get();
    }

    static void send(Service service, String action, int index) {
        Intent intent = new Intent(action);
        // A negative index sends no TRACK_INDEX extra, which is how next, previous and pause are
        // sent.
        if (index >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Runs the posted callbacks, such as prepare completion, before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The given extra of every broadcast of that action so far, in order. */
    static List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ((BROADCAST + action).equals(intent.getAction()))
                values.add(intent.hasExtra(EXTRA + extra) ? String.valueOf(intent.getExtras().get(EXTRA + extra)) : null);
        return values;
    }

    @Test
    public void nextAndPreviousMoveThroughTheListAndWrapWithRepeatAll() {
        // Without a repeat mode, previous at index 0 stays at 0. With ALL_TRACKS it wraps to the
        // last index, 2, and next from 2 wraps back to 0.
        send(service, service.getPlayAction(), 0);
        send(service, service.getNextAction(), -1);
        assertEquals(1, playlist.currentIndex());
        assertEquals("Dua Before Eating", service.getTitle());
        send(service, service.getPrevAction(), -1);
        assertEquals(0, playlist.currentIndex());

        send(service, service.getPrevAction(), -1);
        assertEquals(0, playlist.currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPrevAction(), -1);
        assertEquals(2, playlist.currentIndex());
        send(service, service.getNextAction(), -1);
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionMovesOnAndStopsAfterTheLast() {
        send(service, service.getPlayAction(), 1);
        // Advancing the clock by 1000 ms completes track 1, and the service moves to track 2 and
        // keeps playing. A further 1000 ms ends the last track, and the service stops instead of
        // wrapping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, playlist.currentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Dua When Leaving Home", service.getTitle());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void repeatOneTrackStartsTheTrackAgain() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(1, playlist.currentIndex());
        assertTrue(service.isPlaying());
        // Repeating one track prepares it again, so the Preparing and Playing pair appears twice.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
    }

    @Test
    public void pauseWhilePreparingStaysPausedUntilPlay() throws IOException {
        // MediaInfo takes a duration and a preparation delay, so track 1 needs 500 ms to prepare
        // and the pause arrives before preparation ends. Idling 600 ms lets preparation finish
        // while the pause holds.
        ShadowMediaPlayer.addMediaInfo(asset(app, playlist, 1), new ShadowMediaPlayer.MediaInfo(1000, 500));
        send(service, service.getPlayAction(), 1);
        send(service, service.getPauseAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(service.isPaused());
        assertTrue(service.isPrepared() && !service.player.isPlaying());
        send(service, service.getPlayAction(), 1);
        assertTrue(service.player.isPlaying());
        // No Playing state appears until play is sent again after preparation.
        assertEquals(List.of("Preparing", "Paused", "Playing"), sent("STATE_CHANGED", "STATE"));
    }

    @Test
    public void trackThatFailsToPrepareGivesError() throws IOException {
        // Makes preparing track 2 throw, after track 0 has already been started.
        ShadowMediaPlayer.addException(asset(app, playlist, 2), new IOException("unreadable"));
        send(service, service.getPlayAction(), 0);
        send(service, service.getPlayAction(), 2);

        assertEquals(List.of("Unable to play Dua When Leaving Home"), sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The expected error message names the track by title, the service ends Stopped, and no
        // notification is left showing.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void focusLossPausesAndGainResumesUnlessUserPaused() {
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.AudioFocusState.Focused, service.focusState);

        // A transient loss pauses and a regained focus resumes, but after a pause by the user a
        // focus gain must not resume playback.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        send(service, service.getPauseAction(), -1);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
        assertNotNull(service.getCurrentItem());
    }
}
