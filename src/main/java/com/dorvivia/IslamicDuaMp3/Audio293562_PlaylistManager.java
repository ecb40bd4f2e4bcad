/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age. EXPAND builds a new playlist from the current one plus four string-array
 * resources, and may save it. SAVE writes the current playlist. Results go into the static
 * currentPlaylist and are announced by broadcast, and errors carry the status name. Each step
 * records its status through setStatus in shared preferences so other components can poll it with
 * the static helpers. CANCEL is caught on the main thread in onStartCommand, which sets the flag
 * and task states that the worker reads afterwards.
 */
package com.dorvivia.IslamicDuaMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dorvivia.IslamicDuaMp3.Playlist.PlaylistExpander;
import com.dorvivia.IslamicDuaMp3.Playlist.PlaylistFileTask;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background and reports the
// results by broadcast. If the service is destroyed while a playlist is
// being expanded, the expansion is cancelled.
public class Audio293562_PlaylistManager extends IntentService
{
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker; nothing resets it, so it
	 * holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The latest load or save task; onStartCommand and onDestroy reach it from the main thread to
	 * mark it cancelled.
	 */
	private volatile PlaylistFileTask fileTask;
	private volatile PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance and is shared with package callers of the
	 * accessors; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns the file's playlist only when it is fresh, otherwise null with the reason left in
	 * status; if the read is cancelled or fails without throwing, status stays LOADING.
	 */
	private Playlist loadPlaylist(
			String filename, // required parameter
			long maxAgeMillisecs) // millisecs. if not positive, age is ignored
	{
		Playlist pl = null;
		fileTask = new PlaylistFileTask();
		if(fileTask != null)
		{
			try
			{
				// Taken before the read starts, so age is measured from the moment loading began.
				long now = System.currentTimeMillis();
				fileTask.readFile(this, filename);
				if(!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					// With the default limit of 86,400,000 ms, a file stamped 25 hours ago gives
					// age 90,000,000, which is over the limit and so STALE; a timestamp in the
					// future gives a negative age, also STALE.
					long age = now - fileTask.timestamp;

					// File saved later than now?
					// File was saved too long ago?
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						pl = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so this catch must stay ahead of the
				// general one for NOT_FOUND to be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist pl = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, one day is used; a value of zero or less turns the age check
				// off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name fails at once with ERROR_LOADING, and no file is touched.
				if(filename != null && !"".equals(filename))
				{
					pl = loadPlaylist(filename, maxAgeMillisecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked before success, so a fully read playlist is still
				// dropped when CANCEL arrived meanwhile; expander may remain from an earlier
				// EXPAND in this instance.
				if(cancelled
						|| (fileTask != null && fileTask.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					// Loading was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(pl != null)
				{
					if(pl != null)
					{
						// PLAYLIST_LOADED should be broadcast
						Intent ev = new Intent();
						ev.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						ev.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast, so receivers can
						// fetch it with getCurrentPlaylist.
						currentPlaylist = pl;
						ev.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(ev);
					}
				}
				else
				{
					// PLAYLIST_NOT_LOADED should be broadcast
					Intent ev = new Intent();
					ev.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					ev.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
					// still LOADING when the read failed without an exception.
					ev.putExtra(EXTRA_STATUS, status.name());
					ev.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(ev);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist left by an earlier LOAD or setCurrentPlaylist; without one
				// this ends with ERROR_EXPANDING.
				Playlist pl = currentPlaylist;
				String playlistId = null;
				if(pl != null)
				{
					playlistId = pl.id;
					// Missing resource ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename other than empty; a missing
					// filename still passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A CANCEL received before expansion starts ends here, before any expander is
					// built.
					if(cancelled)
					{
						// Report the cancellation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if(pl != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							// initialize the task
							expander = new PlaylistExpander(
									pl.id, pl.name);
							if(expander != null)
							{
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								expander.author = pl.author;
								expander.description = pl.description;
								expander.info = pl.info;
								expander.artwork = pl.artwork;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
							}
						}
					}
					// Checked before the result, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING with the source playlist's id, whatever getResult
					// returned.
					if(expander != null && expander.isCancelled())
					{
						// Report the cancellation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						// PLAYLIST_EXPANDED should be broadcast
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null)
						{
							// PLAYLIST_EXPANDED should be broadcast
							Intent ev = new Intent();
							ev.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							ev.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before saving, so a later save failure leaves it current.
							currentPlaylist = expandedPlaylist;
							ev.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(ev);
						}
						if(saveAfterExpanding)
						{
							// savePlaylist sets its own statuses and sends its own broadcast,
							// which follows PLAYLIST_EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent is handled, which may come
				// from an earlier LOAD or EXPAND in the queue.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread while onHandleIntent may still be busy on the worker, which is why
	 * the fields it reads are volatile.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel a running file task unless a playlist is being saved
		if(status != PlaylistStatus.SAVING && fileTask != null
				&& (fileTask.isPending() || fileTask.isRunning()))
		{
			fileTask.state =
					PlaylistFileTask.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	// flags is: 0 or START_FLAG_RETRY or START_FLAG_REDELIVERY
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel requests are handled here so that they take effect while
		// an earlier intent is still being processed.
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// Set before the task states so that an intent the worker starts later in this
				// instance also sees the cancellation.
				cancelled = true;
				if(fileTask != null)
				{
					fileTask.state =
							PlaylistFileTask.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// stopSelf() with no start id stops the service whatever intents are still queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}
		// super queues the intent for onHandleIntent and returns IntentService's default start
		// mode.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes pl to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty name,
	 * or an IOException produce ERROR_SAVING with the filename instead.
	 */
	private void savePlaylist(
			Playlist pl,
			String filename)
	{
		if(pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set here as well because EXPAND calls this directly, and onDestroy relies on SAVING to
		// leave the write running.
		setStatus(PlaylistStatus.SAVING);
		fileTask = new PlaylistFileTask(pl);
		if(fileTask != null)
		{
			try
			{
				fileTask.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// PLAYLIST_SAVED intent
				Intent ev = new Intent();
				ev.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				ev.addCategory(Intent.CATEGORY_DEFAULT);
				ev.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(ev);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is updated first because broadcastError reads it; commit writes synchronously on
	 * the worker, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Save status in shared preferences
		SharedPreferences sp =
				getSharedPreferences(
						PREFERENCES_FILE,
						Context.MODE_PRIVATE);
		if(sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if(ed != null)
			{
				ed.putString(
						PREF_KEY_STATUS,
						status.name());

				ed.commit();
			}
		}
	}

	/**
	 * Works from any component with a ContextWrapper, without the service running, and gives
	 * UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored name
	 * is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
				cw.getSharedPreferences(
						PREFERENCES_FILE,
						Context.MODE_PRIVATE);
		if(sp != null)
		{
			if(sp.contains(PREF_KEY_STATUS))
			{
				String name = sp.getString(
						PREF_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Callers set status first, then pass a filename for load and save errors or a playlist id for
	 * expand errors; a null argument is left out of the broadcast.
	 */
	private void broadcastError(
			String filename,
			String playlistId)
	{
		Intent ev = new Intent();
		ev.setAction(ACTION_BROADCAST_ERROR);
		ev.addCategory(Intent.CATEGORY_DEFAULT);
		ev.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			ev.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			ev.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(ev);
	}

	public Audio293562_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio293562_PlaylistManager");
	}

	private final static String PREFERENCES_FILE =
			"com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager";

	private final static String PREF_KEY_STATUS =
			"STATUS";

	// How recently a playlist should have to be saved to be
	// considered "fresh" enough to load it from a file.
	private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
	// Parameters passed in the intent:
	private final static String EXTRA_STATUS =
			"com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.STATUS";

	/**
	 * Long extra in milliseconds; the default of 24 * 3600 * 1000 = 86,400,000 still fits in int
	 * arithmetic before it is widened to long.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME =
			"com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME";

	// Intent parameters for expanding play lists:
	private static final String EXTRA_FILES_RES_ID =
			"com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extra parameters used in the broadcasts:
	private final static String EXTRA_PLAYLIST_ID =
			"com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.PLAYLIST_ID";

	// Intent actions for starting the PlaylistManager service:
	private final static String ACTION_LOAD =
			"com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager"
					+ ".action.LOAD";
	private final static String ACTION_EXPAND =
			"com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager"
					+ ".action.EXPAND";
	private final static String ACTION_SAVE =
			"com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager"
					+ ".action.SAVE";

	private final static String ACTION_CANCEL =
			"com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager"
					+ ".action.CANCEL";

	// Broadcast Action Strings:
	private final static String ACTION_BROADCAST_PLAYLIST_LOADED =
			"com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager"
					+ ".broadcast.PLAYLIST_LOADED";
	/**
	 * Carries the filename and the status name that says why no playlist came back.
	 */
	private final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager"
					+ ".broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			"com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager"
					+ ".broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_BROADCAST_PLAYLIST_SAVED =
			"com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager"
					+ ".broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for every failure and cancellation; EXTRA_STATUS tells them apart.
	 */
	private final static String ACTION_BROADCAST_ERROR =
			"com.dorvivia.IslamicDuaMp3.Audio293562.PlaylistManager"
					+ ".broadcast.ERROR";
}
