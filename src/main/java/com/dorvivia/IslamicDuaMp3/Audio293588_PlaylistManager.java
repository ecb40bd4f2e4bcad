package com.dorvivia.IslamicDuaMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and broadcasts the results
 * @see Playlist
 */
public class Audio293588_PlaylistManager extends IntentService {
    // Actions
    /**
     * Action to load the playlist specified by the following intent extra: EXTRA_FILENAME.
     * Will also multicast broadcast an intent upon completion or failure.
     * @see #EXTRA_FILENAME
     */
    public static final String ACTION_LOAD = "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.action.LOAD";
    /**
     * Action to save the current playlist to the file specified by the following intent extra: EXTRA_FILENAME.
     * Will also multicast broadcast an intent upon completion or failure.
     * @see #EXTRA_FILENAME
     */
    public static final String ACTION_SAVE = "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.action.SAVE";
    /**
     * Action to iterate through all tracks resources and create/assign tracks to the current playlist.
     * @see #EXTRA_FILES_RES_ID
     * @see #EXTRA_TITLES_RES_ID
     * @see #EXTRA_DESCRIPTIONS_RES_ID
     * @see #EXTRA_TRACK_TYPES_RES_ID
     */
    public static final String ACTION_EXPAND = "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.action.EXPAND";
    /**
     * Action to cancel all file I/O and expansion operations.
     */
    public static final String ACTION_CANCEL = "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.action.CANCEL";
    // Extras
    public static final String EXTRA_FILENAME = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_INSTANCE_ID = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Broadcast receiver messages
    public static final String MESSAGE_LOADED = "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String MESSAGE_NOT_LOADED = "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String MESSAGE_SAVED = "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String MESSAGE_EXPANDED = "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String MESSAGE_ERROR = "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_STATUS = "com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.STATUS";
    // Shared preferences
    static final String PREFERENCES_FILE = "com.dorvivia.IslamicDuaMp3.Audio293588.PlaylistManager";
    static final String PREF_KEY_STATUS = "STATUS";
    /**
     * The file I/O task that reads and writes the playlist to/from the filesystem
     */
    private volatile Playlist.PlaylistFileTask playlistStore;
    /**
     * The playlist expansion task, adds tracks from resource arrays to the playlist tracklist
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Stores the current playlist and provides a single means of access for all components.
     */
    private volatile static Playlist currentPlaylist;
    /**
     * Will be set to true if/when any playlist file I/O operations or expansions should be cancelled
     */
    private volatile boolean cancelled;
    /**
     * Holds the IntentService status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Default, no-arg constructor
     */
    public Audio293588_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio293588_PlaylistManager");
    }

    /**
     * Provides external access to the current playlist
     * @return a reference to the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it is shared by every component in the process and outlives any one service
        // instance. It is volatile so a playlist set on the worker thread is visible to other
        // threads.
        return currentPlaylist;
    }

    /**
     * Synchronously loads and returns a playlist object using the playlistStore file task helper class
     * @param playlistJsonFileName the file to load
     * @param maxAgeMilliSecs if the file is older than this it will be considered stale and discarded
     * @return a reference to the loaded playlist, null if the file is stale, not found, or otherwise fails to load
     * @see Playlist.PlaylistFileTask
     */
    private Playlist loadPlaylist(String playlistJsonFileName, long maxAgeMilliSecs) {
        Playlist loaded = null;
        playlistStore = new Playlist.PlaylistFileTask();
        if (playlistStore != null) {
            try {
                // Determine age of cached playlist, expire/discard if necessary
                long nowMilliSecs = System.currentTimeMillis();
                playlistStore.readFile(this, playlistJsonFileName);
                // If the read was cancelled, onHandleIntent reports the load as cancelled. If it
                // failed without throwing, no status is written here and the NOT_LOADED broadcast
                // carries LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long fileAgeMilliSecs = nowMilliSecs - playlistStore.timestamp;
                    // Mark the playlist as stale if the file is too old
                    if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
                        writeStatus(PlaylistStatus.STALE);
                    }
                    // Otherwise load the playlist
                    else {
                        loaded = playlistStore.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // The playlist json file doesn't exist
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Gets the IntentService status from persisted storage
     * @return the persisted IntentService status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus current = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPreferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (playlistManagerPreferences != null && playlistManagerPreferences.contains(PREF_KEY_STATUS))
            current = PlaylistStatus.valueOf(playlistManagerPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return current;
    }

    /**
     * Stores a new playlist reference in a static variable
     * @param playlist a reference to the newly instantiated playlist object
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Persists the specified playlist with the specified file name.
     * @param playlist the playlist to persist
     * @param playlistJsonFileName the json file name to persist to
     */
    private void savePlaylist(Playlist playlist, String playlistJsonFileName) {
        // An empty file name is rejected along with null.
        if (playlist != null && playlistJsonFileName != null && !"".equals(playlistJsonFileName)) {
            writeStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFileTask(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.writeFile(this, playlistJsonFileName);
                writeStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio293588_PlaylistManager.MESSAGE_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistJsonFileName);
                // The saved file name is included so receivers can tell which file was written.
                sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty file name, or a failed write.
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistJsonFileName,null);
    }

    /**
     * Records the IntentService status to persisted storage
     * @param current the current IntentService status
     */
    private void writeStatus(PlaylistStatus current) {
        // Updates the IntentService status variable
        status  = current;
        // Saves the IntentService status to persisted storage
        SharedPreferences playlistManagerPreferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (playlistManagerPreferences != null) {
            SharedPreferences.Editor prefsEd = playlistManagerPreferences.edit();
            if (prefsEd != null) {
                prefsEd.putString(PREF_KEY_STATUS, current.name());
                // commit() writes synchronously, so once writeStatus returns, readStatus in any
                // component sees the new value. Because the status is persisted, a process that
                // dies mid-operation leaves that status in place, such as EXPANDING, until the
                // next writeStatus.
                prefsEd.commit();
            }
        }
    }

    /**
     * Broadcasts an error message immediately with current status and optional information
     * @param playlistJsonFileName playlist file being processed
     * @param playlistId unique identifier for active playlist being processed
     */
    private void broadcastError(String playlistJsonFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio293588_PlaylistManager.MESSAGE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so callers must call writeStatus before broadcastError for the
        // broadcast to carry the right status.
        broadcastIntent.putExtra(Audio293588_PlaylistManager.EXTRA_STATUS, status.name());
        // Optionally include the json file name
        if (playlistJsonFileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistJsonFileName);
        // And optionally include the playlist id
        if (playlistId != null)
            broadcastIntent.putExtra(Audio293588_PlaylistManager.EXTRA_INSTANCE_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }


    /**
     * Reads the persisted status rather than the field, so other components can query it without
     * binding to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status once, so both comparisons check the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status once, so both comparisons check the same value.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Calls the parent implementation
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels running tasks before calling the parent implementation
     */
    @Override
    public void onDestroy() {
        // Cancel any in progress file task unless a save is in progress, and cancel any running expansion
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
                playlistStore.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Provides the actual implementation of each actionable component
     * @param intent  the action (and any associated extras) to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD
            if (Audio293588_PlaylistManager.ACTION_LOAD.equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String playlistJsonFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (playlistJsonFileName != null && !"".equals(playlistJsonFileName)) {
                    Playlist loaded = loadPlaylist(playlistJsonFileName, maxAge);
                    // If it's cancelled, report it
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistJsonFileName, null);
                    }
                    // If the playlist couldn't be loaded, broadcast that it wasn't loaded
                    else if (loaded == null) {
                        // The status here comes from loadPlaylist and is STALE, NOT_FOUND,
                        // ERROR_LOADING or LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio293588_PlaylistManager.MESSAGE_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio293588_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistJsonFileName);
                        sendBroadcast(broadcastIntent);
                    }
                    // The playlist json was successfully loaded off the filesystem, fire playlist loaded event
                    else {
                        // Fire playlist loaded event
                        if (loaded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio293588_PlaylistManager.MESSAGE_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cache playlist in memory for subsequent access
                            currentPlaylist = loaded;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistJsonFileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // A missing or empty file name is reported as a load error without touching
                    // the filesystem.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistJsonFileName, null);
                }
            }
            // EXPAND
            else if (Audio293588_PlaylistManager.ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                String instanceId = null;
                Playlist newPlaylist = null;
                // A local copy, so a setCurrentPlaylist call from another thread cannot swap the
                // source during expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    instanceId = sourcePlaylist.id;
                    // getStringArray throws Resources.NotFoundException for an id with no
                    // string-array resource, including the default 0, so all four resource id
                    // extras are required.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistJsonFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, so saving is still attempted and ends in
                    // ERROR_SAVING with an error broadcast.
                    final boolean saveAfterExpanding = (!"".equals(playlistJsonFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Instantiate the playlist expander
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                // Read string resource arrays from resources
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // Copy the playlist metadata to the expander and expand the tracks list from the resource arrays
                                playlistExpander.sourcePath = sourcePlaylist.sourcePath;
                                playlistExpander.baseUrl = sourcePlaylist.baseUrl;
                                playlistExpander.language = sourcePlaylist.language;
                                playlistExpander.version = sourcePlaylist.version;
                                newPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).getResult();
                            }
                        }
                    }
                    // If it's cancelled, report it
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, instanceId);
                    }
                    // If the expanded playlist is null, report an expansion error
                    else if (newPlaylist == null) {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, instanceId);
                    }
                    // The playlist was successfully expanded, fire playlist expanded event
                    else {
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            // Fire playlist expanded event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio293588_PlaylistManager.MESSAGE_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cache playlist in memory for subsequent access
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_INSTANCE_ID, newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after MESSAGE_EXPANDED is sent, so listeners may receive
                        // MESSAGE_EXPANDED followed by MESSAGE_SAVED or MESSAGE_ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, playlistJsonFileName);
                        }
                    }
                }
                else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, instanceId);
                }
            }
            else if (Audio293588_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Written before the null checks in savePlaylist, so with no current playlist the
                // status goes from SAVING straight to ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                final String playlistJsonFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, playlistJsonFileName);
            }
            else if (Audio293588_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // No need to do anything here since the cancel flag is already set in onStartCommand(Intent, int, int)
            }
        }
    }

    /**
     * Handles cancel requests before passing the intent on to the parent implementation
     * @param intent passed through to super class, parent members are otherwise unmodified
     * @param flags passed through to super class, parent members are otherwise unmodified
     * @param startId passed through to super class, parent members are otherwise unmodified
     * @return the result of the parent implementation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect here while onHandleIntent may still be busy on the worker thread. The cancel
        // intent is still passed to super, and onHandleIntent later receives it and ignores it.
        if (intent != null && Audio293588_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Flag the cancellation and cancel any running file I/O or expansion
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id requests a stop regardless of other pending start ids;
            // onDestroy then tries the same cancellations again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
