/*
 * Robolectric tests of SoundboardService, driven through AudioServiceTest's send, sent, bundled
 * and bind helpers. setUp builds the bundled playlist, binds the service, gives it the playlist
 * and sends PLAY for index 0, so every test begins with the first track playing. Each test then
 * sends soundboard actions, or a raw start intent, and checks the service's state, position,
 * current item and focus fields against Robolectric's media player, audio manager and broadcast
 * shadows.
 */
package com.dorvivia.IslamicDuaMp3;

import static com.dorvivia.IslamicDuaMp3.AudioServiceTest.send;
import static com.dorvivia.IslamicDuaMp3.AudioServiceTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Action names such as PLAY or STOP are appended to this prefix to form the intent actions the
     * service reacts to.
     */
    static final String ACTION = "com.dorvivia.IslamicDuaMp3.soundboard.action.";

    SoundboardService service;

    @Before
    public void setUp() throws IOException {
        ScreenHost.registerTracks(RuntimeEnvironment.getApplication(), 1000);
        Playlist playlist = AudioServiceTest.bundled(RuntimeEnvironment.getApplication());
        service = AudioServiceTest.bind(SoundboardService.class);
        service.setPlaylist(playlist);
        send(service, ACTION + "PLAY", 0);
    }

    @Test
    public void playWhilePlayingStartsAgainFromZero() {
        // Advancing the main looper 400 ms moves playback past zero, so the position check after
        // the second PLAY really shows a restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AudioService.Player player = service.player;
        send(service, ACTION + "PLAY", 0);

        // The restart must reuse the existing player object rather than build a new one.
        assertSame(player, service.player);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseCommandsDoWhatTheyNameAndUnknownIsIgnored() {
        send(service, ACTION + "PAUSE", -1);
        assertTrue(service.isPaused());
        send(service, ACTION + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        // Passing index 1 changes nothing: the service is already playing, so PLAY_IF_PAUSED does
        // not move the playlist off index 0.
        send(service, ACTION + "PLAY_IF_PAUSED", 1);
        assertEquals(0, service.getPlaylist().currentIndex());
        send(service, ACTION + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());

        // SHUFFLE is treated as an unknown soundboard action: the service must stay paused and
        // send no broadcast.
        int broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        send(service, ACTION + "SHUFFLE", -1);
        assertTrue(service.isPaused());
        assertEquals(broadcasts, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());

        send(service, ACTION + "STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void urlPlaysThatUrl() {
        String url = "http://127.0.0.1/clip.mp3";
        // Registering media info (2000 ms duration, no preparation delay) lets the shadow media
        // player accept this URL as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        service.onStartCommand(new Intent(ACTION + "URL", Uri.parse(url)), 0, 1);
        // Idling the main looper runs the queued prepare and start callbacks before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals(url, service.getCurrentItem().uri);
        assertEquals(2000, service.getDuration());
    }

    @Test
    public void takesAndGivesUpFocusThroughAudioFocusHelper() {
        ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE));
        // The focus request made by setUp's PLAY is the last one the audio manager received.
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertSame(service.audioFocusRequest, request.audioFocusRequest);
        assertSame(service.focusListener, request.audioFocusRequest.getOnAudioFocusChangeListener());
        // The soundboard asks for transient focus that lets other apps duck rather than stop.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.audioFocusRequest.getFocusGain());
        assertEquals(AudioService.AudioFocusState.Focused, service.focusState);

        send(service, ACTION + "STOP", -1);
        assertSame(service.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.AudioFocusState.NoFocus, service.focusState);
        // The third STATE extra among the STATE_CHANGED broadcasts sent so far must be the stop
        // reported by this STOP.
        assertEquals("Stopped", sent("STATE_CHANGED", "STATE").get(2));
    }
}
