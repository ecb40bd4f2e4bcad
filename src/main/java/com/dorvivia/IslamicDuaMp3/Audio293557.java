/*
 * Shows an audio playlist and drives playback through a bound AudioService, while
 * AudioCacheService tracks each track's cache state. onCreate either builds the playlist straight
 * from resource arrays or asks Audio293557_PlaylistManager to load or expand a saved copy. onStart
 * binds the player and registers three broadcast receivers, and onStop saves, unbinds and
 * unregisters them. Player and playlist-manager broadcasts update the seek bar, title, buttons and
 * rows. Track-info and ringtone requests are two-step flows: pendingTrackItem, or
 * pendingRequestCode with pendingTrackIndex, holds the target until a dialog, task or permission
 * result finishes the job.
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
 * The three interfaces route clicks from the control buttons, plus the track clicks and
 * context-menu requests from the PlaylistAdapter built in refreshRecycler, back to this activity.
 */
public class Audio293557 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id and reads the row
	 * position from the item id, so every value here must stay distinct from the others and from
	 * the literal 15 handled there.
	 */
	protected static final int CONTEXT_PLAY = 14;
	protected static final int CONTEXT_PAUSE = 16;
	protected static final int CONTEXT_STOP = 17;
	protected static final int CONTEXT_RETURN_TO_BEGINNING = 18;
	protected static final int CONTEXT_CACHE = 11;
	protected static final int CONTEXT_DOWNLOAD = 12;
	protected static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	protected static final int CONTEXT_REMOVE_CACHE = 19;
	/**
	 * Ringtone, notification and alarm groups share their values with the PERMISSION_ codes below,
	 * but onContextItemSelected maps each group to its permission code explicitly rather than
	 * relying on that.
	 */
	protected static final int CONTEXT_RINGTONE = 1;
	protected static final int CONTEXT_NOTIFICATION_SOUND = 2;
	protected static final int CONTEXT_ALARM_SOUND = 3;
	protected static final int CONTEXT_SHARE = 4;
	
	protected static final int CONTEXT_TRACK_INFO = 6;
	
	/**
	 * Named preferences file that holds the shuffle and repeat modes read by getShuffleMode and
	 * getRepeatMode. It is separate from getPreferences, which holds list position and playback
	 * state.
	 */
	private static final String PREF_FILENAME = "com.dorvivia.IslamicDuaMp3.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Ids for the two managed dialogs built in onCreateDialog and filled in onPrepareDialog. GET
	 * shows a spinner while metadata loads, then showTrackInfo removes it and shows TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	
	/**
	 * Name of the file where the playlist manager keeps the expanded playlist. The save, load and
	 * expand intents all pass it, so all three work on the same copy.
	 */
	protected static final String EXPANDED_PLAYLIST_FILENAME = "Audio293557_playlist.json";

	/**
	 * Bundle keys for the track-info dialog text, written in onSaveInstanceState and read back in
	 * onCreate, so an open dialog keeps its content across recreation.
	 */
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	
	private static final String STATUS_TEXT = "StatusText";
	
	private static final String BAD7_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Key under which pendingTrackItem is saved as a Parcelable while a metadata fetch runs. If it
	 * is present on restore, onCreate treats track info as being restored.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Request codes for the storage write permission. setRingtoneWithPermission passes the chosen
	 * one to requestPermissions, and onRequestPermissionsResult maps it back to a RingtoneManager
	 * type.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_ALARM_SOUND = 3;
	
	/**
	 * Request code for the system write-settings screen. onActivityResult resumes the stored
	 * ringtone request when that screen returns with the permission granted.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private static boolean sInitialized = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last toolbar swatch background, painted onto the controls bar in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet read. onCreate fills it from AppResources, and the share paths use it to
	 * look up the app title.
	 */
	int appTheme = -1;
	/**
	 * Permission-flow state, with -1 in both meaning no ringtone request is waiting. Both are set
	 * together before a dialog or system screen is shown and cleared together on cancel, denial or
	 * completion.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private boolean cacheBound;
	/**
	 * onStop cancels this sweep and clears the field, so a new start has to create a fresh task.
	 */
	private CacheStateUpdateTask cacheStateTask;
	/**
	 * On connect it casts the binder to ServiceBinder, takes the cache service from it and asks
	 * for this screen's cache file. Disconnect clears the bound flag and cacheLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder) service).service.get();
			cacheBound = true;

			// Request cached objects
			cacheService.requestCache("Audio293557_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop. A start after a stop therefore registers new instances.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and the receiver compares
	 * it with the no-track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	
	// Controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// Popups
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState captures it, and onPrepareDialog
	 * reapplies it with a posted scrollTo.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. The context menu sets it, onPrepareDialog reads it to
	 * start the task, and showTrackInfo, a cancelled spinner or onDestroy clears it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, kept so that cancelling the spinner or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The stream uri whose status page last failed, compared by isNewStatusUrl. A live track with
	 * this uri skips the status fetch. Saved across recreation.
	 */
	volatile String lastBadStatusUrl;
	/**
	 * True when the resource arrays must be expanded by the playlist manager. It decides between
	 * background load/expand and a direct build in onCreate, and whether onRestart refreshes and
	 * onStop saves.
	 */
	private boolean playlistExpandable;
	
	// Services
	boolean showingTrackInfo;
	/**
	 * When true, the next time a playlist is attached to a ready service, track 0 starts. onCreate
	 * clears it, and playerConnection and refreshRecycler reset it after acting on it.
	 */
	private boolean pendingRefresh;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound is set by the connection callback. serviceBindRequested stops onStart from
	 * binding twice while that callback is still pending, and onStop unbinds if either flag is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set when the framework asks for a retained instance, cleared in onPause.
	 */
	private boolean retainingInstance;
	
	// Playlist
	private CacheStore cacheLoader;
	/**
	 * List shown in the rows. It is replaced when a list is loaded or expanded, or when the
	 * service already holds an equal list; in that last case the activity and the service then
	 * share one object.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	/**
	 * Used by savePlaybackPrefs and refreshRecycler to save and restore the first fully visible
	 * row.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * One toast is reused so that rapid mode changes replace its text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting values only; applyThemeColors recomputes both from the toolbar theme or swatch
	 * during onCreate.
	 */
	private int accentColor = 0xdfffffff;
	private int defaultIconColor = 0xdfffffff;
	/**
	 * Decide which context-menu entries are added and which groups act when chosen. All start
	 * enabled here.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionShown = true;
	/**
	 * Refresh action found in onCreateOptionsMenu. It is null before the menu exists and when no
	 * refresh action is wanted, in which case showRefreshButton falls back to
	 * startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a showRefreshButton call made before the menu existed, so onCreateOptionsMenu can
	 * expand the action later. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it from playlistExpandable,
	 * and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Visibility that the next blink tick applies to the current-time text; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Constructed on the thread that creates the activity, so runnables posted from metadata
	 * listeners run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	
	/**
	 * Each tick toggles the current-time text between visible and invisible. startBlinking runs it
	 * while paused; stopBlinking halts it and forces the text visible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Blink the current time text.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Once bound, reconciles playlists. An empty service list receives the activity's list; an
	 * equal one replaces the activity's list so both share one object; a different one keeps
	 * playing untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is this app's ServiceBinder holding the service; the cast assumes
			// AudioService is the service bound with this connection.
			audioService = (AudioService)((ServiceBinder) service).service.get();
			serviceBound = true;
			
			// Set UI
			updateSeekBar();

			// A service that is already paused when the bind completes gets the blinking time
			// straight away.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no list in the service, the activity's list is handed over, with start
				// position 0 and autoplay off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoplay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// Use the service list instead of the activity list.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoplay(false);
					// The adapter must point at the service's object as well, or the rows would
					// keep reading the discarded activity list.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// pendingRefresh waits for a bound service; track 0 is started once and the flag
				// is cleared.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Indicators are drawn from the persisted modes, so they match the saved preference
			// rather than whatever the service last used.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so a pause or stop ends
	 * the loop. updateSeekBar starts it again, and a position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Sweeps the playlist in the background and brings each track's cache entry in line with the
	 * player. Expired entries are reset unless auto-delete is on and the file still exists. Queued
	 * entries download when queueing is enabled, and stale playing or streaming marks become
	 * stopped. The current track is marked streaming, playing or paused. The result says whether
	 * anything changed.
	 */
	final class CacheStateUpdateTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute; doInBackground and onPostExecute read its fields without
		 * checking it for null.
		 */
		Audio293557 activity;
		
		@Override
		protected final Object doInBackground(Object... params) {
			boolean doUpdate = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoDeleteExpired = CachePrefs.isAutoDeleteEnabled();
				boolean queueOptionEnabled = CachePrefs.isQueueEnabled();
				
				if (activity.audioService != null) {
					// If the service plays a different list, currentItem is the empty item, so no
					// row here counts as current and every playing or streaming mark in this list
					// becomes stopped.
					boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
			
					int count = activity.playlist.size();
					// Checking isCancelled on each pass lets onStop's cancel end the sweep between
					// items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.get(uri);
								
								// For an expired entry, the flag is kept only when auto-delete is
								// enabled and the cached file still exists on disk. In every other
								// case putBoolean(uri, false) resets it and the rows need a
								// redraw.
								if (cacheItem.expired) {
									boolean cacheFileExistsAfterExpiration = false;
									if (autoDeleteExpired) {
										if (activity.cacheService != null &&
											uri != null &&
											uri.length() > 0) {
											// Check if cached file exists
											String filename = activity.cacheService.getString(uri);
											File cacheFile = new File(filename);
											if (cacheFile.exists()) {
												cacheFileExistsAfterExpiration = true;
											}
										}
									}
									if (!cacheFileExistsAfterExpiration) {
										activity.cacheService.putBoolean(uri, false);
										doUpdate = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								if (queueOptionEnabled &&
									state == CacheItem.CacheState.QUEUED) {
									// If queueing is enabled, start downloading
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.downloadAudio(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
									// Stop items that are not the one being played.
									if (!playlistsMatch || !isCurrentItem) {
										activity.cacheService.putWithType(uri, CacheItem.CacheState.STOPPED);
										doUpdate = true;
									}
								}
							}
							
							// If the audio service playlist matches the activity playlist,
							// set flags for the current cache item.
							if (playlistsMatch && isCurrentItem) {
								// Playing takes priority over paused; a current track that is
								// neither is left unchanged.
								if (activity.audioService.isPlaying()) {
									// Set streaming or playing flag.
									if (activity.audioService.isStreaming()) {
										activity.cacheService.putWithType(uri, CacheItem.CacheState.STREAMING);
										doUpdate = true;
									}
									else {
										activity.cacheService.putWithType(uri, CacheItem.CacheState.PLAYING);
										doUpdate = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.putWithType(uri, CacheItem.CacheState.PAUSED);
									doUpdate = true;
								}
							}
						}
					} // end loop over playlist
				}
				else {
					// No audio service: only clear expired flags.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.get(uri);
								if (cacheItem.expired) {
									boolean cacheFileExistsAfterExpiration = false;
									if (autoDeleteExpired) {
										if (activity.cacheService != null &&
											uri != null &&
											uri.length() > 0) {
											// Check if cached file exists
											String filename = activity.cacheService.getString(uri);
											File cacheFile = new File(filename);
											if (cacheFile.exists()) {
												cacheFileExistsAfterExpiration = true;
											}
										}
									}
									if (!cacheFileExistsAfterExpiration) {
										activity.cacheService.putBoolean(uri, false);
										doUpdate = true;
									}
								} // end if expired
							} // end if cache contains file
						} // end if we got an item
					} // end for each item
				}
			}
			
			// Boxed so the generic Object result can carry the flag to onPostExecute.
			return new Boolean(doUpdate);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean doUpdate = (Boolean)result;
			// Runs on the UI thread. It redraws rows only when the sweep was not cancelled and
			// changed at least one entry.
			if (!isCancelled()) {
				if (doUpdate && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded list replaces the activity's
	 * list, keeps the persisted modes and is passed to the service. A missing saved copy triggers
	 * an expansion, and an expansion error collapses the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			Playlist currentPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			
			if ("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old activity list. The service takes the new list only if it had none or was
				// playing this screen's previous list.
				boolean applyToService = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The manager passes the list through its static current-playlist slot rather than
				// in the intent.
				currentPlaylist = Audio293557_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					// Modes come from preferences, not from the stored list, so any change the
					// user made since the list was saved wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshRecycler();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved straight back through the manager. The expanded
					// branch skips this because expandPlaylist already asks the manager to save
					// after expanding.
					savePlaylist();
					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// Paused playback of this list restarts the blinking time, matching what the
					// Paused broadcast would do.
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Starts a fresh expansion, which also expands the refresh action view.
				expandPlaylist();
			}
			else if ("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean applyToService = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				currentPlaylist = Audio293557_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshRecycler();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Collapsed whether or not a list came back with the broadcast.
				hideRefreshButton();
			}
			else if ("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a name outside PlaylistStatus, so the extra must carry an
					// exact enum name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    	}
			else if ("com.dorvivia.IslamicDuaMp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors player broadcasts onto the controls. Every broadcast is ignored while the service
	 * holds a different list, so playback started elsewhere does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react when the service is playing this activity's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.dorvivia.IslamicDuaMp3.broadcast.STATE_CHANGED".equals(action)) {
				String audioServiceState = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.STATE");
				intent.getIntExtra("com.dorvivia.IslamicDuaMp3.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown state name, so the service must always send
				// one of the enum names.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(audioServiceState);
				switch (playbackState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					// Preparing counts as playing for the buttons, so pause is shown before audio
					// starts.
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					{
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						stopBlinking();
	
						// If the text isn't already the "no track" message, clear it.
						if (statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
					}
					break;
				case Playing:
					{
						// updateSeekBar restarts the once-per-second progress loop, which stopped
						// itself while playback was not running.
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the rows so each row's per-track state follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvivia.IslamicDuaMp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.dorvivia.IslamicDuaMp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.dorvivia.IslamicDuaMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no-track string. Non-empty text is blanked while the
				// player is stopped, unless the title already shows the no-track string.
				String text = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					// Show "no track" instead of an empty string.
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
						// If the text isn't already the "no track" message, clear it.
						if (statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.dorvivia.IslamicDuaMp3.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dorvivia.IslamicDuaMp3.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a missing message leaves the title as it is.
				String text = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}
	
	/**
	 * Order matters here: the controls are inflated before the buttons are looked up, the list
	 * view is set up before any playlist can be attached, and saved state is read before choosing
	 * whether to load, expand or build the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio293557_activity_title);

		// Set up control buttons.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of replacing it, so later lookups by
			// its layout ids still match.
			controls.setInflatedId(View.NO_ID);
			View inflatedView = controls.inflate();
			if (inflatedView == null) {
				controls.setVisibility(View.GONE);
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
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up RecyclerView.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list view keeps a fixed size, so changes to the adapter's data do not trigger a
		// relayout of the RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Pick up custom feature settings.
		if (appTheme == -1) {
			appTheme = AppResources.getAppTheme(this);
		}
		
		// Restore state.
		boolean restoringTrackInfo;
		// A track-info fetch still in progress counts as showing; in either case the saved
		// playlist is used below whatever its age.
		if (savedInstanceState != null) {
			// Every saved field is read back here before the playlist decision below, which
			// depends on showingTrackInfo and restoringTrackInfo.
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadStatusUrl = savedInstanceState.getString(BAD7_HTML);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			restoringTrackInfo = (pendingTrackItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Puts the saved title back on screen; null means no title had been set.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		else {
			restoringTrackInfo = false;
		}
		
		// pendingRefresh starts false on every creation, so a deferred start never carries over
		// from an earlier instance.
		pendingRefresh = false;
		// A load already running in the manager is left to finish and report through
		// PlaylistManagerReceiver. The expandable flags are computed only on first creation, since
		// a restore already has them.
		if (Audio293557_PlaylistManager.isLoading(this)) {
			// The playlist is being loaded.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio293557_track_types,
					R.array.Audio293557_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still in progress keeps the refresh action expanded for this new
			// instance.
			if (Audio293557_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}
		else {
			// Not loading: expandable lists go through the manager; plain ones are built right
			// here.
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio293557_track_types,
				R.array.Audio293557_track_files);
			if (playlistExpandable) {
				// While track info is showing, the saved playlist is used whatever its age.
				// Otherwise a saved copy is used only if it is at most a day old; an older or
				// missing one is expanded again.
				needRefreshAction = true;
				// maxAge 0 turns the age check off. Otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms,
				// so a saved copy up to one day old is reused.
				loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0L : 1000L * 60L * 60L * 24L);
			}
			else {
				// Plain lists are built synchronously from the four resource arrays with the
				// persisted modes and shown at once, without a save file.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio293557/playlist_775517_495624_293557";
				Playlist.PlaylistExpander tracksExpander = expander.withTracks(
						this,
						R.array.Audio293557_track_files,
						R.array.Audio293557_track_titles,
						R.array.Audio293557_track_descriptions,
						R.array.Audio293557_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				// Records this activity's class on the playlist; its use happens outside this
				// class.
				tracksExpander.receiverClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshRecycler();
			}
		}
		
		// Set volume buttons to adjust the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Advertising
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Fills the ad area of the layout through AdBannerHelper.
		AdBannerHelper.show(this, adLayout);

		// Orientation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Rotation is stored for later use; a missing display leaves it at -1.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 takes colours from the toolbar theme. onToolbarSwatchReady may later replace them
		// with the swatch's foreground colour.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Player type is refreshed from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the player service if it is not running, and the START action
		// and player-type extra travel with the bind intent.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.dorvivia.IslamicDuaMp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered here and removed in onStop, so these broadcasts reach only a started
		// activity.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvivia.IslamicDuaMp3.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvivia.IslamicDuaMp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvivia.IslamicDuaMp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// audioService may still be null before the bind completes, which leaves the bar disabled;
		// playerConnection calls this again once the service is bound.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the stopped state an expandable list is refreshed. EXPANDED status
		// expands again; SAVED reloads a copy up to a day (86,400,000 ms) old.
		if (playlistExpandable) {
			AdBannerHelper.refresh();
			
			PlaylistStatus playlistStatus = Audio293557_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60L * 60L * 24L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(BAD7_HTML, lastBadStatusUrl);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read live only while the dialog is showing; otherwise no scroll key
		// is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(STATE_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls bar unchanged. The foreground is always passed
		// on, and -1 there makes applyThemeColors fall back to the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}
	
	/**
	 * Lower-cases the prefix and appends a suffix, so the result is "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Called while preparing, stopped or playing: the time text stops blinking and is left
	 * visible. It blinks only while paused (startBlinking).
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blink runnable; stopBlinking halts it and leaves the time visible.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Only one of play and pause is visible at a time. Pause shows only when playing and the
		// service holds this list, so playback of another list shows play here.
		boolean hidePlayButton = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hidePlayButton) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hidePlayButton) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position and its group id is the action, which is how
		// onContextItemSelected recovers both. If the row has no item, the header falls back to a
		// generic title but the action entries are still added.
		if (playlist != null &&
			playlist.isValidIndex(position)) {
			AudioItem item = playlist.itemAt(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled) {
				// Ringtone is offered only on devices that report a phone radio.
				if (hasPhoneRadio()) {
					menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is either pinned to the toolbar with its icon or removed from the menu
        // entirely.
        if (shareActionShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
            	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (shareMenuItem != null) {
            		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when a refresh action is wanted, and a showRefreshButton
        // call that arrived before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
            	showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
       		menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				// Runs each time the menu opens. Any shuffle mode other than SEQUENTIAL checks the
				// on entry, and an unrecognised repeat mode checks off.
				MenuItem selectedItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				int selectedId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					selectedId = R.id.repeat_mode_off; break;
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single; break;
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all; break;
				default:
					selectedId = R.id.repeat_mode_off; break;
				}
				MenuItem selectedItem = repeatModeMenu.findItem(selectedId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Cases that leave handled false fall through to the base class in the return below.
		boolean handled = true;
		
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			{
				// Saves list position and playback state first, then expands the list from scratch
				// through the manager.
				savePlaybackPrefs();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.repeat_mode_all:
			// Repeat entries need a playlist; without one they are reported as unhandled.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.share:
			{
				// Text priority: a prepared player's title, unless it is the no-track string, plus
				// its uri when the item shows one; otherwise describeTrack of this list's current
				// track; otherwise the listening-to string with the app title. For title X and a
				// uri-showing item, the text is the listening-to string for X, a space, then the
				// uri.
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 &&
						title.equals(getString(R.string.no_track)) == false) {
						text = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.currentIndex() != -1) {
					text = describeTrack(playlist.currentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppResources.getAppTitle(this, appTheme));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			}
			break;
		case R.id.shuffle_mode_off:
			// The mode is applied, then the item is reported unhandled, so the base class also
			// receives it.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				// The stop is sent as a start-service intent with the service's own stop action.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateTrackContextMenu, and -1 goes
		// straight to the base class. Every handled group returns true below, even when its guard
		// skipped the action.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case CONTEXT_RINGTONE:
				if (ringtoneMenuEnabled) {
					// From API level M the app must be allowed to modify system settings before a
					// sound can be set; without that, the user is sent through a confirm dialog to
					// the system screen first.
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_RINGTONE, position);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
					}
				}
				break;
			case CONTEXT_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_NOTIFICATION_SOUND, position);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case CONTEXT_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_ALARM_SOUND, position);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, position);
					}
				}
				break;
			case CONTEXT_SHARE:
				if (shareMenuEnabled) {
					// Shares the chosen row rather than the playing track; a missing list or item
					// shows a toast and starts nothing.
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(position);
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppResources.getAppTitle(this, appTheme));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(position);
					if (audioItem != null) {
						audioItem.type.isLive();
						// The track is stored first because onPrepareDialog, run by showDialog,
						// reads pendingTrackItem to pick the metadata task.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_CACHE:
				if (playlist != null) {
					AudioItem cacheItem = playlist.itemAt(position);
					if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
						// With the cache service bound, the download is requested directly;
						// otherwise a DOWNLOAD intent carrying the uri and an autoplay extra
						// starts the service.
						if (cacheService != null) {
							cacheService.downloadAudio(cacheItem.uri, false, true);
						}
						else {
							// Send an intent to the AudioCacheService to handle the call.
							Intent cacheIntent = new Intent("com.dorvivia.IslamicDuaMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", cacheItem.uri);
							cacheIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case CONTEXT_DOWNLOAD:
				if (playlist != null) {
					AudioItem downloadItem = playlist.itemAt(position);
					if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadAudio(downloadItem.uri, false, false);
							// Breaking here skips the intent fallback once the bound service has
							// taken the request.
							break;
						}
						// Send an intent to the AudioCacheService to handle the call.
						Intent cacheIntent = new Intent("com.dorvivia.IslamicDuaMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", downloadItem.uri);
						cacheIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
				break;
			case CONTEXT_CANCEL_DOWNLOAD:
				// Needs a bound cache service; unlike download and delete there is no intent
				// fallback.
				if (playlist != null && cacheService != null) {
					AudioItem cancelItem = playlist.itemAt(position);
					if (cancelItem != null) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			case CONTEXT_PLAY:
				{
					playTrackAt(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;
			case 15:
				{
					playTrackAt(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;
			case CONTEXT_PAUSE:
				// Acts only when the service holds this list and the row is playable. The pause
				// itself is sent as a start-service intent.
				if (audioService != null &&
					playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.canPlayIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoplay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_STOP:
				if (audioService != null &&
					playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.canPlayIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoplay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_RETURN_TO_BEGINNING:
				if (audioService != null &&
					playlist != null) {
					boolean changedCurrentPlaylist;
					// For the playing list, the player seeks to 0 and the stored position for the
					// row is reset. For any other list only the cache's stored position is reset.
					// With no cache service and another list playing, nothing changes and the rows
					// are not redrawn.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoplay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.putInt(playlist.uriAt(position), 0);
						}
						changedCurrentPlaylist = true;
					}
					else if (cacheService != null) {
						cacheService.putInt(playlist.uriAt(position), 0);
						changedCurrentPlaylist = true;
					}
					else {
						changedCurrentPlaylist = false;
					}
					if (changedCurrentPlaylist) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_REMOVE_CACHE:
				if (playlist != null) {
					AudioItem removeItem = playlist.itemAt(position);
					if (removeItem != null) {
					    // A bound service deletes directly, and the break skips the DELETE intent
					    // used when the service is not bound.
					    if (cacheService != null) {
					        cacheService.deleteItem(removeItem.uri);
					        break;
					    }
					    // Send an intent to the AudioCacheService to handle the call.
					    Intent cacheIntent = new Intent("com.dorvivia.IslamicDuaMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					    cacheIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", removeItem.uri);
					    startService(cacheIntent);
					}
				}
				break;
			default:
				// Unknown groups go to the base class rather than the return true below.
				return super.onContextItemSelected(item);
			} // end switch
			
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Inflated without a parent and kept in trackInfoView so that onPrepareDialog and
			// onSaveInstanceState can reach its views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// OK and cancel both clear showingTrackInfo, so a later recreation does not
					// reopen the dialog.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the spinner interrupts the task and drops the pending track.
						// Removing the dialog makes the next request create a fresh spinner
						// through onCreateDialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog, so the info dialog is refilled from the trackInfo fields each
		// time. Each section (artist, album, year, stream status, description) shows its heading,
		// divider and text only when the text is non-empty, and hides all three otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView detailsText;
				View line;
				View headingText;
				
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title = trackInfoTitle;
			    	// An empty or null title shows the no-title string instead.
			    	if (title != null && title.length() > 0) {
			    		titleView.setText(title);
			    	}
			    	else {
			    		titleView.setText(getString(R.string.track_has_no_title));
			    	}
				}

				headingText = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				detailsText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingText != null) headingText.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (detailsText != null) {
						detailsText.setText(trackInfoArtist);
						detailsText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingText != null) headingText.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (detailsText != null) detailsText.setVisibility(View.GONE);
				}

				headingText = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				detailsText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingText != null) headingText.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (detailsText != null) {
						detailsText.setText(trackInfoAlbum);
						detailsText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingText != null) headingText.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (detailsText != null) detailsText.setVisibility(View.GONE);
				}

				headingText = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				detailsText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingText != null) headingText.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (detailsText != null) {
						detailsText.setText(trackInfoYear);
						detailsText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingText != null) headingText.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (detailsText != null) detailsText.setVisibility(View.GONE);
				}
				
				headingText = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				detailsText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingText != null) headingText.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (detailsText != null) {
						detailsText.setText(trackInfoShoutcast);
						detailsText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingText != null) headingText.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (detailsText != null) detailsText.setVisibility(View.GONE);
				}

				headingText = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				detailsText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingText != null) headingText.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (detailsText != null) {
						detailsText.setText(trackInfoDescription);
						detailsText.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the dialog lays out its text and
						// the content height is known. The saved offset is reapplied only when a
						// description is shown.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingText != null) headingText.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (detailsText != null) detailsText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			// Live streams fetch the status page unless their uri matches lastBadStatusUrl, in
			// which case basic info is shown at once. Local assets are read through an asset file
			// descriptor, and other files through a remote metadata task.
			final AudioItem targetItem = pendingTrackItem;
			if (targetItem != null) {
				if (targetItem.type.isLive()) {
					if (isNewStatusUrl(targetItem.uri)) {
						pendingTrackItem = targetItem;
						MetadataLoadTask task = new MetadataLoadTask(new Audio293557_StreamStatusListener(this, targetItem));
						trackInfoTask = task;
						task.execute(targetItem.uri);
					}
					else {
						showTrackInfo(targetItem, AudioResult.empty());
					}
				}
				else {
					pendingTrackItem = targetItem;
					TrackInfoListener listener = new Audio293557_TrackTagsListener(this, targetItem);
					if (targetItem.isLocalAsset()) {
						MetadataLoader task = new MetadataLoader(listener);
						trackInfoTask = task;
						try {
							String filename = targetItem.uri;
							// With folder "audio" and file "a.mp3" the path is "audio/a.mp3"; a
							// null or empty folder uses the file name alone.
							String rootFolder = (playlist != null) ? playlist.folder : null;
							String path = (rootFolder != null && !"".equals(rootFolder)) ? rootFolder + "/" + filename : filename;
							task.execute(getAssets().openFd(path));
						}
						catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and the
							// basic-info runnable is posted instead of a task.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio293557_ShowBasicTrackInfo(this, targetItem));
							}
						}
					}
					else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;
						task.execute(targetItem.uri);
					}
				}
			}
			else if (handler != null) {
				handler.post(new Audio293557_ShowTrackInfoError(this));
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, then appends the uri when the
	 * item shows it; without a title the uri alone is used. For title T, no artist, album A and
	 * year Y the text is "T (A, Y)". The result is then wrapped in the listening-to string.
	 */
	private String describeTrack(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0) hasArtist = true;
				if (album != null && album.length() > 0) hasAlbum = true;
				if (year != null && year.length() > 0) hasYear = true;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else {
						// Artist is not shown.
						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text += ", " + year;
							}
						}
						else if (hasYear) {
							text += year;
						}
					}
					text += ")";
				}
				if (item.showsUri()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen. If the permission was granted, the stored
		// request resumes; if not, it is dropped. If the permission was granted but nothing is
		// stored, nothing happens.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Each ringtone code acts only when the first result is a grant; an empty result array
		// means the request was cancelled and is skipped.
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM_SOUND:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		} // end switch on request code
		// Cleared whatever the outcome, so the stored request is used at most once.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Stores the request before asking. OK opens the system write-settings screen for this
	 * package, and the answer arrives in onActivityResult; Cancel, any other button or dismissal
	 * clears the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
			message, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dorvivia.IslamicDuaMp3"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						}
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * Second gate after write settings: the storage write permission. If it is granted, the sound
	 * is set at once. If a rationale is due, a confirm dialog asks first; otherwise the system
	 * prompt is shown and onRequestPermissionsResult finishes the request.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(
						message, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Reads pendingRequestCode because this callback runs after
									// the method has returned.
									ActivityCompat.requestPermissions(Audio293557.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			switch (requestCode) {
			case PERMISSION_RINGTONE:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_NOTIFICATION_SOUND:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_ALARM_SOUND:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			} // end switch on request code
			// The immediate path also clears the stored request, since no callback will follow.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		// Checks in order: external storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones a phone radio. The first failure shows a toast; on success
		// SetRingtoneService receives the item, the folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.itemAt(trackIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio, so only a reported phone type of
		// NONE hides the ringtone options.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable list unless the manager is already saving one.
		if (playlistExpandable && !Audio293557_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// serviceBindRequested is included because a bind can be pending before the connection
		// callback fires, and unbindService still releases that bind.
		if (serviceBound || serviceBindRequested) {
			// Unbind from the service.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		
		// Cached views are dropped so that the next start looks them up again through
		// setTrackTitle and updateSeekBar.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshButton();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels any metadata fetch so its listener does not post into a destroyed activity, and
		// drops the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;
	}
	
	@Override
    protected void onUserLeaveHint() {
	}
	
	private void savePlaybackPrefs() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible, plus the list's
			// playback state and current index. refreshRecycler reads listIndex back.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				// No items are completely visible.
				listIndex = 0;
			}
		
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackPrefs();
		
		retainingInstance = false;
	}
	
	private boolean isNewStatusUrl(String url) {
		// False for a null uri or one equal to lastBadStatusUrl. While lastBadStatusUrl is null,
		// every non-null uri counts as new.
		return (url != null && url.equals(lastBadStatusUrl) == false);
	}
	
	void showTrackInfo(final AudioItem item, final AudioResult result) {
		// Clears the pending state at once, then posts the dialog work to the handler, which runs
		// it on the UI thread. An empty result shows only the item title; otherwise the metadata
		// follows after a blank line, and the status block lists online state, listeners, peak,
		// maximum and bitrate on separate lines.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					final String NL = System.getProperty("line.separator");
					// The comparison is by identity, so only the shared AudioResult.empty()
					// instance or null counts as empty.
					if (result == null || result == AudioResult.empty()) {
						trackInfoTitle = item.title;
						
						trackInfoShoutcast = "";
					}
					else {
			    		String metadata = result.getMetadata();
			    		if (metadata.length() > 0) {
			    			trackInfoTitle = item.title + NL + NL + metadata;
			    		}
			    		else {
			    			trackInfoTitle = item.title;
			    		}

			    		String shoutcastOnlineStatus = result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			    		trackInfoShoutcast = shoutcastOnlineStatus + NL +
			    			getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + NL +
			    			getString(R.string.metadata_peak_listeners, result.peakListeners) +
			    			NL + getString(R.string.metadata_max_listeners, result.maxListeners) +
			    			NL + getString(R.string.metadata_bitrate, result.bitrate);
					}
					
					// Artist, album and year are blanked on this path, so those dialog sections
					// stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
		    			
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewStatusUrl(item.uri);
				}
			});
		}
	}
	
	/**
	 * Expands the refresh action view when the menu exists. Otherwise it sets
	 * startProgressWhenReady so that onCreateOptionsMenu expands the action later.
	 */
	private void showRefreshButton() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in both cases so that a later menu creation does not expand the action again.
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			// If we are playing the current playlist, update the seek time.
			boolean playingThisPlaylist = (audioService != null) && isPlayingCurrentPlaylist();
			// The bar is enabled only while the service holds this list. Once the player is
			// prepared, max becomes the duration and the bar, both time texts and a missing title
			// follow the service, with -1 shown as 0:00; the one-second loop restarts if playing.
			if (playingThisPlaylist) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTitle());
					}
					
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Update the progress every second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags reach the player. setProgress calls from the loop and
						// from broadcasts arrive with fromUser false, so they do not feed back
						// into seekTo.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The buttons follow the service's playing flag each time the bar is refreshed.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Disable the seek bar.
				seekBar.setEnabled(false);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio293557_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent classes come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void showToast(String text) {
		// Null or empty text is ignored; otherwise the single reused toast shows the new text.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancel) {
		// The same listener serves OK and Cancel and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}
	
	private String getTypeLabel(int type) {
		String label = null;
		// Any type other than ringtone, notification or alarm throws IllegalArgumentException;
		// callers in this class pass only those three.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound); break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (settings != null) {
			// The preference wins and defaults to OFF when unset, so the fallbacks below run only
			// if the preferences object is null. A stored name that is not a RepeatMode makes
			// valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Below API level M there is no runtime check, and the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (settings != null) {
			// Same rule as getRepeatMode, with SEQUENTIAL as the default.
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The activity list and the service list are updated separately. The service list is
		// shuffled only when it does not hold the same tracks as the activity list, so a shared or
		// equivalent list is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) audioServicePlaylist = audioService.getPlaylist(); 
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !audioServicePlaylist.hasSameTracks(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		
		// Persisted so that getShuffleMode, the indicators and future lists use the new mode.
		SharedPreferences settings = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// Shuffle on tints the current icon with the accent colour; off or an unknown mode
			// resets the icon and uses the muted default colour.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// OFF shows the plain icon, muted. ONE_TRACK shows the repeat-one icon in the accent
			// colour, and ALL_TRACKS shows the plain icon in the accent colour.
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service, the activity list, the indicator and the preference are all updated, so
		// each later getRepeatMode read agrees.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void applyThemeColors(int color) {
		// The accent comes from the swatch colour when one is given, else from the toolbar theme's
		// foreground. If neither applies, the previous accent is kept.
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			accentColor = color;
		}
		// The default icon colour is an inactive variant of the accent derived from the toolbar
		// theme, or the accent itself when there is no toolbar theme.
		defaultIconColor = accentColor;
		int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			defaultIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the muted colour; the indicator methods reapply the accent
		// for active modes.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Uses isSameAs rather than identity. It gates the controls and the player receiver so
		// that this screen does not act on playback of another list.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void refreshRecycler() {
		if (recyclerView != null) {
			// The adapter is created on first use and later only has its list swapped, and the
			// list then scrolls to the saved listIndex.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio293557));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore list position from last session.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// With pendingRefresh set, track 0 starts only if the player is preparing, or is
			// paused on another list; the flag is cleared either way.
			if (pendingRefresh &&
				playlist != null &&
				audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() ||
					(audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track.
	// Returns early when the service holds a different playlist (neither the activity's
	// playlist nor one the same as the new one).
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// If the service already holds the activity's own object, the index carry-over is
				// skipped and the new list is handed over as it is.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.currentIndex();
					// The service list's current index is trusted only if it still points at the
					// item actually playing. Otherwise the playing item is looked up in the new
					// list, first by item and then by uri.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// If the item is not found, the index stays -1 and the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so its rows show the state of
				// what is actually playing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void expandPlaylist() {
		// The manager's static slot is first filled with a list built from a bare expander
		// carrying the id, modes and receiver. The intent then asks the manager to expand from the
		// resource arrays and save to the shared file afterwards, with results arriving in
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio293557_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio293557/playlist_775517_495624_293557";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.receiverClassName = getClass().getName();
		Audio293557_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio293557_track_files);
		intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio293557_track_titles);
		intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio293557_track_descriptions);
		intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio293557_track_types);
		intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
		intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton();
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.action.SAVE", null, this, Audio293557_PlaylistManager.class);
		intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
		// The list travels through the manager's static slot, so it must be set before the SAVE
		// intent starts the service.
		Audio293557_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.action.LOAD", null, this, Audio293557_PlaylistManager.class);
		intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
		// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both registered in
		// onStart.
		intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when the view is missing, so the title still survives
		// recreation.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		// The view is looked up lazily, and the text is dropped if the layout has no current-time
		// view.
		if (currentTimeView != null) currentTimeView.setText(text);
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	@Override
	public void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}
	
	private void playTrackAt(int position) {
		if (playlist != null) {
			// Sets the list's current index, then reads the item through the adapter. With no
			// adapter, no item or no service, nothing is sent to the player.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoplay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing trackTitleView makes updateSeekBar refresh the title for the new track.
			trackTitleView = null;
			
			if (!serviceBound) {
				// Make sure the service is bound before trying to use it.
				serviceBindRequested = true;
				// The same play intent is used to bind when the service is not yet bound; once
				// bound, the connection callback updates the seek bar.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	// Change track when the user clicks the Previous button.
	private void previousTrack() {
		// When this list is playing, the service changes track. Otherwise only the list's current
		// index moves back and the rows are redrawn.
		if (isPlayingCurrentPlaylist()) {
			startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
		}
		else {
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// Change track when the user clicks the Next button.
	private void nextTrack() {
		if (isPlayingCurrentPlaylist()) {
			startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
		}
		else {
			if (playlist != null) {
				// MANUAL marks the step as user-driven when the list advances without the player.
				playlist.advance(Playlist.AdvanceCause.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always hands the activity's list to the service, with its current
					// index, or 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					if (playlist != null) {
						intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.TRACK_INDEX", playlist.currentIndex());
					}
					else {
						intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				previousTrack();
			}
			else if (viewId == R.id.next) {
				nextTrack();
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				String message = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// with a toast for each step.
				switch (repeatMode) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
				default:
					break;
				}
			}
		}
	}
}
