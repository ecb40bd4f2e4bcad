package com.dorvivia.IslamicDuaMp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the items of a Playlist with MediaPlayer: a bundled asset under the playlist's folder, or
 * a remote file or live stream by its URL. The screens bind it, start it with its actions and
 * follow it through its broadcasts. SoundboardService extends it for short clips.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, FocusListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum AudioFocusState { Focused, NoFocus }

    private static final String ACTION = "com.dorvivia.IslamicDuaMp3.audio.action.";
    private static final String BROADCAST = "com.dorvivia.IslamicDuaMp3.broadcast.";
    private static final String EXTRA = "com.dorvivia.IslamicDuaMp3.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** Where in the track, in ms, the next track to be prepared starts. */
    int startPosition = 0;
    Player player;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocusState focusState = AudioFocusState.NoFocus;
    AudioFocusHelper focusListener;

    private Playlist playlist;
    private AudioItem currentItem;
    private String title = "";
    private boolean autoplay;
    private boolean pausedByUser;
    private int playerType;
    private AudioFocusRequest focusRequest;
    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action))         play(intent);
            else if (getPauseAction().equals(action))   pause(true);
            else if (getSkipAction().equals(action))    skip();
            else if (getStopAction().equals(action))    stop();
            else if (getRewindAction().equals(action))  rewind();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (playbackState != PlaybackState.Stopped)
            stop();
        if (session != null)
            session.release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }
    public String getPauseAction() {
        return ACTION + "PAUSE";
    }
    public String getStopAction() {
        return ACTION + "STOP";
    }
    public String getSkipAction() {
        return ACTION + "SKIP";
    }
    public String getRewindAction() {
        return ACTION + "REWIND";
    }
    // Next and previous are skip and rewind, so that a subclass's actions carry through.
    public String getNextAction() {
        return getSkipAction();
    }
    public String getPrevAction() {
        return getRewindAction();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the given object itself: the screens take the same one back and change it. With
     * autoplay on, its current track starts at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoplay && playlist != null && playlist.size() > 0)
            play(null);
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return player != null && player.prepared;
    }

    /** The current track comes from the network rather than the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isLocalAsset();
    }

    /** The position in ms, or -1 with no track prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 with no track prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The now-playing text, as NOW_PLAYING_TEXT_CHANGED last sent it. */
    public String getTitle() {
        return title;
    }

    String getTrackName() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int position) {
        if (isPrepared() && player.supports(PlayerCommands.Command.SEEK_TO)) {
            player.seekTo(position);
            onPlayProgress(currentItem != null ? currentItem.uri : null, position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    /**
     * Plays the playlist's track at TRACK_INDEX, by default its current one. A track that is
     * already loaded carries on, and resumes if paused.
     */
    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0)
            return;
        int index = playlist.currentIndex();
        if (intent != null) {
            index = intent.getIntExtra(EXTRA + "TRACK_INDEX", index);
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        // A playlist with no current track sends -1: play from the start.
        if (!playlist.isValidIndex(index))
            index = 0;
        if (playbackState != PlaybackState.Stopped && AudioItem.isSame(playlist.itemAt(index), currentItem)) {
            if (playbackState == PlaybackState.Paused)
                resume();
        } else {
            playTrack(index);
        }
    }

    /** userPause is false only for a pause that audio focus loss caused. A track still preparing stays paused once prepared. */
    void pause(boolean userPause) {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            if (player.prepared) player.pause();
            else player.startWhenPrepared = false;
            pausedByUser = userPause;
            setPlaybackState(PlaybackState.Paused);
        }
    }

    // Next and previous do nothing at an end of the list unless it repeats all tracks.
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceCause.MANUAL))
            playTrack(playlist.currentIndex());
    }

    void rewind() {
        if (playlist != null && playlist.previous())
            playTrack(playlist.currentIndex());
    }

    void stop() {
        releasePlayer();
        abandonAudioFocus();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        setNowPlayingText("");
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Plays the URL that is the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null)
            playItem(new AudioItem(url, url, null, AudioItem.Type.REMOTE_FILE), url);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused)
            play(intent);
    }

    private void resume() {
        requestAudioFocus();
        if (player.prepared) player.start();
        else player.startWhenPrepared = true;
        setPlaybackState(player.prepared ? PlaybackState.Playing : PlaybackState.Preparing);
    }

    private void playTrack(int index) {
        if (!playlist.isValidIndex(index))
            return;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.itemAt(index);
        String folder = playlist.folder;
        playItem(item, item.isLocalAsset() && folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
    }

    /** Loads the item from its asset path or URL; the player starts itself once prepared. */
    private void playItem(AudioItem item, String path) {
        releasePlayer();
        currentItem = item;
        setNowPlayingText(getTrackName());
        onTrackChanged(path);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        setPlaybackState(PlaybackState.Preparing);
        player = new Player(item.type.isLive(), this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(getStreamType());
        try {
            if (item.isLocalAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    player.setDataSource(afd);
                else
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(path);
            }
            requestAudioFocus();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startPosition > 0)
            player.seekTo(startPosition);
        if (!player.startWhenPrepared)
            return;
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /** At the end of a track the playlist moves on by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackComplete();
        if (playlist != null && playlist.advance(Playlist.AdvanceCause.COMPLETED))
            playTrack(playlist.currentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String message = getString(R.string.audio_error_playing, getTrackName());
        releasePlayer();
        abandonAudioFocus();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        setPlaybackState(PlaybackState.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
        return true;
    }

    @Override
    public void onFocusGained() {
        focusState = AudioFocusState.Focused;
        if (player != null)
            player.setVolume(1f, 1f);
        // Only a pause that the focus loss caused ends when focus comes back.
        if (playbackState == PlaybackState.Paused && !pausedByUser)
            resume();
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        focusState = AudioFocusState.NoFocus;
        if (canDuck && player != null)
            player.setVolume(0.2f, 0.2f);
        else if (!canDuck)
            pause(false);
    }

    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        // Built once, so that requesting and abandoning focus use the same object.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(getFocusType())
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        if (focusState != AudioFocusState.Focused && focusListener != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocusRequest(getAudioFocusRequest()) : focusListener.requestFocus(getFocusType())))
            focusState = AudioFocusState.Focused;
    }

    void abandonAudioFocus() {
        if (focusState == AudioFocusState.Focused && focusListener != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocusRequest(getAudioFocusRequest()) : focusListener.abandonFocus()))
            focusState = AudioFocusState.NoFocus;
    }

    /** Keeps the playlist's state in step and tells the screens, STATE always set. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null)
            playlist.playbackState = state;
        if (state == PlaybackState.Playing)
            onPlaybackStart();
        else if (state == PlaybackState.Paused)
            onPlaybackPause();
        else if (state == PlaybackState.Stopped)
            onPlaybackStop();
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
        updateSession();
    }

    private void setNowPlayingText(String text) {
        title = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The text of the playback notification. */
    void setNotificationText(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    /** Gives the media session the current track's title and the playback state. */
    void updateSession() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        if (session == null)
            session = new MediaSession(this, "AudioService");
        session.setActive(playbackState != PlaybackState.Stopped);
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, getTrackName()).build());
        int state = playbackState == PlaybackState.Playing ? android.media.session.PlaybackState.STATE_PLAYING
                : playbackState == PlaybackState.Paused ? android.media.session.PlaybackState.STATE_PAUSED
                : playbackState == PlaybackState.Preparing ? android.media.session.PlaybackState.STATE_BUFFERING
                : android.media.session.PlaybackState.STATE_STOPPED;
        session.setPlaybackState(new android.media.session.PlaybackState.Builder()
                .setState(state, Math.max(getPosition(), 0), 1f).build());
    }

    // Hooks for a subclass at these playback events. The service itself does nothing more there.
    protected void onPlaybackStart() {}
    protected void onPlaybackPause() {}
    protected void onPlaybackStop() {}
    protected void onPlaybackComplete() {}
    protected void onTrackChanged(String trackUrl) {}
    protected void onPlayProgress(String trackUrl, long position) {}

    /** A MediaPlayer that starts itself once prepared unless paused before, and cannot seek in a live stream. */
    static class Player extends MediaPlayer implements PlayerCommands, MediaPlayer.OnPreparedListener {
        final boolean live;
        final MediaPlayer.OnPreparedListener listener;
        boolean prepared;
        boolean startWhenPrepared = true;

        Player(boolean live, MediaPlayer.OnPreparedListener listener) {
            this.live = live;
            this.listener = listener;
            setOnPreparedListener(this);
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            prepared = true;
            if (startWhenPrepared) start();
            listener.onPrepared(mediaPlayer);
        }

        @Override
        public boolean supports(Command command) {
            return command != Command.SEEK_TO || !live;
        }
    }
}
