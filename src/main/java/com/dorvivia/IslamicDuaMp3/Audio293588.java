/*
 * Shows one audio playlist as a scrolling track list under a music control panel, and drives
 * playback through a bound AudioService that it commands with intents. The playlist is either
 * built at once from resource arrays or obtained from Audio293588_PlaylistManager, which loads,
 * expands and saves it and answers with broadcasts. Receivers registered in onStart and removed in
 * onStop turn those broadcasts, together with the service's state, position and title broadcasts,
 * into view updates. The playlist field, the audioService reference and the shuffle and repeat
 * preferences are read by many handlers, and lists pass between screen and service through
 * setPlaylist after isSameAs checks. Row context menus lead through permission dialogs to
 * SetRingtoneService, to sharing, to cache actions, or to a track info dialog whose metadata a
 * background task fetches.
 */
package com.dorvivia.IslamicDuaMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control panel buttons wired in onCreate, and as both
 * playlist callbacks handed to the adapter in refreshPlaylistAdapter. onTrackClicked handles a
 * tapped row and onCreateTrackContextMenu builds a row's context menu, whose selection then comes
 * back through onContextItemSelected.
 */
@SuppressWarnings("WeakerAccess")
public class Audio293588 extends
        AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.TrackClickListener,
            PlaylistAdapter.ContextMenuListener {

    /**
     * Names the shared preferences file that holds the shuffle mode under PLAYLIST_MODE and the
     * repeat mode under REPEAT_MODE. setShuffleMode and setRepeatMode write these keys and
     * loadShuffleMode and loadRepeatMode read them. List position and playback state go to the
     * activity's own getPreferences file instead, not this one.
     */
    private static final String PREFS_FILENAME = "com.dorvivia.IslamicDuaMp3.AudioActivity";

    /**
     * Managed dialog ids. onCreateDialog builds each dialog, onPrepareDialog fills it on every
     * showDialog, and preparing GETTING_TRACK_INFO_DIALOG is what starts the metadata fetch.
     * removeDialog discards the instance, so the next showDialog builds it again.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * File name sent with every LOAD, EXPAND and SAVE intent, so all three manager actions work on
     * the same stored playlist.
     */
    protected static final String PLAYLIST_FILENAME = "Audio293588_playlist.json";

    /**
     * Context menu group ids. onContextItemSelected dispatches on the group while the item id
     * carries the playlist index. onCreateTrackContextMenu adds only the track info, ringtone,
     * notification, alarm and share groups; the cache and playback groups act when a menu item
     * carrying them arrives.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int ALARM_SOUND_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int CACHE_AND_PLAY_MENU_GROUP = 11;
    private static final int CACHE_ONLY_MENU_GROUP = 12;
    private static final int STOP_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_TRACK_MENU_GROUP = 14;
    private static final int PLAY_PREVIEW_TRACK_MENU_GROUP = 15;
    private static final int PAUSE_TRACK_MENU_GROUP = 16;
    private static final int STOP_TRACK_MENU_GROUP = 17;
    private static final int REWIND_TRACK_MENU_GROUP = 18;
    private static final int DELETE_FROM_CACHE_MENU_GROUP = 19;

    /**
     * Permission request codes, also kept in permissionRequestType while a request is pending.
     * onRequestPermissionsResult and handleSetTypePermission map them to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM of RingtoneManager.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission
     * and matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_CODE = 50;

    /**
     * One checker shared by every instance of this screen; isParentReachable asks it whether a
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
                                new AndromoActivity.ParentChecker();

    /**
     * -1 means not resolved yet. onCreate fills it from AppResources.getAppTheme, and both share
     * paths pass it to AppResources.getAppTitle when no track text is available.
     */
    int themeId = -1;

    /**
     * Pending sound-setting request that has to outlive a confirm dialog, the write-settings
     * screen or the runtime permission prompt. The type is one of the three *_PERMISSION_REQUEST
     * codes and the value is the playlist index. Both are -1 when nothing is pending. The cancel
     * and negative-button handlers, onRequestPermissionsResult, a refused write-settings result
     * and a completed start all set them back to -1.
     */
    private int permissionRequestType = -1;
    private int permissionRequestValue = -1;
    
    /**
     * Last palette color, also applied to the control panel background in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * View references cached on first lookup by the helper setters. onStop sets trackTitleView and
     * seekBar back to null so they are found again after the next start. A null trackTitleView is
     * also the cue for updateSeekBar to set the title from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast reused by showToast, so quick taps on the shuffle or repeat indicator update the
     * text of the same toast instead of making a new one each time.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Starting tints for the controls. applyThemeColors replaces both from the toolbar theme or
     * the palette; active goes to play, pause, skip and the time texts, inactive to indicators
     * that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Set by playerConnection.onServiceConnected and cleared only in onDestroy, so between onStop
     * and the next connection it can still refer to the earlier service. Callers check it for null
     * before use.
     */
    private AudioService audioService;
    /**
     * serviceBinding stops onStart from binding twice while a bind is still pending; onStop clears
     * both flags and unbinds whenever either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The screen's playlist, shared with the PlaylistAdapter. It may be swapped for the service's
     * own instance when isSameAs reports a match, after which both sides read and move the same
     * current index.
     */
    private Playlist playlist;

    /**
     * Switches that decide which actions onCreateTrackContextMenu offers and which branches of
     * onContextItemSelected act; shareMenuItemEnabled instead decides whether the toolbar keeps
     * the share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuItemEnabled = true;

    /**
     * Last text passed to setTrackTitle. It is saved in the bundle so the title survives
     * recreation, and it is compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when null, and onStop unregisters it and clears the field, so none is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Blink phase for the current time view, flipped by the blinker's runnable on each run.
     * Starting from false, the first run hides the view and sets true, the second shows it again
     * and sets false, and so on while playback is paused.
     */
    private boolean blinkOn = false;
    private BlinkController blinker =
                new BlinkController(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Without the time view nothing is toggled and the phase is not
                            // flipped, so blinking begins in step once the view exists.
                            if (currentTimeView != null) {
                                // Toggle the visibility of the current time text view
                                if (blinkOn) {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                } else {
                                    currentTimeView.setVisibility(View.INVISIBLE);
                                }
                                blinkOn = !blinkOn;
                            }
                        }
                    });

    /**
     * Created on the main thread, where the activity is built, so runnables posted to it from task
     * callbacks, such as removing the progress dialog and showing track info, run on the UI
     * thread.
     */
    private final Handler handler =
                            new Handler();

    /**
     * Rotation at creation time, or -1 when no default display was returned.
     */
    private int displayRotation = -1;

    /**
     * When set, the next service connection or adapter refresh starts track 0 and clears it again;
     * onCreate starts every instance with it false.
     */
    private boolean refreshPending;
    /**
     * True when the resource arrays describe a playlist that the manager has to load or expand. It
     * selects the asynchronous path in onCreate, makes onStop save the playlist and makes
     * onRestart reload or re-expand it. It is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * True if we are retaining our state
     */
    private boolean retainingInstance;

    /**
     * Cache bookkeeping: cacheLoader is dropped when the cache service disconnects, and
     * cacheStateTask is cancelled and cleared in onStop.
     */
    private CacheStore cacheLoader;
    private CacheStateUpdateTask cacheStateTask;
    /**
     * Connection for AudioCacheService. On connect it takes the service from the binder, marks it
     * bound and asks it to use this screen's cache file; on disconnect it clears the bound flag
     * and the loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            // The cache file name is specific to this screen, so its entries stay apart from those
            // of other audio screens.
            audioCacheService.requestCache("Audio293588_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Null until cacheConnection connects. The cache menu actions then fall back to sending
     * DOWNLOAD or DELETE intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * refreshMenuItem exists only when needRefreshAction kept the refresh item in the menu.
     * startProgressWhenReady records a request to show refresh progress made before the menu was
     * built, so onCreateOptionsMenu can replay it. Both flags are saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Track info dialog state. showingTrackInfo is true while the dialog should be visible, and
     * the text fields and scroll offset filled by setTrackInfo are saved in onSaveInstanceState so
     * onPrepareDialog can rebuild the same content after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackItem is the track whose info is being fetched and currentTask the running fetch.
     * showTrackInfo clears both, as do onDestroy and a cancel of the progress dialog while a task
     * runs. lastBadStatusUrl is volatile, so a write from any thread is seen by the others;
     * isNewStatusUrl compares stream URIs with it.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask currentTask;
    volatile String lastBadStatusUrl;

    /**
     * Builds title then artist, album and year in parentheses, keeping only the non-empty parts,
     * adds the URI when the item shows it, and wraps the text in the listening_to string. For
     * title "A", artist "B", no album and year "2010" it builds "A (B, 2010)". Without a title the
     * URI alone is used.
     */
    private String describeTrack(AudioItem trackItem) {
        String trackInfo = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                trackInfo = title;
                // Parentheses appear only when at least one of artist, album or year is present,
                // and the parts are joined by ", " in that fixed order.
                if (haveArtist || haveAlbum || haveYear) {
                    trackInfo += " (";
                    if (haveArtist) {
                        trackInfo += artist;
                        if (haveAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackInfo += album;
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                // The URI follows the title part after one space.
                if (trackItem.showsUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += trackItem.uri;
                }
            } else {
                // No title: fall back to the URI, or leave the text empty when that is absent as
                // well.
                String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = trackItem.uri;
                }
            }
        }
        // A null item, or one with neither title nor URI, still yields the listening_to text,
        // formatted with an empty string.
        return getString(
                R.string.listening_to,
                trackInfo);
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before a sound is
     * set. When it is not granted it either explains first through a confirm dialog or asks
     * straight away, and the answer arrives in onRequestPermissionsResult under the same request
     * code. When it is already granted, SetRingtoneService starts for the index at once. Both
     * callers reach this only after canWriteSettings returned true.
     */
    private void handleSetTypePermission(int requestCode, int index) {
        permissionRequestType = requestCode;
        permissionRequestValue = index;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has declined this permission before without blocking further
            // prompts, so a reason is shown before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask the user whether to request the missing permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives both buttons this one listener, so which
                                // tells OK from Cancel.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionRequestValue = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request type, which equals requestCode
                                        // unless another request replaced it while the dialog was
                                        // open.
                                        ActivityCompat.requestPermissions(
                                                Audio293588.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;

                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestValue = -1;
                            }
                        });
            } else {
                // No explanation needed: the system prompt appears directly and reports back under
                // requestCode.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Permission already held: map the request code to the RingtoneManager type and start
            // the service now.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    startSetRingtoneService(
                            index,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    startSetRingtoneService(
                            index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_PERMISSION_REQUEST:
                    startSetRingtoneService(
                            index,
                            RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Nothing is pending any more, so a later activity result cannot replay this request.
            permissionRequestType = -1;
            permissionRequestValue = -1;
        }
    }

    /**
     * Binding callback for AudioService. On connect it keeps the service, syncs the seek bar,
     * starts blinking when paused and reconciles playlists: a service without a list gets this
     * screen's playlist, a matching one replaces the local instance, and a different one is left
     * as it is. A pending refresh then starts track 0, and the mode indicators are redrawn from
     * preferences.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // The service is now known, so the seek bar can be compared with its playlist and
            // synced.
            updateSeekBar();

            // If we are paused we need to start the time display blinking
            // to give the user a visual indication that the stream is not playing.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If we have a playlist, and we have an existing audioService,
            // then make sure it has the correct playlist.
            if (playlist != null && audioService != null) {
                // See if there is an existing playlist
                Playlist oldPlaylist = audioService.getPlaylist();
                // A null or empty list on the service counts as no playlist.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    // No existing playlist on the audioService
                    audioService.setPlaylist(playlist);
                    // The service starts this list at position 0 with autoplay off; this path
                    // sends no play intent.
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                } else {
                    // There is a playlist on the audioService,
                    // so see if it matches
                    if (playlist.isSameAs(oldPlaylist)) {
                        // Make the local playlist use the audioService's playlist.
                        playlist = oldPlaylist;

                        // The local field now points at the service's instance, so the current
                        // index and playback state the service moves are the ones the list shows.
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);

                        // Update the new playlist in the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter has to be given the adopted instance, or it would keep
                        // drawing the list the screen just dropped.
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // Does the audio player need a refresh?
                if (refreshPending) {
                    // A refresh requested before the service was bound is carried out now, from
                    // the first track.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Polls the service once a second while it plays and copies the position into the seek bar and
     * the current time text. Posting through the seek bar keeps each run on the UI thread, and the
     * runnable stops doing anything once the seek bar is dropped in onStop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // If the service is not bound, then there is nothing to do
            if (audioService != null) {
                // If there is no seek bar, then there is nothing to do
                if (seekBar != null) {
                    // Get the current playback position from the audio service
                    int position = audioService.getPosition();
                    // -1 from getPosition means no known position, and the time display
                    // then falls back to 0:00.
                    if (position != -1) {
                        // Update the seek bar
                        seekBar.setProgress(position);

                        // Update the time display
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // Update the seek bar
                        seekBar.setProgress(position);

                        // Update the time display
                        setCurrentTimeText("0:00");
                    }
                    // Only a playing service reschedules the poll, so the loop ends when playback
                    // pauses or stops and updateSeekBar starts it again. A position of -1 is
                    // passed to setProgress as is, which SeekBar clamps to its minimum.
                    if (audioService.isPlaying()) {
                        // Update again in 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles the broadcasts of the playlist manager.
     * If the Playlist Manager is unable to load a playlist, the playlist is expanded.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        /**
         * Applies playlist manager results. A loaded or expanded list replaces the local one,
         * takes the shuffle and repeat modes from preferences, is synced with the service and
         * pushed into the adapter. A failed load starts an expansion, and an expansion error stops
         * the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays true only when the service exists and holds either no list or one matching the
            // screen's list from before this broadcast.
            boolean replaceOnAudioService = true;

            // Extract the intent's action
            String action = intent.getAction();
            if ("com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist field is replaced, so a service busy with a
                // different list is not given the new one below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    replaceOnAudioService = false;
                }

                // Check for playlist settings in the preferences
                Playlist.RepeatMode repeatMode =
                        loadRepeatMode();
                // Modes come from preferences rather than from the loaded file, so the user's
                // latest choice wins over whatever was saved with the list.
                Playlist.ShuffleMode shuffleMode =
                        loadShuffleMode();

                // Get the loaded playlist
                Playlist newPlaylist =
                        Audio293588_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist, adapter and service untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before the adapter refresh lets the new list carry over the
                    // service's current index and playback state, so the right row is highlighted
                    // on the first draw.
                    syncServicePlaylist(playlist);

                    // Update the RecyclerView
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // A loaded list is written back through the manager. The expanded branch below
                    // does not do this, since expandPlaylist already sends SAVE_AFTER_EXPANDING
                    // with its intent.
                    savePlaylistToFile();

                    // replaceOnAudioService can be true only when audioService was non-null at the
                    // check above.
                    if (replaceOnAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the seek bar
                    updateSeekBar();

                    // If we are paused we need to start the time display blinking
                    // to give the user a visual indication that the stream is not playing.
                    if (audioService != null
                        && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Checked again after the swap, because the new list may or may not be the
                        // one the service is paused on.
                        startBlinking();
                    }
                }
            } else if ("com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist is not saved, expand it
                expandPlaylist();
            } else if ("com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded list: a service holding a different list is not handed
                // this one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    replaceOnAudioService = false;
                }

                // Check for playlist settings in the preferences
                Playlist.RepeatMode repeatMode =
                        loadRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        loadShuffleMode();

                // Get the expanded playlist
                Playlist newPlaylist =
                        Audio293588_PlaylistManager.getCurrentPlaylist();
                // The refresh progress below stops even when no expanded list was handed over.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the RecyclerView
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Unlike the loaded case, the seek bar and blinking are not updated here.
                    if (replaceOnAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide the refresh button
                hideRefreshButton();
            } else if (!"com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Extract the error data
                String status =
                        intent.getStringExtra(
                                "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.STATUS");
                // The status extra holds a PlaylistStatus constant name, turned back into the enum
                // with valueOf.
                if (status != null) {
                    // Get the enum value
                    PlaylistStatus code =
                            PlaylistStatus.valueOf(status);
                    // Handle the error
                    switch (code) {
                        // Only an expansion error has a visible effect: the refresh progress stops
                        // so the action does not spin on.
                        case ERROR_EXPANDING:
                            // Hide the refresh button
                            hideRefreshButton();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the stored list from PLAYLIST_FILENAME if it is no older
     * than the given age; PlaylistManagerReceiver listens for the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts. onCreate passes 0 when track info is being restored, and
     * onRestart passes one day, 86,400,000 ms, that is 24 × 60 × 60 × 1000.
     */
    private void loadPlaylist(long cacheMaxAgeInMilliseconds) {
        Intent intent = new Intent(
                "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.action.LOAD",
                null,
                this,
                Audio293588_PlaylistManager.class);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track info dialog fields from an item and a fetched result. A non-empty result
     * adds its metadata to the title and builds the stream status text; an empty or null one
     * leaves the title alone and clears the status text, which hides that section in
     * onPrepareDialog.
     */
    private void setTrackInfo(AudioItem item, AudioResult result) {
        if (result != null && result != AudioResult.empty()) {
            // The platform line separator splits the metadata and status lines.
            String lineSeparator = System.getProperty("line.separator");
            // Two separators leave one blank line between the title and the metadata.
            if (result.getMetadata().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getMetadata();
            } else {
                trackInfoTitle = item.title;
            }
            // online 0 shows offline and any other value shows online. The listener counts
            // and the bitrate follow, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            // No usable result: title only, and an empty status text so its section is hidden.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on both paths, so those sections stay hidden for any
        // item shown here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion path of a metadata fetch. The task fields are cleared first, so a later cancel of
     * the progress dialog finds nothing to stop. The dialog work is posted to the handler, so it
     * runs on the UI thread even when this is called from a task callback.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        // The task is done
        currentTask = null;
        pendingTrackItem = null;

        // Post back to show the dialog
        if (handler != null) {
            // Runs after the current message, once the fetch has handed over its result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the getting track info dialog
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    setTrackInfo(item, result);
                    // A new item starts at the top; only a restored dialog uses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;

                    // Set the state
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewStatusUrl(item.uri);
                }
            });
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
                extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvivia.IslamicDuaMp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings cache entries in line with the player on a background thread and returns whether the
     * list needs redrawing; onPostExecute then redraws it. Expired flags are cleared when the file
     * check fails, queued downloads are started, stale playing marks are stopped, and the current
     * track gets the service's state.
     */
    final class CacheStateUpdateTask
        extends AsyncTask<Void, Void, Boolean> {
        /**
         * Has to be assigned before execute, because doInBackground and onPostExecute read every
         * field through it.
         */
        Audio293588 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updateRecyclerView;
            // With no playlist or no cache service nothing can be checked, and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean fileCheckEnabled = CachePrefs.isAutoDeleteEnabled();
                boolean queuingEnabled = CachePrefs.isQueueEnabled();
                if (activity.audioService != null) {
                    // Without a matching playlist, AudioItem.empty() stands for the current track,
                    // so no row is treated as the current one.
                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = playlistMatches
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    updateRecyclerView = false;
                    // Each pass checks isCancelled, so the cancel(true) from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrackItem);
                            // See if the URL is in the cache
                            if (activity.audioCacheService.contains(url)) {
                                // The expired flag survives only when file checking is enabled and
                                // the cached file is present on disk.
                                CacheItem cacheItem = activity.audioCacheService.get(url);
                                // Clear the file flag if the cached file is gone
                                if (cacheItem.expired
                                        && !(fileCheckEnabled && activity.cachedFileExists(url))) {
                                    // Clearing the flag changes how the row looks, hence the
                                    // redraw.
                                    activity.audioCacheService.putBoolean(
                                            url,
                                            false);
                                    updateRecyclerView = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while queuing is enabled, and only
                                // for cacheable items that are not live streams.
                                if (queuingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // If it is not a stream, start it downloading in the background
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        // Queue downloads use false for both flags, unlike the
                                        // cache-and-play menu action, which passes true as the
                                        // third argument.
                                        activity.audioCacheService.downloadAudio(
                                                item.uri,
                                                false,
                                                false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !isCurrentTrack)) {
                                    // A row still marked playing or streaming is set to STOPPED
                                    // unless it is the current track of the list the service
                                    // plays, so stale marks on other rows are cleared.
                                    activity.audioCacheService.putWithType(
                                            url,
                                            CacheItem.CacheState.STOPPED);
                                    updateRecyclerView = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. A stopped service leaves
                            // the entry as it is. While playing, each pass writes the state and
                            // requests a redraw.
                            if (playlistMatches && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    // See if this is a stream
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putWithType(
                                                url,
                                                CacheItem.CacheState.STREAMING);
                                        updateRecyclerView = true;
                                    } else {
                                        activity.audioCacheService.putWithType(
                                                url,
                                                CacheItem.CacheState.PLAYING);
                                        updateRecyclerView = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putWithType(
                                            url,
                                            CacheItem.CacheState.PAUSED);
                                    updateRecyclerView = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the expired-flag check runs.
                    int count = activity.playlist.size();
                    updateRecyclerView = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.get(url).expired
                                    && !(fileCheckEnabled && activity.cachedFileExists(url))) {
                                activity.audioCacheService.putBoolean(
                                        url,
                                        false);
                                updateRecyclerView = true;
                            }
                        }
                    }
                }
            } else {
                // No playlist or cache service: nothing to redraw.
                updateRecyclerView = false;
            }
            return updateRecyclerView;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skips the redraw when the task was cancelled, nothing changed, or the view is gone.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Refresh the recycler view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts, but only while the service plays this screen's playlist.
     * State changes set the buttons, blinking, seek bar and title and redraw the rows; position
     * changes move the seek bar; title changes update the title text; errors show their message as
     * the title.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract the intent's action
            String action = intent.getAction();

            // If this is not the active playlist, then ignore the event
            if (isPlayingCurrentPlaylist()) {
                // The state extra holds a PlaybackState constant name, turned back into the enum
                // with valueOf below.
                if ("com.dorvivia.IslamicDuaMp3.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.STATE");
                    intent.getIntExtra("com.dorvivia.IslamicDuaMp3.extra.PLAYER_TYPE", 0);

                    // Handle the state
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A track is starting: take its title from the service, show the pause
                        // button, stop blinking and reset the time display to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped: reset position and time, show play and stop blinking.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // The title is blanked only when it holds real text; an unset title or
                            // the no_track text stays.
                            if (statusText != null
                                && !statusText.equals(
                                    getString(
                                            R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing: updateSeekBar also restarts the one-second progress poll.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused: show play and blink the time so the pause is visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Update the recycler view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows show per-track state, so every state change redraws the list.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dorvivia.IslamicDuaMp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when absent; the seek bar and time text
                    // move together.
                    if (seekBar != null) {
                        // Extract the current position from the intent
                        int position = intent.getIntExtra("com.dorvivia.IslamicDuaMp3.extra.SEEK_POSITION", 0);

                        // Update the current time
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.dorvivia.IslamicDuaMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or absent text becomes no_track. A real text is blanked instead
                    // when the service is stopped and the title shows something other than
                    // no_track. Example: stopped, title "Track 1", new text "Track 2" → title
                    // becomes "". The same case with the title at no_track → "Track 2" is shown.
                    String nowPlaying = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.NOW_PLAYING_TEXT");

                    // If the title is empty or missing, then set the no track sentinel
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // When stopped, blank the title unless it is unset or already no_track
                        if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(
                                    getString(
                                        R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(
                                R.string.no_track);
                    }

                    // Update the track title
                    setTrackTitle(nowPlaying);
                } else if (!"com.dorvivia.IslamicDuaMp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dorvivia.IslamicDuaMp3.broadcast.ERROR".equals(action)) {
                    // Extract the message from the intent
                    String message = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.ERROR_MESSAGE");

                    // Update the track title
                    if (message != null) {
                        // A broadcast without a message leaves the title unchanged.
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the screen in order: controls, button wiring, list, restored state, playlist source,
     * volume stream, ad banner, rotation and theme colors. The playlist comes from the manager for
     * expandable lists, or is built at once from resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio293588_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the music_controls layout. View.NO_ID as the inflated id
            // lets the inflated root keep whatever id its own layout gives it.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not change its own size, so
        // adapter updates skip a full layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A theme id already set survives; only the -1 default is resolved here.
        if (themeId == -1) {
            themeId = AppResources.getAppTheme(this);
        }

        // Restore the saved state
        boolean restoringTrackInfo;
        // These keys have to match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress or an open dialog both count as restoring track info.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title text comes back before any broadcast, so the screen does not flash empty
            // after rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Recreation never inherits a pending refresh.
        refreshPending = false;

        // Unless the manager is still loading or expanding, an expandable playlist is loaded or
        // expanded asynchronously, and any other one is built here at once from the resource arrays.
        if (!Audio293588_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, decide the source now; the expandable path answers through
            // PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio293588_track_types,
                    R.array.Audio293588_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use the saved playlist for up to one day, unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously: the tracks come from the four
                // resource arrays, the modes from preferences, and the adapter receives it at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id must stay identical to the one in expandPlaylist.
                expander.id = "Audio293588/playlist_775517_495624_293588";
                Playlist.PlaylistExpander tracksExpander = expander.withTracks(this,
                        R.array.Audio293588_track_files,
                        R.array.Audio293588_track_titles,
                        R.array.Audio293588_track_descriptions,
                        R.array.Audio293588_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = loadShuffleMode();
                tracksExpander.repeatMode = loadRepeatMode();
                // The receiver class name lets the built playlist refer back to this screen's
                // class.
                tracksExpander.receiverClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is still busy, so the playlist will arrive by broadcast. On a fresh
            // start the flags are worked out here; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio293588_track_types,
                        R.array.Audio293588_track_files);
            }
            // While an expansion is running the refresh progress is shown, deferred until the menu
            // exists if needed.
            if (Audio293588_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // A null display leaves displayRotation at -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means no palette color yet, so colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds to the player, registers the three receivers and syncs the seek bar. Binding is
     * skipped while already bound or pending, and receivers are created only when onStop has
     * cleared them, so repeated starts neither bind nor register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again; onStop clears it.
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent(
                    "com.dorvivia.IslamicDuaMp3.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.dorvivia.IslamicDuaMp3.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a service receiver to listen to service action broadcasts
        if (audioServiceReceiver == null) {
            // Create a filter for audio actions
            IntentFilter filter = new IntentFilter(
                    "com.dorvivia.IslamicDuaMp3.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register a receiver to listen to set ringtone service actions
        if (setRingtoneReceiver == null) {
            // Ringtone results are listened for as long as the screen is started.
            IntentFilter filter = new IntentFilter(
                    "com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvivia.IslamicDuaMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register a receiver to listen to playlist manager actions
        if (playlistManagerReceiver == null) {
            // All five manager broadcasts are accepted here, though onReceive acts on loaded, not
            // loaded, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is not cleared in onStop, so after a restart this may sync with the earlier
        // service before the new connection arrives; without one the seek bar is disabled.
        updateSeekBar();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called once palette colors are known. A swatch of -1 leaves the toolbar color and panel
     * background unchanged, while the alternative color, or the theme when it is -1, decides the
     * control tint.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteSwatchColor, int altSwatchColor) {
        if (paletteSwatchColor != -1) {
            // Update the toolbar color
            toolbarColor = paletteSwatchColor;

            // Update the control panel background color
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            // The panel is looked up by the stub's id, so the inflated layout root has to carry
            // that id for it to be found.
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the active control color
        applyThemeColors(altSwatchColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base activity installs as the content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, pins share to the toolbar or removes it, and keeps the
        // refresh item only when the playlist can be refreshed. A progress request made before the
        // menu existed is replayed here through startProgressWhenReady.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Optionally make the menu actions appear on the toolbar
        if (shareMenuItemEnabled) {
            // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar instead of the overflow.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping the item lets showRefreshButton expand its action view; removing it leaves
        // refreshMenuItem null, so later show requests are only remembered.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Check if we need to automatically start the refresh operation
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            // A stale reference from an earlier menu is dropped so it is not expanded.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the repeat, shuffle, stop, refresh, share and current-track items. Repeat
        // changes need a playlist. The shuffle branches leave retVal false, so those items are
        // also passed to the base class after the mode is set.
        int id = item.getItemId();

        // Assume the item will not be handled
        boolean retVal = false;

        if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null);
                retVal = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                retVal = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                retVal = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null);
        } else if (id == R.id.stop) {
            // Stop is sent as an intent to the service class using the action the service names.
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
            retVal = true;
        } else if (id == R.id.refresh) {
            // Save the current playback state
            savePlaybackState();

            // Expand the playlist again
            expandPlaylist();

            getAudioEventName();
            getActivityTitleForAnalytics();

            retVal = true;
        } else if (id == R.id.share) {
            // Share text is chosen in order: the service's now-playing title when it is prepared
            // and not no_track, plus the URI if the item shows it; else a description of the
            // playlist's current item; else the app title. Each is wrapped in listening_to.
            String title = "";

            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getTitle();
                if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(
                        getString(
                                R.string.no_track))) {
                    title = getString(
                            R.string.listening_to,
                            nowPlaying);
                }
                // The URI is appended even when the title part was empty.
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else if (playlist != null && playlist.currentIndex() != -1) {
                title = describeTrack(playlist.currentItem());
            }
            // Nothing found: fall back to the app title.
            if (title.length() == 0) {
                title = getString(
                        R.string.listening_to,
                        AppResources.getAppTitle(
                                            this,
                                            themeId));
            }

            // Allow the user to share the show
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    title);
            startActivity(shareIntent);

            retVal = true;
        } else if (id == R.id.goto_current_track) {
            // This item always answers with the no_current_track toast.
            Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

            retVal = true;
        }

        // Let the base class handle the item if we didn't
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get the shuffle mode submenu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Marks the checked radio entries from the stored preferences rather than from the
        // playlist, so the menu matches what setShuffleMode and setRepeatMode saved.
        if (item != null) {
            // Get the submenu
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Get the repeat mode submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            // Get the submenu
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int modeId;
                // A value outside the three cases marks OFF.
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = submenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Make sure we have a valid index
        if (playlist != null && playlist.isValidIndex(index)) {
            // Each item's id is the playlist index, read back in onContextItemSelected. Track info
            // is offered only when the item exists; without it the header falls back to a generic
            // title.
            AudioItem item = playlist.itemAt(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        TRACK_INFO_MENU_GROUP,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Optionally creating the set ringtone action
            if (ringtoneEnabled && hasCellularPhone()) {
                // The ringtone action also requires a device reported as having a phone.
                menu.add(
                        RINGTONE_MENU_GROUP,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            // Optionally create the set notification sound action
            if (notificationSoundEnabled) {
                menu.add(
                        NOTIFICATION_SOUND_MENU_GROUP,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            // Optionally create the set alarm sound action
            if (alarmSoundEnabled) {
                menu.add(
                        ALARM_SOUND_MENU_GROUP,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            // Optionally create the share action
            if (shareEnabled) {
                menu.add(
                        SHARE_MENU_GROUP,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the menu group, while the item id carries the playlist index set in
     * onCreateTrackContextMenu. Unknown groups return the base class result directly and skip
     * handled = true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no playlist index, so such items go straight to the base class.
        boolean handled;

        // Get the index from the item id
        int arrayIndex = item.getItemId();

        if (arrayIndex != -1) {
            // Get the command id from the group
            switch (item.getGroupId()) {
                case RINGTONE_MENU_GROUP:
                    // Optionally allow the user to set the ringtone
                    if (ringtoneEnabled) {
                        // With write access to system settings already held, go on to the storage
                        // permission step; break skips the write-settings request below. Without
                        // it, requestWriteSettingsPermission stores the same type and index so
                        // onActivityResult can resume here after the settings screen.
                        if (canWriteSettings()) {
                            handleSetTypePermission(
                                    RINGTONE_PERMISSION_REQUEST,
                                    arrayIndex);
                            break;
                        }
                        requestWriteSettingsPermission(
                                RINGTONE_PERMISSION_REQUEST,
                                arrayIndex);
                    }
                    break;

                case NOTIFICATION_SOUND_MENU_GROUP:
                    // Optionally allow the user to set the notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleSetTypePermission(
                                    NOTIFICATION_SOUND_PERMISSION_REQUEST,
                                    arrayIndex);
                            break;
                        }
                        requestWriteSettingsPermission(
                                NOTIFICATION_SOUND_PERMISSION_REQUEST,
                                arrayIndex);
                    }
                    break;

                case ALARM_SOUND_MENU_GROUP:
                    // Optionally allow the user to set the alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleSetTypePermission(
                                    ALARM_SOUND_PERMISSION_REQUEST,
                                    arrayIndex);
                            break;
                        }
                        requestWriteSettingsPermission(
                                ALARM_SOUND_PERMISSION_REQUEST,
                                arrayIndex);
                    }
                    break;

                case SHARE_MENU_GROUP:
                    // Optionally allow the user to share the clip
                    if (shareEnabled) {
                        // Stays null when the playlist or item is absent, in which case a toast
                        // explains and nothing is shared.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem =
                                    playlist.itemAt(arrayIndex);
                            if (audioItem != null) {
                                // describeTrack text, or the app title if that comes back empty.
                                String title = describeTrack(audioItem);
                                if (title.length() == 0) {
                                    title = getString(
                                            R.string.listening_to,
                                            AppResources.getAppTitle(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case TRACK_INFO_MENU_GROUP:
                    // Only the item is stored here; showDialog then runs onPrepareDialog for the
                    // progress dialog, which starts the fetch for pendingTrackItem.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(arrayIndex);
                        if (trackItem != null) {
                            trackItem.type.isLive();
                            // Save a reference to the track item
                            pendingTrackItem = trackItem;

                            // Show the getting track info dialog
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case CACHE_AND_PLAY_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(arrayIndex);
                        // Only cacheable items that are not live streams are downloaded. With the
                        // cache service bound it is called directly, with true as the third
                        // argument; otherwise a DOWNLOAD intent with the URI and AUTOPLAY true
                        // starts the service.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // Start the file downloading
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(
                                        audioItem.uri,
                                        false,
                                        true);
                            } else {
                                // Uses the application context so the request does not hold this
                                // activity.
                                Intent startIntent = new Intent(
                                        "com.dorvivia.IslamicDuaMp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                startIntent.putExtra(
                                        "com.dorvivia.IslamicDuaMp3.extra.FROM_URI",
                                        audioItem.uri);
                                startIntent.putExtra(
                                        "com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY",
                                        true);
                                startService(startIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CACHE_ONLY_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(arrayIndex);
                        // Same rules as cache-and-play, but with false as the third argument and
                        // AUTOPLAY false.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // Start the file downloading
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(
                                        audioItem.uri,
                                        false,
                                        false);
                                break;
                            }
                            // Fallback when the cache service is not bound; break above skips it
                            // otherwise.
                            Intent startIntent = new Intent(
                                    "com.dorvivia.IslamicDuaMp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            startIntent.putExtra(
                                    "com.dorvivia.IslamicDuaMp3.extra.FROM_URI",
                                    audioItem.uri);
                            startIntent.putExtra(
                                    "com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY",
                                    false);
                            startService(startIntent);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it this does nothing.
                case STOP_DOWNLOAD_MENU_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.itemAt(arrayIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both play groups start the row at once through playTrackAt.
                case PLAY_TRACK_MENU_GROUP:
                    // Start playing the track immediately
                    playTrackAt(arrayIndex);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PLAY_PREVIEW_TRACK_MENU_GROUP:
                    // Start playing the track immediately
                    playTrackAt(arrayIndex);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PAUSE_TRACK_MENU_GROUP:
                    // Acts only when the service plays this list and the index is playable. The
                    // pause goes to the service as a whole, whichever track it is on.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.canPlayIndex(arrayIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);

                        // Pause the track immediately
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case STOP_TRACK_MENU_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.canPlayIndex(arrayIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);

                        // Stop the track immediately
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // If the service plays this list, seek to 0 and reset the saved position in the
                // cache; otherwise only the saved position is reset. Without a cache service and
                // without a match nothing happens and no redraw is made.
                case REWIND_TRACK_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean rewound;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(arrayIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);

                            // Rewind the track immediately
                            audioService.seekTo(0);
                            // A position of 0 in the cache entry marks the track to start from the
                            // beginning next time.
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.uriAt(arrayIndex), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            // Reset the saved playback position
                            audioCacheService.putInt(playlist.uriAt(arrayIndex), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case DELETE_FROM_CACHE_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(arrayIndex);
                        if (audioItem != null) {
                            // Delete the file using the cache service
                            if (audioCacheService != null) {
                                // The bound service deletes directly; otherwise a DELETE intent
                                // carries the URI to AudioCacheService.
                                audioCacheService.deleteItem(
                                    audioItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent(
                                    "com.dorvivia.IslamicDuaMp3.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.dorvivia.IslamicDuaMp3.extra.FROM_URI",
                                    audioItem.uri);
                            // Start the service to perform the deletion
                            startService(deleteIntent);
                        }
                    }
                    break;

                default:
                    // Unknown groups return the base class result directly and skip handled =
                    // true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            // Let the base class handle the request
            handled = super.onContextItemSelected(item);
        }

        // Return the result
        return handled;
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            // Start playing the track immediately
            playTrackAt(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If access is now granted the stored request resumes
        // with the storage step; otherwise it is dropped. The result is passed to the base class
        // in every case.
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                // Both stored values have to be set; a request cleared meanwhile is not resumed.
                if (permissionRequestType != -1 && permissionRequestValue != -1) {
                    handleSetTypePermission(permissionRequestType, permissionRequestValue);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Result of the storage permission prompt. The index comes from permissionRequestValue,
     * because the prompt only returns the request code. An empty grantResults, as when the prompt
     * is interrupted, counts as a denial. Unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including ones handled by the base class.
        permissionRequestType = -1;
        permissionRequestValue = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Control panel clicks. Play hands the playlist to the service and asks for its current index.
     * Prev and next go to the service when it plays this list, or only move the local current
     * index and redraw otherwise. Shuffle toggles; repeat cycles OFF → ONE_TRACK → ALL_TRACKS →
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The screen's list is handed over on every play press, replacing whatever
                    // list the service held.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    // Without a playlist the play request names index 0.
                    playIntent.putExtra(
                            "com.dorvivia.IslamicDuaMp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    playIntent.putExtra(
                            "com.dorvivia.IslamicDuaMp3.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause the player
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop the player
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, only the local selection moves, and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // Move to the next track
                    playlist.advance(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it follows the last saved choice even if
                // the playlist object says otherwise.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn the shuffle mode on
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(
                                    R.string.audio_shuffle_is_on));
                } else {
                    // Turn the shuffle mode off
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(
                                    R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Each press moves to the next mode and toasts its name; the stored mode decides
                // the starting point.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(
                                        R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(
                                        R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(
                                        R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on the local list and on the service's list, reshuffling where needed,
     * then updates the indicator, saves the mode name under PLAYLIST_MODE and toasts the optional
     * text. commit writes the preference synchronously, so loadShuffleMode right afterwards sees
     * the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastText) {
        // Update the playlist shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Get the audioService's playlist, if we have one
        Playlist audioServicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;

        // Update the audioService's playlist shuffle mode
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled again only when there is no local list or its tracks
            // differ from the local one's.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioServicePlaylist.hasSameTracks(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        // Update the indicators
        updateShuffleIndicator(shuffleMode);

        // Update the saved preference
        SharedPreferences prefs =
                getSharedPreferences(
                        PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        // Tell the user about the new shuffle mode
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Redraws the shuffle button for a mode. SEQUENTIAL and any other value set the shuffle icon
     * with the inactive tint; SHUFFLE only switches to the active tint and keeps whatever icon is
     * shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Set the image
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, updates the indicator, saves the
     * mode name under REPEAT_MODE with a synchronous commit and toasts the optional text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastText) {
        // Update the playlist repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicators
        updateRepeatIndicator(repeatMode);

        // Update the saved preference
        SharedPreferences prefs =
                getSharedPreferences(
                        PREFS_FILENAME,MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Tell the user about the new repeat mode
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint, active versus inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // Set the image
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getThemeColor(
                                this,
                                R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators follow the stored preferences, not the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Records the pending request and asks the user to open the system screen that grants write
     * access to system settings. OK opens it for this app with WRITE_SETTINGS_CODE so
     * onActivityResult can resume the request; Cancel, dismissal or any other button drop it.
     */
    private void requestWriteSettingsPermission(int requestType,
                                                int index) {
        permissionRequestType = requestType;
        permissionRequestValue = index;

        // Ask the user whether to open the write settings screen
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestValue = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app only.
                                intent.setData(Uri.parse("package:com.dorvivia.IslamicDuaMp3"));
                                startActivityForResult(intent, WRITE_SETTINGS_CODE);
                                break;

                            default:
                                permissionRequestType = -1;
                                permissionRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestValue = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the track it is on. If
     * the service already holds a different list object that is not the same playlist, nothing
     * changes and the service keeps its list. A matching one passes its current index and playback
     * state on before the new list replaces it. Without a service list, the new one is simply set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.checkConsistency();
                // Skipped when the service already holds this screen's list object, so only the
                // playback state is copied.
                if (curPlaylist != playlist) {
                    if (!curPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The current index may still be valid
                    int index = curPlaylist.currentIndex();
                    // The old index is reused as is when it is set and still points at the
                    // service's current item. Otherwise the new list is searched for that item,
                    // first as an item and then by its URI. Example: old index 4 no longer holds
                    // the playing item, and the search finds it at 6, so the new list's current
                    // index becomes 6.
                    if (index == -1
                        || !AudioItem.isSame(
                            curPlaylist.itemAt(index),
                            audioService.getCurrentItem())) {
                        // The index doesn't match so see if we can find the track
                        AudioItem currentTrackItem =
                                audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            // A URI search catches the same track when the item objects differ.
                            index = newPlaylist.indexOf(currentTrackItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentTrackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Sync the player state
                newPlaylist.playbackState = audioService.getState();
            }

            // Every path that reaches here ends with the service holding newPlaylist at position
            // 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False while unbound or without a playlist; broadcasts and controls use it to tell whether
     * the service is playing this screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Make sure that we are currently playing the same
        // playlist that was passed to this activity.
        return
                audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The cache entry's string value is used as the file path. A null or empty URL, or no bound
     * cache service, counts as no file.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null
                && url != null && url.length() > 0
                && new File(audioCacheService.getString(url)).exists();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service plays this
     * list, otherwise play. Buttons not found are skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show either the play or the pause button
        if (isPlaying && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton =
                    (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton =
                    (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton =
                    (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton =
                    (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The blinker hides and shows the time through its runnable until stopped.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only once the time view has been looked up, and forces it visible so a stop during the
     * hidden phase does not leave the time blank.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Make sure the current time is shown.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar, found again if onStop dropped it, and the time text to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * OK and Cancel share one click listener that switches on which; back or a touch outside fires
     * the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null text shows nothing. The toast is created once and reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Initialize the toast, if needed
            if (toast == null) {
                toast = Toast.makeText(
                                this,
                                "",
                                Toast.LENGTH_SHORT);
            }

            // Set the toast text
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the active color from the toolbar theme's foreground when altColor is -1, or uses
     * altColor, then derives the inactive color from it through the same theme. Play, pause, skip
     * buttons and the time and title texts get the active color; both mode indicators start
     * inactive until updateModeIndicators recolors them.
     */
    private void applyThemeColors(int altColor) {
        // Extract the theme colors
        if (altColor == -1) {
            int themeResId = ThemeUtils.getThemeResourceId(
                    this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = altColor;
        }
        // Inactive starts equal to active, and stays so when no toolbar theme is set.
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getThemeResourceId(
                this,
                R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        // Set the play image
        ImageView image =
                (ImageView) findViewById(
                        R.id.play);
        if (image != null) {
            image.setColorFilter(
                    activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Set the pause image
        image =
                (ImageView) findViewById(
                        R.id.pause);
        if (image != null) {
            image.setColorFilter(
                    activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView text =
                (TextView) findViewById(
                        R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        // Set the color of the current time display
        text =
            (TextView) findViewById(
                    R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        // Set the previous button image
        image =
                (ImageView) findViewById(
                        R.id.prev);
        if (image != null) {
            image.setColorFilter(
                    activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        image =
                (ImageView) findViewById(
                        R.id.next);
        if (image != null) {
            image.setColorFilter(
                    activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Indicators begin inactive here; updateShuffleIndicator and updateRepeatIndicator set
        // them from the stored modes later.
        image =
                (ImageView) findViewById(
                        R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        image =
                (ImageView) findViewById(
                        R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Set the color of the total time display
        text =
            (TextView) findViewById(
                    R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Before Android M apps hold this access by default, so the check returns true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * True when the telephony service reports a phone type other than PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {
        // Assume no phone
        boolean retVal = false;

        // Look for a phone by looking for the telephony manager
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            retVal = true;
        }

        // Return the result
        return retVal;
    }

    /**
     * Starts SetRingtoneService for the item at arrayIndex with a RingtoneManager type. It needs
     * mounted external storage, a playlist, a valid index, an item that is not a live stream and,
     * for ringtones, a phone. Each failed condition shows its own toast; on success the item, the
     * playlist folder and the type travel as extras.
     */
    private void startSetRingtoneService(int arrayIndex,
                                         int type) {
        // Make sure the media is available to the ringtone manager
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(arrayIndex)) {
                    audioItem = playlist.itemAt(arrayIndex);
                }
                if (audioItem != null) {
                    // A live stream can't be used
                    if (audioItem.type.isLive()) {
                        // The toast names the sound type through getRingtoneTypeName.
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (hasCellularPhone() == true
                                || type != RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds do not need a phone; only the ringtone
                        // does.
                        Intent ringtoneIntent = new Intent(
                                this,
                                SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        ringtoneIntent.putExtra(
                                "com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(ringtoneIntent);
                    } else {
                        // Ringtone requested on a device without a phone.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters look the view up once and silently skip if the layout has none.
     */
    private void setTotalTimeText(String totalText) {
        // Update the time display
        if (totalTimeView == null) {
            totalTimeView =
                (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    private void setCurrentTimeText(String currentText) {
        // Update the time display
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentText);
        }
    }

    /**
     * Makes arrayIndex the current track locally, then, if the adapter has an item there and a
     * service exists, hands over the list and sends a play intent with that index. It binds when
     * not yet bound, reusing the play intent, or syncs the seek bar otherwise. Without an item or
     * service only the local index moves.
     */
    private void playTrackAt(int arrayIndex) {
        // Make sure we have a playlist
        if (playlist != null) {
            playlist.setCurrentIndex(arrayIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter, not the playlist, decides whether the index has an item.
        AudioItem item = adapter != null ? adapter.getItem(arrayIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoplay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra(
                    "com.dorvivia.IslamicDuaMp3.extra.TRACK_INDEX",
                    arrayIndex);
            startService(playIntent);

            // Drop the cached title view so updateSeekBar sets the new track's title
            trackTitleView = null;

            // Bind to the service
            if (!serviceBound) {
                // The play intent doubles as the bind intent; serviceBinding is set so onStop
                // unbinds even before the connection arrives.
                serviceBinding = true;
                bindService(
                        playIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the playback state
        savePlaybackState();

        // Playback state is saved whenever the screen leaves the foreground, and retention is
        // reset so a later onRetainCustomNonConfigurationInstance sets it afresh.
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If we have a task running, then remove it
        if (currentTask != null) {
            // cancel(true) interrupts the running fetch so it does not report to a destroyed
            // screen.
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;

        // Dropped last so no later callback uses the service through this screen.
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list scroll position, the playback state and the current track index in the
     * activity's own preferences; refreshPlaylistAdapter reads listIndex back. Without a layout
     * manager nothing is saved.
     */
    private void savePlaybackState() {
        // Save the list position and current track in the preferences
        if (layoutManager != null) {
            // Get the first visible item
            int topItemIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example an empty list; 0 is stored
            // instead.
            if (topItemIndex == -1) {
                topItemIndex = 0;
            }

            // Get the shared preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(
                            "listIndex",
                            topItemIndex);

                    // playbackState name and current index are written only when a playlist
                    // exists.
                    if (playlist != null) {
                        // Save the current track
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving audio_event.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts. Any other type throws
     * IllegalArgumentException; callers here pass only the three types.
     */
    private String getRingtoneTypeName(int type) {
        String retVal;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                retVal = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                retVal = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                retVal = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return retVal;
    }

    /**
     * statusText is set even when the view is absent, so the text can still be saved and restored.
     */
    private void setTrackTitle(String text) {
        // Update the status text
        statusText = text;

        // Update the audio title
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Re-finds the seek bar and, while the service plays this list, enables it. When the service
     * is prepared it sets the range to the duration, shows position and total, and starts the
     * one-second poll if playing. It installs a listener for user drags and sets the play or pause
     * button; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        // Get the seek bar
        seekBar =
                (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Sync the seek bar and time text with the audioService
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // A service that is not prepared has no duration, so only the progress is reset.
                if (audioService.isPrepared()) {
                    // Set the seek bar to the maximum possible value
                    seekBar.setMax(audioService.getDuration());

                    // Set the title
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    // Set the progress
                    int current =
                            audioService.getPosition();
                    if (current != -1) {
                        // Update the seek bar
                        seekBar.setProgress(current);

                        // Update the time display
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        // Update the seek bar
                        seekBar.setProgress(0);

                        // Update the time display
                        setCurrentTimeText("0:00");
                    }

                    // Update the total time display
                    int total =
                            audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If we are playing, then start the progress timer
                    if (audioService.isPlaying()) {
                        // Each call while playing posts another poll; the poll keeps running as
                        // long as the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set the seek bar listener
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar s) { }

                        @Override
                        public void onStopTrackingTouch(SeekBar s) { }

                        @Override
                        public void onProgressChanged(
                                SeekBar s,
                                int progress,
                                boolean fromUser) {
                            // Only drags by the user seek, and only when the service plays this
                            // list; the time text follows the drag in either case.
                            if (fromUser && audioService != null) {
                                // Update the audio position
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // Update the current time display
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                });

                // Button state follows the service every time the bar is synced.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // We are not playing anything so disable the seek bar
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds the two managed dialogs. The track info dialog inflates its view into trackInfoView
     * so onPrepareDialog can fill it; OK or cancel clear showingTrackInfo. The progress dialog is
     * indeterminate, and cancelling it stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Declare the dialog
        Dialog dialog;

        // Select the type of dialog to create
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Inflate the dialog contents
                trackInfoView =
                    LayoutInflater.from(this).inflate(
                            R.layout.audio_track_info,
                            null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                        // Reset the state when the dialog is canceled
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Create a modal dialog box
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;

                // Customize the dialog
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Clean up when the dialog is canceled
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Only a running task is cancelled; removeDialog then discards the
                                // progress dialog so the next request builds it anew.
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        });
                break;

            default:
                // Let the base class handle the dialog creation
                dialog = super.onCreateDialog(id);
                break;
        }

        // Return the dialog
        return dialog;
    }

    /**
     * A null URI is never new, and a URI equal to lastBadStatusUrl is not fetched again.
     */
    private boolean isNewStatusUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Starts a fresh expansion. A playlist with this screen's id, modes and receiver class is
     * built and given to the manager through setCurrentPlaylist, and the intent carries the four
     * track resource arrays and the file name. The refresh progress is then shown until
     * PLAYLIST_EXPANDED or an expansion error hides it.
     */
    private void expandPlaylist() {
        // Create an intent to expand the playlist
        Intent intent = new Intent(
                "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio293588_PlaylistManager.class);

        // Create the expander and set the parameters
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        // This id must match the one used in onCreate so that both describe the same playlist.
        expander.id = "Audio293588/playlist_775517_495624_293588";
        // The modes come from preferences, the same source onCreate uses.
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.receiverClassName = getClass().getName();

        // Hand the new playlist to the playlist manager as the source for the expansion
        Audio293588_PlaylistManager.setCurrentPlaylist(
        expander.build());

        // Add the track resource arrays to the intent
        intent.putExtra(
                "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio293588_track_files);
        intent.putExtra(
                "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio293588_track_titles);
        intent.putExtra(
                "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio293588_track_descriptions);
        intent.putExtra(
                "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio293588_track_types);
        intent.putExtra(
                "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Asks the manager to store the expanded list itself, which is why the expanded branch of
        // the receiver does not save it again.
        intent.putExtra(
                "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Update the refresh button
        showRefreshButton();
    }

    /**
     * Creates the adapter on first use, later only swaps in the current playlist, then scrolls to
     * the saved listIndex. A pending refresh starts track 0 when the service allows it.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // If this is the first time, then create an adapter for the recycler view
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio293588));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position
            SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the row saved by savePlaybackState; 0 when none was saved.
                int topItemIndex = prefs.getInt(
                        "listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topItemIndex);
                }
            }
            if (refreshPending
                    && playlist != null && audioService != null) {
                boolean matches =
                        playlist.isSameAs(
                                audioService.getPlaylist());
                // Java precedence groups this as isStopped() || (isPaused() && !matches): a
                // stopped service plays track 0, a paused one only when it holds another list, and
                // a playing one is left alone. Example: paused on this same list gives false ||
                // (true && false), so nothing starts. refreshPending is cleared in any case.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows its progress. Without the item yet, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and drops any deferred request, so a later menu build does not show
     * it.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads the name stored by setRepeatMode, defaulting to OFF when none is stored. Without a
     * preferences object it falls back to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode retVal = null;

        // Get the shared preferences
        SharedPreferences prefs =
                getSharedPreferences(
                        PREFS_FILENAME, MODE_PRIVATE);

        // Get the stored value
        if (prefs != null) {
            String defaultText =
                    Playlist.RepeatMode.OFF.name();
            String savedText = prefs.getString(
                    "REPEAT_MODE", defaultText);
            retVal = Playlist.RepeatMode.valueOf(savedText);
        }
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.repeatMode;
            } else if (audioService != null) {
                retVal = audioService.getRepeatMode();
            } else {
                retVal = Playlist.RepeatMode.OFF;
            }
        }

        // Return value
        return retVal;
    }

    /**
     * Same scheme for shuffle: the PLAYLIST_MODE name, defaulting to SEQUENTIAL, with the same
     * playlist, service and constant fallbacks.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode retVal = null;

        // Get the shared preferences
        SharedPreferences prefs =
                getSharedPreferences(
                        PREFS_FILENAME, MODE_PRIVATE);

        // Get the stored value
        if (prefs != null) {
            String defaultText =
                    Playlist.ShuffleMode.SEQUENTIAL.name();
            String savedText = prefs.getString(
                    "PLAYLIST_MODE", defaultText);
            retVal = Playlist.ShuffleMode.valueOf(savedText);
        }
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        // Return value
        return retVal;
    }

    /**
     * Undoes onStart. An expandable playlist is written out unless the manager is saving or
     * expanding. The cache task is cancelled, the player is unbound and all three receivers are
     * unregistered. Cached views are dropped so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio293588_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // cancel(true) makes the task's isCancelled checks end its loop, and onPostExecute is
        // skipped for a cancelled task.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds while a bind is still pending too, so a connection started in onStart or
        // playTrackAt does not stay attached after the screen stops.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleanup
        trackTitleView = null;
        seekBar = null;

        // Stop the animation
        hideRefreshButton();
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        // Start the service that will do the work
        Intent intent = new Intent(
                "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.action.SAVE",
                null,
                this,
                Audio293588_PlaylistManager.class);
        intent.putExtra(
                "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio293588_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Fills the dialogs each time they are shown. For track info every section, namely artist,
     * album, year, stream status and description, shows its heading, divider and text together
     * only when the text is non-empty, and the title falls back to track_has_no_title. For the
     * progress dialog it starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // First let the parent do its thing
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // The fields come from setTrackInfo or the restored bundle; with no view or nothing to
            // show the dialog is left as built.
            if (showingTrackInfo && trackInfoView != null) {
                // Display the track's title
                TextView trackTitleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitleView.setText(trackInfoTitle);
                    } else {
                        trackTitleView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                // Display the track's artist
                View artistHeadingView = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are cleared by setTrackInfo, so after a fetch those
                // sections are hidden; restored values from the bundle can still show them.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Display the track's album
                View albumHeadingView = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLineView =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Display the track's year
                View yearHeadingView = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Display the track's shoutcast metadata
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Display the track's description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Scroll the track info to the saved Y offset
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll offset is applied by a posted runnable so it runs after the
                        // text has been laid out; only the description branch restores it.
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Get the track whose info is requested
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // A stream is fetched with MetadataLoadTask unless its URI equals lastBadStatusUrl. In
                // that case an empty result is shown at once.
                if (trackItem.type.isLive()) {
                    if (isNewStatusUrl(trackItem.uri)) {
                        // currentTask is stored before execute so a cancel of the progress dialog
                        // can stop this task.
                        this.pendingTrackItem = trackItem;
                        MetadataLoadTask nextTask = new MetadataLoadTask(new Audio293588_StreamStatusListener(this, trackItem));
                        currentTask = nextTask;
                        nextTask.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, AudioResult.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoListener loadTaskCallback = new Audio293588_TrackTagsListener(this, trackItem);
                    // Assets are read locally through an asset file descriptor. Every other
                    // non-stream item goes to RemoteMetadataTask.
                    if (trackItem.isLocalAsset()) {
                        // The track tags listener reports to this activity when the loader
                        // finishes; currentTask keeps the loader for cancelling.
                        MetadataLoader loader = new MetadataLoader(loadTaskCallback);
                        currentTask = loader;
                        // The asset may be inside the playlist's folder
                        try {
                            String url = trackItem.uri;
                            String path = (playlist != null) ? playlist.folder : null;
                            // The asset path joins the playlist folder and the URI with a slash.
                            // Folder "clips" and URI "a.mp3" give "clips/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            String assetPath = path != null && !"".equals(path) ? path + "/" + url : url;
                            loader.execute(getAssets().openFd(assetPath));
                        } catch (IOException ioex) {
                            // An asset that cannot be opened still ends in the track info dialog,
                            // with only its title and description.
                            ioex.printStackTrace();
                            // Task state is cleared before the basic info is posted, matching what
                            // showTrackInfo does for a completed fetch.
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio293588_ShowBasicTrackInfo(this, trackItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(loadTaskCallback);
                        currentTask = remoteTask;
                        remoteTask.execute(trackItem.uri);
                    }
                }
            } else if (handler != null) {
                // Post back to get rid of the dialog. With nothing pending, the progress dialog is
                // removed, with a toast, in a later message rather than during its own prepare call.
                handler.post(new Audio293588_ShowTrackInfoError(this));
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // We are retaining our instance
        retainingInstance = true;
        // retainingInstance marks the retention; onPause resets it.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: the pending track item, the status URL, dialog state and
     * texts, refresh flags and the title. The keys have to match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo",
                    pendingTrackItem);
        }
        outState.putString(
                "LastBad7Html",
                lastBadStatusUrl);
        outState.putBoolean(
                "ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Get the current Y offset of the track info view
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(
                        "TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString(
                "TrackInfoTitle",
                trackInfoTitle);
        outState.putString(
                "TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString(
                "TrackInfoArtist",
                trackInfoArtist);
        outState.putString(
                "TrackInfoYear",
                trackInfoYear);
        outState.putString(
                "TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString(
                "TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);

        // Save the current status text
        outState.putString(
                "StatusText", statusText);
    }

    /**
     * Returning to a stopped screen refreshes an expandable playlist only: the ad banner reloads,
     * then an EXPANDED status triggers a new expansion and SAVED a reload of a file up to one day
     * old. Other statuses leave the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.refresh();

            // See if the playlist is still fresh
            PlaylistStatus playlistStatus =
                    Audio293588_PlaylistManager.readStatus(this);
            // The status recorded by the manager decides between a new expansion and a reload.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is less than a day old
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Type and title reported to the base class for analytics; the title is the same string
     * resource used for the toolbar.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(
                R.string.Audio293588_activity_title);
    }

}
