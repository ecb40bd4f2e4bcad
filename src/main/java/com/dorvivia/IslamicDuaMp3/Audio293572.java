/*
 * Shows one playlist of audio tracks in a list with a bottom control bar, and drives playback by
 * sending intents to a bound AudioService while its broadcasts keep the seek bar, time labels,
 * buttons and title in step. The playlist is either built directly from resource arrays or, when
 * expandable, loaded, expanded and saved by a playlist manager service that reports back through
 * broadcasts; each arriving list is synced into the audio service so its current track is kept.
 * Shuffle and repeat modes live in a shared preferences file and are read back whenever icons or
 * menus are refreshed. Long-pressing a track opens a menu that can set it as ringtone,
 * notification or alarm sound after a write-settings step and a storage-permission step, share it,
 * fetch its track info on a background task, or manage its cached download. The service binding
 * and the receivers are set up in onStart and released in onStop.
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
 * The adapter calls back into this activity through the two PlaylistAdapter listener interfaces,
 * so row taps and row long-presses arrive at onTrackClicked and onCreateTrackContextMenu;
 * View.OnClickListener covers the control-bar buttons.
 */
public class Audio293572 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The activity's own list. It can be a different object from the service's playlist, is
     * replaced whenever the playlist manager broadcasts a loaded or expanded list, and is swapped
     * for the service's own object in onServiceConnected when both hold the same tracks.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded through the playlist manager; onRestart and
     * onStop only reload or save the playlist file when this is set, and it survives recreation
     * through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter and onServiceConnected restart playback at track 0 and then clear
     * it; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set while a configuration-change retain is under way and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is absent. It is saved in
     * the bundle, and the stop handling compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, so showRefreshAction has to defer
     * through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * replays the request, and hideRefreshAction cancels it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    private static boolean sFirstRun = true;
    /**
     * A single checker shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 until onCreate resolves the app theme; the share fallbacks pass it to
     * AppResources.getAppTitle.
     */
    int themeId = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; playTrackAt binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set once the binder connects. onServiceDisconnected leaves the reference in place and only
     * onDestroy clears it, so most callers test it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheStore cacheLoader;

    /**
     * Canceled and dropped in onStop so a sweep does not outlive the visible activity.
     */
    private CacheSweepTask cacheSweepTask;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Request code and track index of a ringtone request waiting on a permission dialog, the
     * system permission prompt or the write-settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Both colours are replaced by applyToolbarColors, called at the end of onCreate and again
     * when the toolbar swatch is ready.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Guards onStart against binding a second time while an earlier bind has not yet connected;
     * onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindInProgress = false;
    private boolean cacheBound = false;

    // Which long-press context menu items should be shown?
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    View trackInfoView;
    /**
     * The trackInfo fields below hold what the track-info dialog shows, so the dialog can be
     * rebuilt with the same content after the activity is recreated from the bundle.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Visibility phase of the current-time label; the blink runnable flips it on every run.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so work posted to it by showTrackInfo and the metadata branches
     * of onPrepareDialog runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track whose info is being fetched. It is saved in the bundle so a recreated activity
     * restarts the fetch when dialog 3 is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, canceled when the progress dialog is canceled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Saved and restored under the key LastBad7Html and compared by isNewStatusUrl.
     */
    volatile String lastBadStatusUrl;

    /**
     * Concatenates the lowered word with the suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Updates the cached title view, looking it up only when the cache is null. playTrackAt and
     * onStop null the cache to force a fresh lookup, and syncSeekBar uses a null cache as its cue
     * to set the title from the service.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        /**
         * onReceive does nothing for any intent.
         */
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's broadcasts; it is registered in onStart and unregistered in
     * onStop, so lists finished while the activity is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old activity list. A service that holds no playlist also counts as the same.
                boolean sameTracks = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        sameTracks = true;
                    }
                }

                // The saved preferences win over whatever modes the file playlist carries, so the
                // modes the user last picked stay in effect across reloads.
                Playlist.RepeatMode currentRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode currentShuffle = getSavedShuffleMode();
                // The manager hands its result through a static holder rather than through the
                // intent.
                Playlist filePlaylist = Audio293572_PlaylistManager.getCurrentPlaylist();

                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    // Hands the new list to the service with the service's current track selected
                    // in it, then updates the list, icons and the saved file in that order.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Only the loaded path saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylistFile();

                    // sameTracks can only be true when audioService was non-null above, so this
                    // call cannot hit a null service.
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    syncSeekBar();

                    // A paused service restarts the blinking time label, which shows the paused
                    // state to the user.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that the file is not saved again and the
                // refresh spinner is always collapsed, even when no playlist came back.
                boolean sameTracks = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        sameTracks = true;
                    }
                }

                Playlist.RepeatMode currentRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode currentShuffle = getSavedShuffleMode();
                Playlist filePlaylist = Audio293572_PlaylistManager.getCurrentPlaylist();

                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus) {
                    // Only a failed expansion ends the refresh spinner; other error statuses leave
                    // it as it is.
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Records the request so the permission callback or the settings-screen result can finish it.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex) {
        // Stored before any dialog opens so the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can all finish the same request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        int permission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // The positive button passes pendingRequestCode, not the parameter, so the code
                // stored at entry is what reaches onRequestPermissionsResult.
                DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                        @Override public final void onClick(DialogInterface dlgInterface, int buttonId) {
                            switch (buttonId) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio293572.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            default:
                                // Any other button result drops the pending request, as the
                                // negative button does.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    };
                // Dismissing the dialog with back or by touching outside drops the request as
                // well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(DialogInterface dlg) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showConfirmDialog(message, okCancelListener, cancelListener);
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
            switch (requestCode) {
            // Permission is already held, so the sound is set at once and the pending state is
            // cleared below.
            case 1:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage-permission request started by ensureStoragePermission. An empty
     * grantResults array or a denial does nothing, and the pending request is cleared in every
     * case, including codes handed to super.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
                // Uses the stored track index because the system callback carries only the request
                // code.
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the mode to both the activity's list and the service's list, updates the icon, saves
     * the mode name under PLAYLIST_MODE and shows the message only when it is non-empty. For
     * example, switching to SHUFFLE while the service holds a list with the same tracks as
     * playlist shuffles playlist only and leaves the service's order alone.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is looked up separately because it can be a different object from
        // playlist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            boolean shuffle = true;

            // hasSameTracks true turns the service shuffle off; with no activity playlist the
            // service list is always shuffled.
            if (playlist != null) {
                if (!servicePlaylist.hasSameTracks(playlist)) {
                    shuffle = true;
                }
                else {
                    shuffle = false;
                }
            }

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && shuffle) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        // The same private preferences file holds both modes, and getSavedShuffleMode and
        // getSavedRepeatMode read them back from it.
        SharedPreferences prefs = getSharedPreferences("com.dorvivia.IslamicDuaMp3.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getSavedShuffleMode call straight after sees
                // the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only tints the button with the active colour and keeps its current image; every
     * other mode sets the plain shuffle image and the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the activity list, refreshes the icon, stores
     * the name under REPEAT_MODE and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.dorvivia.IslamicDuaMp3.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF gets the plain repeat image tinted inactive, ONE_TRACK the repeat-one image tinted
     * active, and ALL_TRACKS the plain image tinted active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * True only when both the service and playlist exist and playlist.isSameAs the service's list;
     * control-bar and broadcast handling use it to decide whether the service is acting on this
     * activity's tracks.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());

            if (sameTracks) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Builds the share or listening text for a track. An empty title falls back to the uri alone
     * with no extras; otherwise the non-empty artist, album and year follow in parentheses, joined
     * by commas. For example, title "T", artist "A", album "B" and an empty year give "T (A, B)",
     * then the uri is appended after a space when showsUri is true. A null item gives an empty
     * result, which is still wrapped by the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title == null || title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    title = audioItem.uri;
                }
                else {
                    title = "";
                }
            }
            else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    if (hasArtist) {
                        title = title + artist;

                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (audioItem.showsUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + audioItem.uri;
                }
            }

            result = title;
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Delegates to the shared checker, passing the literal argument as it stands.
     */
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected in it where the tracks match.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing when either the service or the new list is missing. When the service holds
        // no playlist yet, the new list is handed over without any index changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // This compares against the activity's current `playlist` field, not
                // `newPlaylist`. When the service already holds that very object, its track index
                // is left as it is and only the object is swapped.
                if (servicePlaylist != playlist) {
                    // A service list with different tracks is left in place: the method returns
                    // before setPlaylist, so the service keeps playing its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keeps the service list's index only when it still points at the item the
                    // service is playing; otherwise the playing item is searched in the new list,
                    // first as an item and then by its uri. For example, if the service index is
                    // -1 and the playing item's uri is found at 2 in the new list, the new list
                    // becomes current at 2.
                    int trackIndex = servicePlaylist.currentIndex();

                    if (trackIndex == -1
                        || !AudioItem.isSame(servicePlaylist.itemAt(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service state so list rows can draw the playing or paused marker
                // before any broadcast arrives.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // Resets the start position so the handed-over list does not resume from an old
            // offset.
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * first row saved by saveListState. Nothing happens before onCreate has found the list view.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio293572);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                // The index lives in the activity-private preferences, not in the shared mode
                // preferences; 0 is used when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh restarts at track 0 only when the service is still preparing, or
            // is paused on a list with different tracks; the flag is cleared either way so the
            // restart cannot repeat.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean needRestart = false;
                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing()) {
                    needRestart = true;
                }
                else if (audioService.isPaused() && !sameTracks) {
                    needRestart = true;
                }

                if (needRestart) {
                    playTrackAt(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    @Override public final void onTrackClicked(int index) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Plays the track at trackIndex in this playlist.
     */
    private void playTrackAt(int trackIndex) {
        // The index is set before the adapter lookup so the playlist and the play intent agree on
        // the track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Needs the list view from onCreate; when no adapter is set or it has no item at that
        // index, nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // The explicit TRACK_INDEX extra selects the track, so the service is told not to
            // start on its own.
            audioService.setAutoplay(false);
            String playAction = audioService.getPlayAction();
            Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
            playIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.TRACK_INDEX", trackIndex);

            // Starting the service as well as binding keeps it running after the activity unbinds
            // in onStop.
            startService(playIntent);
            // Forces the next setTrackTitle or syncSeekBar to look the view up again and refresh
            // the title from the service.
            trackTitleView = null;

            if (!serviceBound) {
                bindInProgress = true;
                // An unbound service is bound with the same intent, and onServiceConnected then
                // syncs the seek bar; a bound one is synced now.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncSeekBar();
            }
        }
    }

    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Invalid indexes get no header and no items. Each item's group id selects the action and
        // its item id carries the track index, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.itemAt(trackIndex);
            int order = Menu.NONE;

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, order,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone radio, matching the
            // check in setRingtoneFromItem.
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, trackIndex, order,
                    R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(2, trackIndex, order,
                    R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(3, trackIndex, order,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, trackIndex, order,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id is the track index set in onCreateTrackContextMenu. -1 is passed to super
        // untouched.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            // The three sound cases need the write-settings permission first; without it the
            // settings screen is requested and onActivityResult later resumes with the storage
            // step. The item counts as handled even when the option is disabled.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                result = true;
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                result = true;
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                result = true;
                break;
            case 4:
                if (allowShare) {
                    // Shares a plain-text description of the chosen track through the system share
                    // chooser; a missing playlist or item shows an error toast instead.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(trackIndex);

                        if (audioItem != null) {
                            String description = describeItem(audioItem);

                            // Falls back to the app title when the description comes out empty.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                    AppResources.getAppTitle(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                result = true;
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog starts the metadata
            // task for pendingTrackItem when that dialog is prepared.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);

                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                result = true;
                break;
            // Groups 11 and 12 download the track into the cache, with and without autoplay. Live
            // streams and non-cacheable items are skipped; without a bound cache service the
            // request goes out as a DOWNLOAD intent instead.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);

                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                boolean autoPlay = true;
                                cacheService.downloadAudio(audioItem.uri, false, autoPlay);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.dorvivia.IslamicDuaMp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }

                result = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);

                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                boolean autoPlay = false;
                                cacheService.downloadAudio(audioItem.uri, false, autoPlay);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.dorvivia.IslamicDuaMp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }

                result = true;
                break;
            // Canceling needs the bound cache service; without it the item is still reported as
            // handled and nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                result = true;
                break;
            // Groups 14 and 15 both play the track from the start of its index.
            case 14:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Pause and stop act only when the service is on this list and the index is playable,
            // because the intents act on whatever the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                    boolean shouldPause = sameTracks && playlist.canPlayIndex(trackIndex);

                    if (shouldPause) {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        String pauseAction = audioService.getPauseAction();
                        Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                result = true;
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                    boolean shouldStop = sameTracks && playlist.canPlayIndex(trackIndex);

                    if (shouldStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        String stopAction = audioService.getStopAction();
                        Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                result = true;
                break;
            // Starting over rewinds the service when it is on this list and also stores 0 under
            // the track's uri in the cache service; for other lists only the stored value is
            // reset. The list is redrawn whenever anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                    boolean playable = playlist.canPlayIndex(trackIndex);
                    boolean startOver = sameTracks && playable;

                    if (startOver) {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            String audioUri = playlist.uriAt(trackIndex);
                            cacheService.putInt(audioUri, 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null) {
                        String audioUri = playlist.uriAt(trackIndex);
                        cacheService.putInt(audioUri, 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                result = true;
                break;
            // Deletes the cached copy directly through the bound cache service, or through a
            // DELETE intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.dorvivia.IslamicDuaMp3.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Play hands the activity's list to the service and plays its current index, or index 0 when
     * there is no list. Prev and next use the service only when it is on this list; otherwise they
     * just move the list's own cursor and redraw the rows without starting playback.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The list is handed over on every press so the service plays this activity's
                    // tracks even if it was on another list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    String playAction = audioService.getPlayAction();
                    Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                    playIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    String pauseAction = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    String previousAction = audioService.getPrevAction();
                    Intent previousIntent = new Intent(previousAction, null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    String nextAction = audioService.getNextAction();
                    Intent nextIntent = new Intent(nextAction, null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Reads the saved mode rather than the list field, so the toggle follows what was
                // last stored.
                Playlist.ShuffleMode currentShuffle = getSavedShuffleMode();

                if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeat = getSavedRepeatMode();

                // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                // to OFF, with a toast naming the new mode.
                switch (currentRepeat) {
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
     * Reads REPEAT_MODE from the shared mode preferences with OFF as the default. valueOf never
     * returns null and throws for an unknown name, so the fallback chain of list, service and OFF
     * below runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dorvivia.IslamicDuaMp3.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Stores the bound service, syncs the seek bar and blinking, then reconciles playlists: an
     * empty service is given this list without autoplay, and a service already on the same tracks
     * lends its own list object so both share one instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
            @Override public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.service.get();
                serviceBound = true;
                // Runs after audioService is assigned because syncSeekBar reads it.
                syncSeekBar();

                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    blinkController.start();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A bound service with no playlist, or an empty one, is given this activity's
                    // list without starting playback; setAutoplay(false) keeps it from
                    // auto-starting.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist)) {
                        // From here on playlist and the service's list are the same object, so
                        // mode and index changes apply to both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A pending refresh starts track 0 once the service exists and then clears the
                    // flag so it is not repeated.
                    if (pendingPlaylistRefresh) {
                        playTrackAt(0);
                        pendingPlaylistRefresh = false;
                    }
                }

                // Icons are redrawn from the saved modes, since the service may have reported its
                // own modes.
                updateShuffleIcon(getSavedShuffleMode());
                updateRepeatIcon(getSavedRepeatMode());
            }

            @Override public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                cacheService = (AudioCacheService) binder.service.get();
                cacheBound = true;
                // Asks the cache service to load the cache file for this activity's list.
                cacheService.requestCache("Audio293572_cache.dat");
            }

            @Override public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // The loader reference is dropped together with the binding flag.
                cacheLoader = null;
            }
        };

    /**
     * Mirrors the service's broadcasts into the control bar. Every broadcast is ignored unless the
     * service is playing this activity's list, so another list's state never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.dorvivia.IslamicDuaMp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.STATE");
                    intent.getIntExtra("com.dorvivia.IslamicDuaMp3.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                    case Stopped:
                        // The seek bar may have been dropped by onStop, so it is looked up again
                        // before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        // Stopping the blink and forcing the label visible is needed because a
                        // paused blink can have left it invisible.
                        if (currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no_track text, which is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);

                        if (currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // syncSeekBar reloads duration and position and restarts the one-second
                    // progress updates.
                    case Playing:
                        syncSeekBar();
                        updatePlayPauseButtons(true);

                        if (currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkController.start();
                        break;
                    default:
                        break;
                    }

                    // Rows are redrawn after every state change so the playing marker follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dorvivia.IslamicDuaMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track. A non-empty text arriving while the
                    // service is stopped blanks the title instead, unless the title currently
                    // shows no_track.
                    String playingText = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.NOW_PLAYING_TEXT");

                    if (playingText == null || playingText.length() == 0) {
                        playingText = getString(R.string.no_track);
                    }
                    else {
                        AudioService.PlaybackState playerState = audioService != null ? audioService.getState() : null;

                        if (playerState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                playingText = "";
                            }
                        }
                    }

                    setTrackTitle(playingText);
                }
                else if ("com.dorvivia.IslamicDuaMp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only once syncSeekBar has found the seek bar.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.dorvivia.IslamicDuaMp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.dorvivia.IslamicDuaMp3.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.dorvivia.IslamicDuaMp3.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the title line in place of the track name.
                    String errorMessage = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        /**
         * Neither the success nor the error action changes anything on screen.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dorvivia.IslamicDuaMp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Looks the seek bar up again on every call and enables it only when the service is playing
     * this list. For a prepared track it sets the range to the duration, shows position and total
     * time (0:00 when either is reported as -1), and starts the one-second updater while playing.
     */
    private void syncSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null cached title view means the title has not been refreshed since
                    // playTrackAt or onStop, so it is taken from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the chain that progressUpdater keeps going while the service
                        // plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; only drags by the user seek,
                // and only when the service is on this list, though the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                // audioService is non-null here because the disabled branch above catches a null
                // service.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the seek bar and time label to the service position, then schedules itself again one
     * second later while the service is playing. The chain ends when playback stops or when onStop
     * has dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();

                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and while the
     * service is on this list, so playback of another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;

        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks that external storage is mounted, that the index is valid, that the track is not a
     * live stream and, for ringtones, that the device has a phone radio. Each failure shows a
     * toast; otherwise the item, the playlist folder and the ringtone type go to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.itemAt(trackIndex) : null;

                if (audioItem != null) {
                    boolean maySetRingtone = true;

                    if (audioItem.type.isLive()) {
                        maySetRingtone = false;
                        int messageId = R.string.unable_to_set_live_stream;
                        String typeString = getSetTypeLabel(ringtoneType);
                        String message = getString(messageId, typeString);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        maySetRingtone = false;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }

                    if (maySetRingtone) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The folder goes along with the item so the service can find local asset
                        // tracks.
                        serviceIntent.putExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            int messageId = R.string.unable_to_set_no_external_storage;
            String typeString = getSetTypeLabel(ringtoneType);
            String message = getString(messageId, typeString);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value; the callers here pass only those three.
     */
    private String getSetTypeLabel(int ringtoneType) {
        String typeString = "";

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeString = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeString = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeString = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeString;
    }

    /**
     * The time views are looked up lazily and cached, so calls made before the layout exists do
     * nothing.
     */
    private void setCurrentTime(String formattedDuration) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedDuration);
        }
    }

    private void setTotalTime(String formattedDuration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(formattedDuration);
        }
    }

    /**
     * Collapses the refresh action view, which hides the spinner, and cancels any deferred request
     * so onCreateOptionsMenu does not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Expanding the action view shows the spinner. When the menu is not built yet the request is
     * recorded and replayed in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * True for any non-null value that differs from lastBadStatusUrl; null is never new.
     * onPrepareDialog fetches live-stream metadata only when this is true.
     */
    private boolean isNewStatusUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Treats the string the cache service stores for the uri as a file path and checks that the
     * file exists; a null cache service or an empty uri gives false.
     */
    private boolean isCacheFilePresent(String audioUri) {
        return cacheService != null && audioUri != null && audioUri.length() > 0
            && new File(cacheService.getString(audioUri)).exists();
    }

    /**
     * Both buttons share one click listener, which tells them apart by button id; back or touching
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the previous one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * AudioResult.empty() is compared by identity. For example, title "X" with now-playing "Y"
     * gives "X", two line separators, then "Y". Artist, album and year are always blanked, and the
     * item's description is kept.
     */
    private void setTrackInfoFields(AudioItem audioItem, AudioResult metadata) {
        if (metadata != null && metadata != AudioResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getMetadata().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getMetadata();
            }
            else {
                trackInfoTitle = audioItem.title;
            }

            // Builds five lines: online or offline depending on whether online is non-zero,
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                .append(metadata.online != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                .toString();
        }
        else {
            // Without metadata only the title and description are shown; the stream-status section
            // is emptied so onPrepareDialog hides it.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending item and task at once so a later cancel does not touch a finished task,
     * then posts the dialog change to the handler. Progress dialog 3 is removed before dialog 2 is
     * shown, and the scroll offset restarts at the top.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioResult metadata) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override public final void run() {
                        removeDialog(3);
                        setTrackInfoFields(audioItem, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewStatusUrl(audioItem.uri);
                    }
                });
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list; the maximum age travels with the
     * request, and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.action.LOAD",
            null, this, Audio293572_PlaylistManager.class);
        loadIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME",
            "Audio293572_playlist.json");
        loadIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.action.SAVE",
            null, this, Audio293572_PlaylistManager.class);
        saveIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME",
            "Audio293572_playlist.json");
        // The manager reads the list from its static holder, so it must be set before the service
        // starts.
        Audio293572_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a list built from the expander's id, saved modes and receiver class,
     * then passes the resource array ids of files, titles, descriptions and types. The manager is
     * asked to save after expanding, and the refresh spinner runs until an EXPANDED or
     * ERROR_EXPANDING broadcast collapses it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio293572_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio293572/playlist_775517_495624_293572";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.receiverClassName = getClass().getName();
        Audio293572_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio293572_track_files);
        expandIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio293572_track_titles);
        expandIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio293572_track_descriptions);
        expandIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio293572_track_types);
        expandIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME",
            "Audio293572_playlist.json");
        expandIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Inflates the control bar, wires its buttons, restores dialog and menu state from the bundle
     * and then picks the playlist source: wait for a busy manager, load the saved file for an
     * expandable list, or build the list directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio293572_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();

            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the list view; later calls use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppResources.getAppTheme(this);
        }

        // The restored track-info fields let onPrepareDialog redraw dialog 2, and a restored
        // pendingTrackItem marks that a fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        // While the manager is busy its broadcast delivers the list later. Only a fresh start
        // computes the expandable flag here; a recreated activity keeps the value from the bundle.
        if (Audio293572_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio293572_track_types,
                        R.array.Audio293572_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio293572_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio293572_track_types,
                    R.array.Audio293572_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 86400000L; // 24 hours

                // A zero maximum age is passed instead when the track-info dialog was open or its
                // info was being fetched.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }

                loadPlaylistFile(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio293572/playlist_775517_495624_293572";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
                        R.array.Audio293572_track_files,
                        R.array.Audio293572_track_titles,
                        R.array.Audio293572_track_descriptions,
                        R.array.Audio293572_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.receiverClassName = getClass().getName();
                // The list is built synchronously and shown at once; the service is synced later,
                // when onServiceConnected runs.
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerHelper.show(this, contentAd);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no colour given, so the active colour comes from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds dialog 2, the track-info dialog, and dialog 3, the indeterminate progress dialog;
     * other ids go to super. The framework caches each built dialog, so removeDialog is needed to
     * get a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dlgInterface, int buttonId) {
                        // Closing the info dialog clears the flag so onSaveInstanceState stops
                        // recording its scroll position and a recreated activity does not reopen
                        // it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dlg) {
                        // Canceling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next showDialog(3) builds a new one and prepares a new
                        // fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs every time a dialog is shown, including when a recreated activity restores one. Dialog
     * 2 is filled from the trackInfo fields, with each section hidden when its text is empty;
     * dialog 3 starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title is replaced by the track_has_no_title text rather than left
                    // blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album and year sections are hidden whenever their fields are empty,
                // which setTrackInfoFields always makes them.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling earlier would have no height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // The fetch starts each time dialog 3 is prepared. With no pending item the dialog is
            // removed and a toast says that no track info came.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                // A live stream whose url equals lastBadStatusUrl skips the fetch and shows the info
                // with empty metadata.
                if (trackItem.type.isLive()) {
                    if (isNewStatusUrl(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        // Live streams fetch stream status by url, and the listener built from
                        // this activity and the item receives the result.
                        MetadataLoadTask streamTask = new MetadataLoadTask(new Audio293572_StreamStatusListener(this, trackItem));
                        pendingTask = streamTask;
                        streamTask.execute(trackItem.uri);
                    }
                    else {
                        showTrackInfo(trackItem, AudioResult.empty());
                    }
                }
                else {
                    pendingTrackItem = trackItem;
                    TrackInfoListener tagsListener = new Audio293572_TrackTagsListener(this, trackItem);

                    // Local assets are read through a file descriptor opened from the app's
                    // assets; for example, folder "audio" and uri "a.mp3" open "audio/a.mp3",
                    // while an empty or null folder opens "a.mp3".
                    if (trackItem.isLocalAsset()) {
                        MetadataLoader assetTask = new MetadataLoader(tagsListener);
                        pendingTask = assetTask;

                        try {
                            String fileName = trackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio293572_ShowBasicTrackInfo(this, trackItem));
                            }
                        }
                    }
                    else {
                        // Remote tracks fetch their tags from the uri.
                        RemoteMetadataTask urlTask = new RemoteMetadataTask(tagsListener);
                        pendingTask = urlTask;
                        urlTask.execute(trackItem.uri);
                    }
                }
            }
            else if (handler != null) {
                // No pending item means there is nothing to fetch, so an error is posted instead.
                handler.post(new Audio293572_ShowTrackInfoError(this));
            }
        }
    }

    /**
     * Binds the audio service with the START action unless a binding exists or is in progress,
     * registers the three receivers once each (their null checks prevent double registration),
     * then syncs the seek bar, which stays disabled until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running, so binding alone is enough
        // for it to exist.
        if (!serviceBound && !bindInProgress) {
            bindInProgress = true;
            Intent startIntent = new Intent("com.dorvivia.IslamicDuaMp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvivia.IslamicDuaMp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorvivia.IslamicDuaMp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        syncSeekBar();
    }

    /**
     * Only expandable lists react on restart: an EXPANDED status expands the list again, and a
     * SAVED status reloads the file with a maximum age of 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus playlistStatus = Audio293572_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the list's
     * playback state and current index, into the activity-private preferences that refreshAdapter
     * reads back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on every pause, so it is current even if the activity is
        // killed afterwards.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sweep, unbinds and unregisters everything set up in onStart, drops cached views so
     * they are looked up again, and collapses the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio293572_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSweepTask != null) {
            cacheSweepTask.cancel(true);
            cacheSweepTask = null;
        }

        if (serviceBound || bindInProgress) {
            // Unbinding also covers a bind still in progress, so a connection that never completed
            // is released too.
            unbindService(playerConnection);
            serviceBound = false;
            bindInProgress = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio293572_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Cancels any metadata fetch and drops the service reference, since the binding was already
     * released in onStop.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads back. The dialog's scroll offset is captured only while
     * the info dialog is showing, and a null pendingTrackItem is not written, so a restore then
     * finds no fetch to resume.
     */
    @Override public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastBadStatusUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    } // end of onSaveInstanceState

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // end of onRestoreInstanceState

    /**
     * Checks the submenu entries that match the saved modes, so the menu agrees with the
     * control-bar icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode currentShuffle = getSavedShuffleMode();
                int shuffleModeId = currentShuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem subItem = shuffleSubMenu.findItem(shuffleModeId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentRepeat = getSavedRepeatMode();
                int repeatModeId;

                switch (currentRepeat) {
                case OFF:
                    repeatModeId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatModeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatModeId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem subItem = repeatSubMenu.findItem(repeatModeId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here go to super. The shuffle entries are changed here and still passed
     * on, and the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                String stopAction = audioService.getStopAction();
                Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                startService(stopIntent);
            }

            handled = true;
            break;

        // This activity has no current-track jump, so the item only shows the no_current_track
        // toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;
        // Saves the scroll position first, because the expanded list arrives through
        // refreshAdapter, which scrolls back to the saved row.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

            case R.id.share:
                String shareTitle = "";
                String listeningTo = "";

                // Prefers the service's now-playing text, with the url appended for remote items.
                // Then comes the playlist's current item, and finally the app title.
                if (audioService != null && audioService.isPrepared()) {
                    shareTitle = audioService.getTitle();

                    if (shareTitle != null && shareTitle.length() > 0 &&
                        !shareTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, shareTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    // For example, a service title "T" on an item that shows its uri gives the
                    // listening_to text for "T", a space, then the uri.
                    if (audioItem != null && audioItem.showsUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem audioItem = playlist.currentItem();
                    listeningTo = describeItem(audioItem);
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppResources.getAppTitle(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
            }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Keeps the share action always visible when showShareAction is set, and keeps the refresh
     * item only when needRefreshAction is true. A spinner requested before the menu existed is
     * shown now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu

    /**
     * Each run flips the current-time label between visible and invisible; for example, a first
     * run with blinkState false hides it and the next run shows it. blinkController.start and stop
     * are called on pause and on play or stop.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkState = !blinkState;
                }
            }
        });

    /**
     * Walks the playlist on a background thread and reconciles the cache entries with the service:
     * expired marks are cleared, queued downloads start when queuing is enabled, and playing or
     * streaming marks move to whichever track the service is actually on. The result says whether
     * anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheSweepTask extends AsyncTask {

        Audio293572 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;

            if (owner.playlist != null && owner.cacheService != null) {
                boolean autoDeleteEnabled = CachePrefs.isAutoDeleteEnabled();
                boolean autoDownload = CachePrefs.isQueueEnabled();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is on another list, so
                    // isSameTrack always gets an item.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    changed = false;

                    // The loop checks isCancelled on each pass so onStop's cancel ends the sweep
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.itemAt(i);

                        if (audioItem != null) {
                            String downloadUri = audioItem.uri;
                            boolean sameTrack = audioItem.isSameTrack(currentItem);

                            if (owner.cacheService.contains(downloadUri)) {
                                CacheItem cacheItem = owner.cacheService.get(downloadUri);

                                // An entry marked expired loses the mark unless auto-delete is enabled
                                // and its file is still present.
                                if (cacheItem.expired && !(autoDeleteEnabled && owner.isCacheFilePresent(downloadUri))) {
                                    owner.cacheService.putBoolean(downloadUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued tracks are downloaded without autoplay, and only
                                // cacheable tracks that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        owner.cacheService.downloadAudio(audioItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    owner.cacheService.putWithType(downloadUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track is then marked by the service's state;
                            // for example, a track left as PLAYING while the service is paused on
                            // it becomes PAUSED, because the STOPPED reset above skips the current
                            // track.
                            if (samePlaylist && sameTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.putWithType(downloadUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        owner.cacheService.putWithType(downloadUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.putWithType(downloadUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int trackCount = owner.playlist.size();
                    changed = false;

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.itemAt(i);

                        if (audioItem != null) {
                            String audioUri = audioItem.uri;

                            if (owner.cacheService.contains(audioUri) && owner.cacheService.get(audioUri).expired
                                && !(autoDeleteEnabled && owner.isCacheFilePresent(audioUri))) {
                                owner.cacheService.putBoolean(audioUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Nothing is redrawn after cancellation, which keeps a stopped activity's list
            // untouched.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf throws for an unknown name and
     * never returns null, so the list, service and SEQUENTIAL fallbacks run only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dorvivia.IslamicDuaMp3.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A device without a telephony service object is treated as having a phone; only
     * PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M there is no runtime write-settings check, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes from there. Any other
     * outcome drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                @Override public final void onClick(DialogInterface dlgInterface, int buttonId) {
                    switch (buttonId) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.dorvivia.IslamicDuaMp3"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override public final void onCancel(DialogInterface dlg) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        showConfirmDialog(message, okCancelListener, cancelListener);
    }

    /**
     * After the settings screen returns, a granted write permission continues into the
     * storage-permission step with the stored request; otherwise the request is dropped. super
     * always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A colour of -1 takes the active colour from the toolbar theme's foreground; any other value
     * is used as given. The inactive colour is derived from the active one through the toolbar
     * theme, or equals it when the theme has none. Buttons and labels are tinted active, while
     * shuffle and repeat start inactive.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView buttonImageView = (ImageView) findViewById(R.id.play);

        if (buttonImageView != null)
            buttonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        buttonImageView = (ImageView) findViewById(R.id.pause);

        if (buttonImageView != null)
            buttonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleLabel = (TextView) findViewById(R.id.track_title);

        if (titleLabel != null)
            titleLabel.setTextColor(activeColor);

        TextView timeLabel = (TextView) findViewById(R.id.time_current);

        if (timeLabel != null)
            timeLabel.setTextColor(activeColor);

        buttonImageView = (ImageView) findViewById(R.id.prev);

        if (buttonImageView != null)
            buttonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        buttonImageView = (ImageView) findViewById(R.id.next);

        if (buttonImageView != null)
            buttonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalLabel = (TextView) findViewById(R.id.time_total);

        if (totalLabel != null)
            totalLabel.setTextColor(activeColor);
    }

    @Override protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // Only a known background colour recolours the bottom controls bar; the icons always take
        // foregroundColor.
        if (backgroundColor != -1) {
            // The background colour is kept in toolbarColor as well as being applied to the bottom
            // controls bar.
            toolbarColor = backgroundColor;
            LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);

            if (bottomToolbar != null)
                bottomToolbar.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(foregroundColor);
    }
}
