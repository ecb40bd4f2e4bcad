/*
 * Activity that shows a fixed set of audio tracks, drives a bound playback service and offers
 * per-track actions: play, download, share, track details, and setting a track as ringtone,
 * notification or alarm sound. The playlist is either built at once from resource arrays in
 * onCreate, or loaded and expanded in the background by Audio293562_PlaylistManager, whose
 * broadcasts reach PlaylistManagerReceiver and replace the activity's copy. The activity keeps its
 * own Playlist and compares it with the service's through isSameAs. Most controls command the
 * service only while that comparison holds, and otherwise just move the local selection. Commands
 * leave as startService intents, and state returns through AudioServiceReceiver broadcasts and a
 * one-second progressUpdater loop. onStart binds the service and registers three receivers, which
 * onStop releases again, so the two must stay paired.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio293562 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static flag, so its value is shared by every instance of this activity rather than held per
     * screen.
     */
    private static boolean enabled = true;

    /**
     * One checker shared by every instance; isParentReachable asks it, with this activity and the
     * key "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * The group ids double as permission request codes: requestStoragePermissionForSet passes the
     * group to requestPermissions, and onRequestPermissionsResult switches on RINGTONE_GROUP,
     * NOTIFICATION_GROUP and ALARM_GROUP to pick the sound type. Renumbering them changes which
     * permission results this class handles itself and which fall through to the base class.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFORMATION_GROUP = 6;
    /**
     * Groups from 11 upward are matched in onContextItemSelected; as with the lower groups, each
     * menu entry's item id carries the playlist index the entry was built for.
     */
    private static final int DOWNLOAD_AND_PLAY_TRACK_GROUP = 11;
    private static final int DOWNLOAD_TRACK_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_TRACK_GROUP = 13;
    private static final int PLAY_TRACK_GROUP = 14;
    private static final int RESUME_TRACK_GROUP = 15;
    private static final int PAUSE_TRACK_GROUP = 16;
    private static final int STOP_TRACK_GROUP = 17;
    private static final int CLEAR_TRACK_GROUP = 18;
    private static final int TRACK_DELETE_GROUP = 19;

    // Dialogs
    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for the managed dialogs: onCreateDialog builds each once and onPrepareDialog refills it
     * every time showDialog is called with the id.
     */
    static final int TRACK_INFO_LOADING_DIALOG_ID = 3;

    /**
     * Preferences file that holds the shuffle and repeat modes as enum names; the list scroll
     * position is kept separately in getPreferences, which is private to the activity.
     */
    private static final String PREFS_NAME = "com.dorvivia.IslamicDuaMp3.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Toolbar
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText", and compared against the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and set to null only in onDestroy, so a non-null value
     * does not prove the service is still bound; serviceBound tracks that.
     */
    protected AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; the download and delete actions fall back to start intents for
     * AudioCacheService while this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference.
     */
    private CacheStatusTask cacheStatusTask;

    // Track Info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track details dialog, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout; postTrackInfo resets it to 0 for newly loaded
     * details.
     */
    int trackInfoScrollY;
    /**
     * These detail strings are filled by setTrackInfo, restored from the bundle in onCreate and
     * rendered by onPrepareDialog, which hides a section whenever its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is saved as "GettingTrackInfo", and
     * onPrepareDialog reads it when the loading dialog opens; postTrackInfo and a cancelled load
     * set it back to null.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader task currently fetching details; cancelled by the loading dialog's cancel listener or
     * by onDestroy, and cleared by postTrackInfo once results arrive.
     */
    TrackInfoTask currentTask;
    /**
     * The stream url whose status page last failed. volatile because the status task's callback
     * writes it off the main thread. It is saved and restored
     * under the bundle key "LastBad7Html".
     */
    volatile String lastBadStatusUrl;

    /**
     * Result of Playlist.isExpandable over the track arrays. When true the playlist goes through
     * the playlist manager service, onStop saves it and onRestart reloads it; when false onCreate
     * builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or restoreListState plays track 0 and resets the
     * flag; onCreate starts it false.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // Playlist
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; saveListPosition and restoreListState use it to store and restore the
     * first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; startRefreshAnimation checks it before expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track details dialog is meant to be on screen; the dialog's OK button and
     * cancel listener clear it, and onPrepareDialog fills the views only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It stays null until onCreate builds it or a manager broadcast
     * delivers one, and many handlers check for that.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore cacheHolder;

    /**
     * View references are looked up lazily on first use; onStop sets seekBar and titleView to null
     * so they are fetched again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet known; onCreate fills it from AppResources, and the share fallbacks pass it
     * to getAppTitle.
     */
    int appThemeResId = -1;

    // Ringtones
    private int pendingGroup = -1;
    /**
     * Together with pendingGroup, records the menu group and playlist index of a set-as-sound
     * request that is waiting on a permission; -1 in either field means no request is pending.
     */
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so each new message replaces the text of the toast already
     * shown instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Starting tint until applyToolbarTheme replaces it; the accent colours play, pause, skip
     * buttons, time labels and active mode indicators.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for mode indicators in their off state; applyToolbarTheme sets it to the accent colour
     * unless the toolbar theme supplies its own.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so that onStart and playTrack do not bind a second time
     * before the connection arrives; onStop resets it.
     */
    private boolean serviceBindRequested = false;
    /**
     * These four flags gate both whether onCreateTrackContextMenu adds an entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share action is forced into the action bar; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Toggled by the blinker runnable on each tick to alternate the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted by
     * postTrackInfo from loader callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Receives the playback service once bound, then reconciles the two playlists: if the service
     * already holds the same tracks the activity adopts the service's object, otherwise an empty
     * service is given the activity's list. Autoplay is turned off in both cases so binding alone
     * never starts audio.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder whose service holds an AudioService; any other
            // binder fails this cast.
            audioService = (AudioService)((ServiceBinder)binder).service.get();

            // Set before syncSeekBar, which needs the service and the playlist comparison to
            // decide whether to enable the bar.
            serviceBound = true;

            syncSeekBar();

            // A paused service resumes the blinking time label after the activity returns.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Set playlist
            if (playlist != null && audioService != null)
            {
                Playlist _playlist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes the activity's list; a
                // non-empty but different list is left in the service untouched.
                if (_playlist != null && _playlist.size() != 0)
                {
                    boolean identical = playlist.isSameAs(_playlist);

                    if (identical)
                    {
                        // The service's object carries its current index and playback state, so
                        // adopting it keeps the highlighted row in step with what is playing.
                        playlist = _playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(_playlist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                }

                // A refresh that finished before the service connected plays its first track now.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons are refreshed from preferences here because getShuffleMode and getRepeatMode
            // consult the service only as a fallback.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioService keeps its last value here; handlers check serviceBound or call the
            // service through start intents.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose service holds an
            // AudioCacheService, as with the player connection.
            cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheBound = true;
            // Asks the cache service to open the cache file kept under this name.
            cacheService.requestCache("Audio293562_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Clearing the holder ensures nothing reads a cache store from a disconnected service.
            cacheHolder = null;
        }
    };

    /**
     * BlinkController repeatedly runs this runnable while started. Each run shows or hides the
     * current-time label, so the time flashes while playback is paused; stopBlinking stops it and
     * leaves the label visible.
     */
    private BlinkController blinker = new BlinkController
    (
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else currentTimeView.setVisibility(View.INVISIBLE);

                    // Flipped after each change, so consecutive runs alternate: hidden, visible,
                    // hidden, and so on.
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Moves the seek bar and the time label to the service's position once per second. syncSeekBar
     * starts the loop, and each run schedules the next only while the service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int pos = audioService.getPosition();
                // The service returns -1 when it has no position; the label then reads 0:00.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Rescheduling only while playing lets the loop end on its own after a pause
                    // or stop; posting through the seek bar ties the callback to that view.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text from title, artist, album and year. Title "T", artist "A", year "Y"
     * gives "T (A, Y)". Album "B" alone gives "T (B)".
     */
    private String getNowPlayingText(AudioItem item)
    {
        // A null item skips all formatting and the result is the listening_to string around an
        // empty text.
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With no artist, album or year the title stands alone with no brackets.
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Title (artist, album, year)
                    text = title + " (";

                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            text += album;

                            if (hasYear)
                            {
                                text += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                text += year;
                            }
                        }
                    }

                    text += ")";
                }
                else text = title;

                if (item.showsUri())
                {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else
            {
                // Without a title the uri alone is used, and an empty uri leaves the text empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
                else text = "";
            }
        }

        // Every path ends here, so even an empty text is wrapped by the listening_to format.
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request in pendingGroup and pendingPosition, then takes one of three paths: a
     * rationale dialog when the platform asks for one, a direct request when permission is missing
     * without rationale, or an immediate setAsSound when storage writes are already allowed. The
     * first two finish in onRequestPermissionsResult, which reads the pending pair.
     */
    private void requestStoragePermissionForSet(int group, int position)
    {
        // Stored before any dialog or request, because the permission result only returns the
        // request code and the position must survive until then.
        pendingGroup = group;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                // Every path except the positive button clears the pending
                                // pair, so a stale request cannot be replayed later.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGroup = -1;
                                    pendingPosition = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending group, so
                                    // onRequestPermissionsResult can tell which sound type was
                                    // wanted.
                                    ActivityCompat.requestPermissions(Audio293562.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingGroup);
                                    break;
                                default:
                                    pendingGroup = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingGroup = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            }
            else
            {
                // Without rationale the group is again the request code, for example
                // RINGTONE_GROUP 1 arrives back as requestCode 1.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
            }
        }
        else
        {
            // Permission is already granted, so the sound is set now; groups other than the three
            // sound groups do nothing.
            switch (group)
            {
                case RINGTONE_GROUP:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_GROUP:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_GROUP:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request has completed synchronously, so nothing stays pending.
            pendingGroup = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio293562_PlaylistManager to load the saved playlist file, passing maxAgeMilli as the
     * MAX_AGE_MILLISECS extra; onCreate passes 0 while track details are showing or loading. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilli)
    {
        Intent msgIntent = new Intent("com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.action.LOAD", null, this, Audio293562_PlaylistManager.class);
        msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", "Audio293562_playlist.json");
        msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);
        startService(msgIntent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog renders. A real status result adds its
     * metadata to the title and builds a five-line listener summary; a null or empty result gives
     * just the item title and a blank summary.
     */
    private void setTrackInfo(AudioItem item, AudioResult result)
    {
        // The empty result is compared by reference with AudioResult.empty(), the same value
        // onPrepareDialog passes for a known-bad status url.
        if (result != null && result != AudioResult.empty())
        {
            String nl = System.getProperty("line.separator");

            if (result.getMetadata().length() > 0)
            {
                // With a song title, the title becomes item title, a blank line, then the song
                // title. For example "News", two separators, "Morning Show".
                trackInfoTitle = item.title + nl + nl + result.getMetadata();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines joined by the platform line separator: online or offline, current and
            // unique listeners, peak listeners, maximum listeners and bitrate, each formatted by
            // its string resource.
            trackInfoShoutcast =
                (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // These three are always blanked, so onPrepareDialog hides the artist, album and year
        // sections for tracks whose details come through here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // A null description also hides its section in the dialog.
        trackInfoDescription = item.description;
    }

    /**
     * Delivery point for finished details. The task and pending item are cleared at once so a
     * later save or cancel no longer refers to the finished load, while all dialog work is posted
     * to the main-thread handler.
     */
    void postTrackInfo(final AudioItem item, final AudioResult result)
    {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post
            (
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // The loading dialog is removed, not just dismissed, so its onCreateDialog
                        // runs again next time and its cancel listener is rebuilt.
                        removeDialog(TRACK_INFO_LOADING_DIALOG_ID); // Remove "Getting Track Info" dialog
                        setTrackInfo(item, result);
                        // New details always open scrolled to the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        // Showing the dialog runs onPrepareDialog, which copies the freshly set
                        // fields into the views.
                        showDialog(TRACK_INFO_DIALOG_ID);

                        isNewStatusUrl(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Recolours the shuffle button: SHUFFLE takes the accent colour and keeps the current icon,
     * while SEQUENTIAL and any other mode reset the icon and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton control = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (control != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, refreshes the
     * indicator, stores the mode and optionally shows a toast. Switching to SHUFFLE reshuffles the
     * activity's playlist immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service may hold a different playlist object from the activity, so its mode is set
        // separately.
        Playlist _playlist = null;

        if (audioService != null)
        {
            _playlist = audioService.getPlaylist();
        }

        if (_playlist != null)
        {
            _playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled only when hasSameTracks does not report it to be
                // the activity's own. The activity's list was already shuffled just above.
                if (playlist == null || !_playlist.hasSameTracks(playlist))
                {
                    _playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so a getShuffleMode call straight after, as in onClick or
        // onPrepareOptionsMenu, already reads the new mode.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the toolbar button produces a toast.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Recolours and switches the repeat icon: ONE_TRACK uses the repeat-one icon, ALL_TRACKS and
     * OFF use the plain repeat icon, and only OFF takes the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView control = (ImageView)findViewById(R.id.indicator_repeat);

        if (control != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    control.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, refreshes the icon and stores
     * the name under REPEAT_MODE with a synchronous commit, so the next getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart through its which argument,
     * while the separate cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
        b.setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service holds this
     * activity's playlist; for example a service playing another list leaves the play button
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playingTrack = isPlaying && isPlaylistPlaying();

        // The buttons are found lazily because this can run before onCreate has cached them.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playingTrack)
            {
                playButton.setVisibility(View.GONE);
            }
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playingTrack)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else pauseButton.setVisibility(View.GONE);
        }
    }

    // True when the url is a file that the cache service has on disk
    private boolean isCached(String url)
    {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getString(url)).exists();
    }

    /**
     * True only for a non-null string different from lastBadStatusUrl. A null url therefore never
     * counts as new.
     */
    private boolean isNewStatusUrl(String url)
    {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Opens the system screen where the user can allow this package to modify system settings,
     * which setting a sound needs. The request is stored first, and onActivityResult, matched on
     * request code 50, continues to the storage permission when the user allowed it.
     */
    private void requestWriteSettingsPermission(int group, int position)
    {
        pendingGroup = group;
        pendingPosition = position;

        showPermissionRationale
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGroup = -1;
                            pendingPosition = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri limits the settings screen to this application.
                            intent.setData(Uri.parse("package:com.dorvivia.IslamicDuaMp3"));
                            // Request code 50 is the one onActivityResult checks before resuming
                            // the pending request.
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default:
                            pendingGroup = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingGroup = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist target)
    {
        // Nothing happens without both a service and a target playlist.
        if (audioService != null && target != null)
        {
            Playlist current = audioService.getPlaylist();

            if (current != null)
            {
                // Consistency check on the Playlist class, run before the lists are compared.
                Playlist.checkConsistency();

                // When the service already holds the activity's own object, no index fix-up is
                // needed and only the playback state is copied.
                if (current != playlist)
                {
                    // A service playing a different set of tracks keeps its list; the method
                    // returns without handing the target over.
                    if (!current.isSameAs(target))
                    {
                        return;
                    }

                    // The service list's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched in target, first as an item and
                    // then by uri; for example, if the current item's uri sits at position 4 in
                    // target, index becomes 4.
                    int index = current.currentIndex();

                    if (index == -1 || !AudioItem.isSame(current.itemAt(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = target.indexOf(item);

                            if (index == -1)
                            {
                                index = target.indexOf(item.uri);
                            }
                        }
                        else index = -1;
                    }

                    // An index of -1 or out of range leaves target's own selection unchanged.
                    if (target.isValidIndex(index))
                    {
                        target.setCurrentIndex(index);
                    }
                }

                // Copying the state lets rows in the new list show the paused or playing marker at
                // once.
                target.playbackState = audioService.getState();
            }

            // Reached when the service list matched, was the same object, or was null;
            // startPosition 0 plays the next track from its beginning.
            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the accent and inactive colours and tints the control bar. -1 means no accent was
     * supplied, so the accent comes from the foreground colour of the toolbar_theme attribute, if
     * the theme defines one.
     */
    private void applyToolbarTheme(int toolbarAccentColor)
    {
        if (toolbarAccentColor == -1)
        {
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else this.accentColor = toolbarAccentColor;

        // The inactive colour starts equal to the accent, so with no toolbar theme the off-state
        // indicators look like the active ones.
        this.inactiveColor = this.accentColor;

        // And then see if the theme defines colors of its own
        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }

        // Playback buttons and time labels take the accent; the shuffle and repeat indicators
        // start with the inactive colour until their update methods recolour them.
        ImageView control = (ImageView)findViewById(R.id.play);
        if (control != null) control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        control = (ImageView)findViewById(R.id.pause);
        if (control != null) control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);

        ImageView glyph = (ImageView)findViewById(R.id.prev);
        if (glyph != null) glyph.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        glyph = (ImageView)findViewById(R.id.next);
        if (glyph != null) glyph.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        glyph = (ImageView)findViewById(R.id.indicator_shuffle);
        if (glyph != null) glyph.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        glyph = (ImageView)findViewById(R.id.indicator_repeat);
        if (glyph != null) glyph.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /**
     * Checks the preconditions for turning a playlist entry into a system sound, then hands the
     * item, the playlist folder and the RingtoneManager type to SetRingtoneService. Each failed
     * check shows a long toast naming the problem instead.
     */
    private void setAsSound(int position, int type)
    {
        final String state = Environment.getExternalStorageState();

        // The file must be written to external storage, so an unmounted or read-only card stops
        // here.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                {
                    item = playlist.itemAt(position);
                }

                if (item != null)
                {
                    // Live streams have no file to copy, so they cannot be set as any sound type.
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent msgIntent = new Intent(this, SetRingtoneService.class);
                        msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_ITEM", item);
                        msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(msgIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the total-time view on first use; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Selects the track, hands the activity's playlist to the service and asks it to play that
     * index. When the adapter has no item there or the service is not bound, it only selects the
     * track.
     */
    private void playTrack(int position)
    {
        // The index is set even when playback cannot start, so the list still shows the chosen
        // row.
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = adapter == null ? null : adapter.getItem(position);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoplay(false);
            // The play action and TRACK_INDEX go out as a start intent, which keeps the service
            // running beyond this activity's binding.
            Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.TRACK_INDEX", position);
            startService(msgIntent);

            // Clearing titleView makes the next syncSeekBar look it up again and copy the
            // service's title into it.
            titleView = null;

            // When not yet bound, the same intent is used to bind; onServiceConnected then runs
            // syncSeekBar, so it is called directly only on the already-bound path.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * statusText is updated first, so the text survives in the saved state even while the title
     * view does not exist.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays in Audio293562_PlaylistManager. An
     * empty expander with the stored shuffle and repeat modes is handed over through the static
     * setCurrentPlaylist, the array ids travel as extras, and SAVE_AFTER_EXPANDING asks the
     * manager to write the result to the playlist file.
     */
    private void expandPlaylist()
    {
        Intent msgIntent = new Intent("com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio293562_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio293562/playlist_775517_495624_293562";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The receiver class name travels with the playlist, tied to this activity.
        expander.receiverClassName = getClass().getName();

        Audio293562_PlaylistManager.setCurrentPlaylist(expander.build());
        msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio293562_track_files);
        msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio293562_track_titles);
        msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio293562_track_descriptions);
        msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio293562_track_types);
        msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", "Audio293562_playlist.json");
        msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(msgIntent);
        // The spinner stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter the first time and swapping its
     * data afterwards, then scrolls to the row saved by saveListPosition and plays track 0 if a
     * refresh asked for it.
     */
    private void restoreListState()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio293562));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Position 0 is used when no position has been saved yet.
            SharedPreferences sharedPrefs = this.getPreferences(MODE_PRIVATE);

            if (sharedPrefs != null)
            {
                int topItem = sharedPrefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(topItem);
                }
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean identical = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||: track 0 plays whenever the service is preparing, but when
                // paused only if the loaded list differs from the service's.
                if (audioService.isPreparing() || audioService.isPaused() && !identical)
                {
                    // Playing restarts the service from the first row of the newly loaded list.
                    playTrack(0);
                }

                // The flag is cleared whether or not playback started, so one refresh triggers at
                // most one check.
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode from PREFS_NAME, defaulting to OFF when nothing is stored. valueOf
     * throws if the stored text is not a RepeatMode constant name; the playlist and service
     * fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            String _repeatMode = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(_repeatMode);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default when
     * nothing is stored; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            String _shuffleMode = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(_shuffleMode);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible,
     * plus the playlist's playback state and current index. Nothing is written before onCreate
     * creates the layout manager.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) firstPosition = 0;

            SharedPreferences sharedPrefs = this.getPreferences(MODE_PRIVATE);

            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstPosition);

                    if (playlist != null)
                    {
                        // The state is stored by enum name, for example "Paused".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds a playlist with the same tracks as the activity's, whether
        // it is playing, paused or stopped; null service or playlist gives false.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android M, writing system settings needs no runtime grant, so the method reports
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else return true;
    }

    private void stopBlinking()
    {
        // Without the label there is nothing to restore, so the blinker is also left alone.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A null TelephonyManager counts as phone-capable, so only a device reporting
        // PHONE_TYPE_NONE is blocked from setting ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists the request
     * is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    /**
     * Also drops a deferred request, so a menu created later does not start a stale animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Resets both the bar and the label; a missing bar still gets its label reset.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Brings the seek bar, time labels, title and play and pause buttons into line with the
     * service. The bar is looked up fresh each call and enabled only while the service holds this
     * activity's playlist; a prepared track sets the range, the position and the one-second update
     * loop.
     */
    private void syncSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The bar's maximum equals the track duration, so progress values are
                    // positions that can go straight to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is copied only when the view reference was cleared, as after
                    // playTrack or onStop.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getTitle());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                    {
                        // Each call while playing posts another progressUpdater run.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // An unprepared track has no duration, so the bar sits at 0.
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every sync. User drags seek only while this
                // playlist is in the service, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener
                (
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar)
                        {
                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Another playlist is in the service, so seeking is blocked here.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
     * intent, since the intent carries only the file name; the PLAYLIST_SAVED reply causes no
     * action in PlaylistManagerReceiver.
     */
    private void savePlaylist()
    {
        Intent msgIntent = new Intent("com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.action.SAVE", null, this, Audio293562_PlaylistManager.class);
        msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", "Audio293562_playlist.json");
        Audio293562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Both icons follow the stored preferences rather than the playlist fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds the actions available for the row at index. Each entry uses index as its item id, which
     * onContextItemSelected reads back with getItemId. An invalid index adds nothing, and the
     * ringtone entry appears only on phone-capable devices.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem _item = playlist.itemAt(index);

            if (_item != null)
            {
                // Track details are offered only when the item exists; otherwise the header falls
                // back to a generic title.
                menu.setHeaderTitle(_item.title);
                menu.add(TRACK_INFORMATION_GROUP, index, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && isPhoneCapable())
            {
                menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio293562_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the activities that count as parents of this screen, read from a string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The shared checker decides with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the system settings screen opened with request code 50. resultCode
     * is not consulted; canWriteSettings checks the real grant instead. When allowed, the pending
     * request continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingGroup != -1 && pendingPosition != -1)
                {
                    requestStoragePermissionForSet(pendingGroup, pendingPosition);
                }
            }
            else
            {
                pendingGroup = -1;
                pendingPosition = -1;
            }
        }

        // Every request code also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons. Play, pause and stop go to the service as start intents.
     * Previous and next command the service only while it holds this playlist, and otherwise just
     * move the local selection and redraw. The shuffle button toggles between two modes, and the
     * repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The activity's list replaces whatever the service held, so Play always plays
                    // this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the highlighted track, or at index 0 when there is no
                    // playlist.
                    msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.PLAYER_TYPE", 0);
                    startService(msgIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Without the service the selection moves locally, and the whole list redraws
                    // so the highlight follows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so one press turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                switch (getRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the playlist index set by onCreateTrackContextMenu. Each recognised
     * group reports handled even when its allowed flag or a null check stopped the action, so only
     * unknown groups reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        int index = item.getItemId();

        if (index != AdapterView.INVALID_POSITION)
        {
            switch (item.getGroupId())
            {
                case RINGTONE_GROUP: // Set as ringtone
                {
                    if (ringtoneAllowed)
                    {
                        // On M and later the system-settings grant is checked first;
                        // requestWriteSettingsPermission routes back through onActivityResult to
                        // the storage check.
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForSet(RINGTONE_GROUP, index);
                        }
                        else requestWriteSettingsPermission(RINGTONE_GROUP, index);
                    }

                    result = true;
                    break;
                }

                case NOTIFICATION_GROUP: // Set as notification sound
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForSet(NOTIFICATION_GROUP, index);
                        }
                        else requestWriteSettingsPermission(NOTIFICATION_GROUP, index);
                    }

                    result = true;
                    break;
                }

                case ALARM_GROUP: // Set as alarm sound
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForSet(ALARM_GROUP, index);
                        }
                        else requestWriteSettingsPermission(ALARM_GROUP, index);
                    }

                    result = true;
                    break;
                }

                case SHARE_GROUP: // Share
                {
                    if (shareAllowed)
                    {
                        String text = "";
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.itemAt(index);

                            if (shareItem != null)
                            {
                                // getNowPlayingText always wraps its text in the listening_to
                                // format, so the app-title fallback applies only if that format
                                // yields an empty string.
                                text = getNowPlayingText(shareItem);

                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppResources.getAppTitle(this, appThemeResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    result = true;
                    break;
                }

                case TRACK_INFORMATION_GROUP: // Track information
                {
                    if (playlist != null)
                    {
                        AudioItem _item = playlist.itemAt(index);

                        if (_item != null)
                        {
                            _item.type.isLive();

                            // Only the pending item is recorded here; onPrepareDialog for the
                            // loading dialog starts the actual fetch.
                            pendingTrackItem = _item;

                            showDialog(TRACK_INFO_LOADING_DIALOG_ID);
                        }
                    }

                    result = true;
                    break;
                }

                case DOWNLOAD_AND_PLAY_TRACK_GROUP: // Download track and play when ready
                {
                    if (playlist != null)
                    {
                        AudioItem _item = playlist.itemAt(index);

                        // Only cacheable, non-live items can be downloaded.
                        if (_item != null && _item.isCacheable() && !_item.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent starts the service with AUTOPLAY
                                // true, the same choice this menu entry makes.
                                cacheService.downloadAudio(_item.uri, false, true);
                            }
                            else
                            {
                                Intent msgIntent = new Intent("com.dorvivia.IslamicDuaMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", _item.uri);
                                msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY", true);
                                startService(msgIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    result = true;
                    break;
                }

                case DOWNLOAD_TRACK_GROUP: // Download track
                {
                    if (playlist != null)
                    {
                        AudioItem _item = playlist.itemAt(index);

                        if (_item != null && _item.isCacheable() && !_item.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                // Same as the entry above, but the fallback intent has AUTOPLAY
                                // false.
                                cacheService.downloadAudio(_item.uri, false, false);
                            }
                            else
                            {
                                Intent msgIntent = new Intent("com.dorvivia.IslamicDuaMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", _item.uri);
                                msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY", false);
                                startService(msgIntent);
                            }
                        }
                    }

                    result = true;
                    break;
                }

                case CANCEL_DOWNLOAD_TRACK_GROUP: // Cancel download
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem _item = playlist.itemAt(index);

                        if (_item != null)
                        {
                            // Cancelling needs the bound cache service, so nothing happens while
                            // it is unbound.
                            cacheService.cancelDownload(_item.uri);
                        }
                    }

                    result = true;
                    break;
                }

                case PLAY_TRACK_GROUP: // Play track
                case RESUME_TRACK_GROUP:
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;
                }

                case PAUSE_TRACK_GROUP: // Pause track
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(msgIntent);
                    }

                    result = true;
                    break;
                }

                case STOP_TRACK_GROUP: // Stop track
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(msgIntent);
                    }

                    result = true;
                    break;
                }

                case CLEAR_TRACK_GROUP: // Clear track
                {
                    // Clear writes 0 under the track's uri in the cache. If the track is the
                    // service's current one, playback also seeks to 0. Rows redraw only when
                    // something changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.putInt(playlist.uriAt(index), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.putInt(playlist.uriAt(index), 0);
                            changed = true;
                        }
                        else changed = false;

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    result = true;
                    break;
                }

                case TRACK_DELETE_GROUP: // Delete track from device
                {
                    if (playlist != null)
                    {
                        AudioItem _item = playlist.itemAt(index);

                        if (_item != null)
                        {
                            if (cacheService != null)
                            {
                                // Deletion goes to the bound service when present; otherwise a
                                // DELETE intent with the uri starts AudioCacheService.
                                cacheService.deleteItem(_item.uri);
                            }
                            else
                            {
                                Intent msgIntent = new Intent("com.dorvivia.IslamicDuaMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", _item.uri);
                                startService(msgIntent);
                            }
                        }
                    }

                    result = true;
                    break;
                }
            }
        }

        // super runs only when no group above handled the item.
        result = result || super.onContextItemSelected(item);

        return result;
    }

    /**
     * Sets up the control bar from its stub, wires all buttons to onClick and creates the list,
     * then restores saved fields. Next it builds the playlist directly, asks the manager to load
     * it, or waits for a load already under way. Volume keys, the ad banner and the theme colours
     * are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio293562_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout instead of overwriting it, so later
            // findViewById lookups by the layout's own ids still match.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();

            if (inflated == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Fixed size tells RecyclerView that row changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appThemeResId == -1)
        {
            appThemeResId = AppResources.getAppTheme(this);
        }

        boolean gettingInfo = false;

        // Restores the fields written by onSaveInstanceState under the same keys; a saved pending
        // item means a details fetch was interrupted.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any refresh request from a previous instance is dropped.
        refreshPending = false;

        // While the manager is busy, this instance waits for its broadcast instead of starting a
        // second load.
        if (!Audio293562_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio293562_track_types, R.array.Audio293562_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAge = 86400000; // One day
                // While details are showing or loading, the load uses a maximum age of 0 instead
                // of one day.
                if (showingTrackInfo || gettingInfo)
                {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio293562/playlist_775517_495624_293562";

                expander = expander.withTracks
                (
                    this,
                    R.array.Audio293562_track_files,
                    R.array.Audio293562_track_titles,
                    R.array.Audio293562_track_descriptions,
                    R.array.Audio293562_track_types
                );

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.receiverClassName = getClass().getName();

                playlist = expander.build();

                restoreListState();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags; after recreation the restored values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio293562_track_types, R.array.Audio293562_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the spinner until PLAYLIST_EXPANDED arrives.
            if (Audio293562_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme use theme colours until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarTheme(-1);
    }

    /**
     * Creates each managed dialog once per id; onPrepareDialog fills the contents every time it is
     * shown. The details dialog clears showingTrackInfo on OK or cancel, and the loading dialog's
     * cancel stops the fetch. Unknown ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener
                    (
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    ).create();
                break;
            }

            case TRACK_INFO_LOADING_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener
                (
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dlgInterface)
                        {
                            // Cancelling with no task running leaves the dialog object in place,
                            // so only a live fetch causes it to be rebuilt.
                            if (currentTask != null)
                            {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingTrackItem = null;
                                removeDialog(TRACK_INFO_LOADING_DIALOG_ID); // Remove "Getting Track Info" dialog
                            }
                        }
                    }
                );
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu and pins share to the action bar when allowed. The refresh item is
     * kept only when needRefreshAction is set, and a refresh animation requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // Keeping the item reference lets startRefreshAnimation and stopRefreshAnimation reach it
        // later.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument variant with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running details fetch is cancelled; the service reference is dropped so nothing later
     * calls into it from this instance.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands the playlist. Share
     * builds text from the service's title when a track is prepared, otherwise from the playlist's
     * current item. The repeat items require a playlist; the two shuffle items leave result false,
     * so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.refresh:
            {
                // Saving first lets restoreListState scroll back to the same row once the expanded
                // list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            }

            case R.id.share:
            {
                String text = "";

                if (audioService != null && audioService.isPrepared())
                {
                    text = audioService.getTitle();

                    if (text != null && text.length() > 0)
                    {
                        // The no_track placeholder is not shared as a title.
                        if (!text.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, text);
                        }
                        else text = "";
                    }
                    else text = "";

                    AudioItem currentItem = audioService.getCurrentItem();

                    // Items that show their uri add it after any title text.
                    if (currentItem != null && currentItem.showsUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    text = getNowPlayingText(playlist.currentItem());
                }

                // With no usable text the share falls back to the application title.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppResources.getAppTitle(this, appThemeResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }

                result = true;
                break;
            }
        }

        if (result || super.onOptionsItemSelected(item)) return true;
        else return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The row position is stored on every pause, so onPause is a point where it always reaches
        // preferences.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown, including after recreation. For the details
     * dialog each section's heading, divider and text show only when its field is non-empty, and
     * the saved scroll offset is reapplied. For the loading dialog the fetch for pendingTrackItem
     * starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID)
        {
            // The fields are copied only while the dialog is meant to be showing and its view
            // exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title string rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post
                            (
                                new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == TRACK_INFO_LOADING_DIALOG_ID)
        {
            // Track info loading starts here, not in the menu handler, so it reruns whenever the
            // managed loading dialog is shown. A null pending item closes the loading dialog
            // with a toast.
            final AudioItem _item = pendingTrackItem;

            // Live streams use the stream status loader; other items use tag readers for local
            // assets or remote files.
            if (_item != null)
            {
                if (_item.type.isLive())
                {
                    // Metadata for a live stream is fetched only when its URL differs from
                    // lastBadStatusUrl. Otherwise the dialog opens at once with an empty result,
                    // so only the title and the description are filled in.
                    if (isNewStatusUrl(_item.uri))
                    {
                        // Reassigned so the pending item is still in place for onSaveInstanceState
                        // while the task runs.
                        pendingTrackItem = _item;

                        // The status listener is expected to deliver through postTrackInfo, which
                        // clears the task and pending item.
                        MetadataLoadTask loadTask = new MetadataLoadTask(new Audio293562_StreamStatusListener(this, _item));
                        currentTask = loadTask;
                        loadTask.execute(_item.uri);
                    }
                    else
                    {
                        // Posting an empty result still opens the details dialog with title and
                        // description.
                        postTrackInfo(_item, AudioResult.empty());
                    }
                }
                else
                {
                    pendingTrackItem = _item;

                    // One tags listener serves both the asset loader and the remote loader.
                    TrackInfoListener listener = new Audio293562_TrackTagsListener(this, _item);

                    if (_item.isLocalAsset())
                    {
                        MetadataLoader loadTask = new MetadataLoader(listener);
                        currentTask = loadTask;

                        try
                        {
                            String url = _item.uri;

                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path; for example,
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                url = folder + "/" + url;
                            }

                            loadTask.execute(getAssets().openFd(url));
                        }
                        catch (IOException e)
                        {
                            // An unopenable asset clears the fetch state and posts a runnable that
                            // shows basic details for the item.
                            e.printStackTrace();

                            currentTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio293562_ShowBasicTrackInfo(this, _item));
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        currentTask = remoteTask;
                        remoteTask.execute(_item.uri);
                    }
                }
            }
            else if (handler != null)
            {
                // Reached when the loading dialog opens with no pending item, for example after
                // its fetch already finished; the posted runnable reports the error.
                handler.post(new Audio293562_ShowTrackInfoError(this));
            }
        }
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();

            if (sub != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                item = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                int id;

                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = sub.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group stored by requestStoragePermissionForSet. Only a first
     * grant result of PERMISSION_GRANTED sets the sound at the pending position; denial or an
     * empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including those passed to the base class, so a pending
        // request never outlives one result.
        pendingGroup = -1;
        pendingPosition = -1;
    }

    /**
     * On returning from the stopped state, an expandable playlist refreshes the ad and re-syncs
     * with the manager: an EXPANDED status expands again and a SAVED status reloads with a one-day
     * maximum age. Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdBannerHelper.refresh();

            PlaylistStatus playlistStatus = Audio293562_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                // Expand
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000); // One day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state onCreate restores, under the same keys, including the details dialog fields
     * and the refresh flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so on restore its presence alone tells onCreate a
        // fetch was interrupted.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read from the dialog's scroll view, since trackInfoScrollY is
        // updated only here and in postTrackInfo.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once, registers the broadcast receivers for service state,
     * ringtone results and playlist manager replies, then syncs the seek bar. Each receiver is
     * created only when its field is null, so consecutive starts never register twice; onStop
     * nulls the fields again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type preference is re-read each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // The START action and player type 0 are sent with the bind request; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent service = new Intent("com.dorvivia.IslamicDuaMp3.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.dorvivia.IslamicDuaMp3.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvivia.IslamicDuaMp3.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvivia.IslamicDuaMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }

        // Runs even before the bind completes; the bar stays disabled until onServiceConnected
        // syncs again.
        syncSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service, unregisters all three receivers and drops cached views,
     * undoing onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio293562_PlaylistManager.isSavingOrExpanding(this))
        {
            // Saving here lets onRestart find a SAVED status and reload from the file.
            savePlaylist();
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // A bind still pending is released too, so the next onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks them up again and syncSeekBar refreshes the title.
        titleView = null;
        seekBar = null;

        // Also drops any deferred animation request.
        stopRefreshAnimation();
    }

    /**
     * Called with the toolbar colours; -1 for toolbarColor leaves the control bar background
     * unchanged, while the accent always passes to applyToolbarTheme, where -1 means use the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarAccentColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            // Set toolbar color
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            // The control bar shares the toolbar colour.
            if (layout != null) layout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarTheme(toolbarAccentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout for the base class's content setup; onCreate expects it to contain
        // the control stub and the recycler.
        setContentView(R.layout.audio_main);
    }


    // Service receivers

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dorvivia.IslamicDuaMp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // PlaylistManager performed operations
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies results from Audio293562_PlaylistManager. A loaded or expanded playlist replaces
         * the activity's copy, takes the stored shuffle and repeat modes, and is synced to the
         * service and the list. Not loaded falls back to expanding from resources, and an
         * ERROR_EXPANDING status stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Computed before the playlist is replaced, so it compares the service with the
                // old list; a service with no list also counts as matching.
                boolean serviceMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Stored modes override whatever the loaded file carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist _playlist = Audio293562_PlaylistManager.getCurrentPlaylist();

                if (_playlist != null)
                {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    restoreListState();
                    updateModeIndicators();
                    // The loaded list is written back straight away.
                    savePlaylist();
                    // When the service was playing the old version of this list, it now gets the
                    // new object.
                    if (serviceMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    syncSeekBar();
                    // A service left paused on this playlist resumes the blinking time.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand
                expandPlaylist();
            }
            else if ("com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Same replacement as the loaded case, but without saving, since the expand intent
                // already asked the manager to save.
                boolean serviceMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist _playlist = Audio293562_PlaylistManager.getCurrentPlaylist();

                if (_playlist != null)
                {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    restoreListState();
                    updateModeIndicators();
                    if (serviceMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops even when no expanded playlist was available.
                stopRefreshAnimation();
            }
            else if (!"com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf needs the STATUS extra to be exactly a PlaylistStatus name.
                String code = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.STATUS");
                if (code != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(code);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles playback service broadcasts only while the service holds this activity's playlist;
     * broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlaylistPlaying())
            {
                if ("com.dorvivia.IslamicDuaMp3.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.STATE");
                    intent.getIntExtra("com.dorvivia.IslamicDuaMp3.extra.PLAYER_TYPE", 0);

                    // Each state sets the title, buttons, blinking and seek bar to match:
                    // Preparing shows the new title and zero time, Stopped clears the title,
                    // Playing resyncs the bar, Paused starts blinking.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getTitle());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // The title is blanked unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;

                        case Playing:
                        {
                            syncSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows redraw on every state change so the playing marker follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dorvivia.IslamicDuaMp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0 when missing.
                        int seekPosition = intent.getIntExtra("com.dorvivia.IslamicDuaMp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.dorvivia.IslamicDuaMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. While stopped, other text is replaced by an
                    // empty title unless the title already reads no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.dorvivia.IslamicDuaMp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dorvivia.IslamicDuaMp3.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the track title.
                    String text = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.ERROR_MESSAGE");
                    if (text != null) setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings cache entries in line with the files on disk
     * and with the service's playback. needRefresh reports whether any entry changed, and
     * onPostExecute then redraws the list. The activity field must be assigned before execute,
     * since doInBackground reads it without a null check.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio293562 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean needRefresh = false;

            // With no playlist or cache service the task changes nothing and returns false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean autoDelete = CachePrefs.isAutoDeleteEnabled();
                boolean autoDownload = CachePrefs.isQueueEnabled();

                if (activity.audioService != null)
                {
                    boolean matching = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item is used so no row
                    // counts as current.
                    AudioItem current = matching ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();

                    for (int index = 0; index < max && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.itemAt(index);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean sameItem = item.isSameTrack(current);

                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.get(url);

                                // Cached flag no longer backed by a file on disk
                                if (cacheItem.expired && !(autoDelete && activity.isCached(url)))
                                {
                                    activity.cacheService.putBoolean(url, false);
                                    needRefresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With queueing enabled, queued cacheable, non-live items start
                                // downloading.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matching || !sameItem))
                                {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current track is reset to STOPPED.
                                    activity.cacheService.putWithType(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current track's state is then rewritten from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves the entry as set above.
                            if (matching && sameItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.putWithType(url, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.putWithType(url, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.putWithType(url, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the expired-file check runs.
                    int max = activity.playlist.size();

                    for (int index = 0; index < max && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.itemAt(index);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.cacheService.contains(url) && activity.cacheService.get(url).expired && !(autoDelete && activity.isCached(url)))
                            {
                                activity.cacheService.putBoolean(url, false);
                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            return needRefresh;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean needRefresh)
        {
            // Runs on the main thread and redraws only when the task was not cancelled and some
            // entry changed.
            if (!isCancelled() && needRefresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
