/*
 * Plays short soundboard clips on top of AudioService. It supplies its own action strings, the
 * ring audio stream and transient, duckable audio focus. It also restarts a clip that is already
 * playing when play is requested again. onStartCommand sends each known action to the matching
 * base-class method. Most playback hooks are left empty, so prepare, focus and play handling make
 * up this class's behaviour.
 */
package com.dorvivia.IslamicDuaMp3;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by getAudioFocusRequest and then kept. On API 26 and later, requestAudioFocus
     * and abandonAudioFocus therefore hand the same request object to the listener.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    /**
     * These action strings are the same literals that onStartCommand compares against, so a change
     * here must be made there too.
     */
    @Override
    public final String getPlayAction() {
        return "com.dorvivia.IslamicDuaMp3.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.dorvivia.IslamicDuaMp3.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.dorvivia.IslamicDuaMp3.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction() {
        return "com.dorvivia.IslamicDuaMp3.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction() {
        return "com.dorvivia.IslamicDuaMp3.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    final int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    @Override
    final int getStreamType() {
        // STREAM_RING puts playback on the ringer stream, so the ringer volume controls it.
        return AudioManager.STREAM_RING;
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // The pre-26 path asks for the same AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, so both API levels
            // request the same kind of focus.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest only exists from API 26 (O), so older devices take the plain
        // requestFocus path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState changes only when the listener reports success. An existing focus is
            // never requested twice, and with no listener the state stays as it was.
            if (focusState != AudioFocusState.Focused && focusListener != null && focusListener.requestFocusRequest(getAudioFocusRequest()))
                focusState = AudioFocusState.Focused;
        } else {
            if (focusState != AudioFocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                focusState = AudioFocusState.Focused;
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is given up only if this service holds it, and the state returns to NoFocus
            // only when the listener confirms.
            if (focusState == AudioFocusState.Focused && focusListener != null && focusListener.abandonFocusRequest(getAudioFocusRequest()))
                focusState = AudioFocusState.NoFocus;
        } else {
            if (focusState == AudioFocusState.Focused && focusListener != null && focusListener.abandonFocus())
                focusState = AudioFocusState.NoFocus;
        }
    }

    @Override
    protected final void onPlaybackStart() {

    }

    @Override
    protected final void onPlaybackPause() {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Marks the service Playing as soon as the source is prepared. The notification shows the
        // track name followed by the localized playing label in parentheses, for example "Clip
        // (playing)".
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackName()+" (" + getString(R.string.audio_notification_playing)+")");
        updateSession();
    }

    @Override
    protected final void onTrackChanged(String trackUrl) {}
    @Override
    protected final void onPlayProgress(String trackUrl, long position) {}
    @Override
    protected final void onPlaybackStop() {}
    @Override
    protected final void onPlaybackComplete() {}

    @Override
    final void play(Intent intent) {
        // A second PLAY while a clip plays seeks to position 0 first, provided the player supports
        // SEEK_TO, then hands over to super.play.
        if (playbackState == PlaybackState.Playing) {
            if (player != null && player.supports(PlayerCommands.Command.SEEK_TO))
                player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A null intent or an unrecognised action does nothing. URL, PAUSE_IF_PLAYING and
            // PLAY_IF_PAUSED are handled here even though no getter returns them.
            if ("com.dorvivia.IslamicDuaMp3.soundboard.action.PLAY".equals(action))            play(intent);
            else if ("com.dorvivia.IslamicDuaMp3.soundboard.action.PAUSE".equals(action))      pause(true);
            else if ("com.dorvivia.IslamicDuaMp3.soundboard.action.SKIP".equals(action))       skip();
            else if ("com.dorvivia.IslamicDuaMp3.soundboard.action.STOP".equals(action))       stop();
            else if ("com.dorvivia.IslamicDuaMp3.soundboard.action.REWIND".equals(action))     rewind();
            else if ("com.dorvivia.IslamicDuaMp3.soundboard.action.URL".equals(action))        playUrl(intent);
            else if ("com.dorvivia.IslamicDuaMp3.soundboard.action.PAUSE_IF_PLAYING".equals(action))  pauseIfPlaying();
            else if ("com.dorvivia.IslamicDuaMp3.soundboard.action.PLAY_IF_PAUSED".equals(action))    playIfPaused(intent);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }
}
