/*
 * An IntentService that loads, expands and saves one Playlist on its worker thread, and keeps the
 * shared result in a static field that other code reads through getCurrentPlaylist. Progress goes
 * out two ways: setStatus writes the status field and a STATUS string in SharedPreferences, which
 * the static getStatus helpers read; broadcasts report loaded, not loaded, expanded, saved or
 * error. LOAD reads a file and checks its age. EXPAND builds a new playlist from four string-array
 * resources plus the current playlist's metadata, so it needs currentPlaylist to be set first. It
 * can then chain into a save. CANCEL is caught in onStartCommand, so it reaches the work already
 * running.
 */
package com.dorvivia.IslamicDuaMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio293557_PlaylistManager extends IntentService {

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored value is always a name() written by
	 * setStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(
				"com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			retVal = PlaylistStatus.valueOf(
					settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return retVal;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}

	public Audio293557_PlaylistManager() {
		super("Audio293557_PlaylistManager");
	}

	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread. Once set, cancelled stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFileTask loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns null and leaves the status at LOADING when the read is cancelled or fails without
	 * throwing. A maxAgeMillis of zero or less turns off the age check. A timestamp in the future
	 * gives a negative age, which counts as STALE. Example: with the default of 86400000 (one
	 * day), a file written two days ago is STALE and yields null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist retVal = null;

		loader = new Playlist.PlaylistFileTask();
		if (loader != null) {
			try {
				// The current time is taken before the read, so a slow read does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
						retVal = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retVal;
	}

	/**
	 * A null or empty filename, or no playlist, is reported as ERROR_SAVING with an error
	 * broadcast rather than an exception.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistFileTask(pl);
		if (loader != null) {
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// send status broadcast
				Intent intent = new Intent();
				intent.setAction("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set first so that broadcastError's STATUS extra matches. commit writes
	 * synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				"com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
        }
	}

	/**
	 * Sends the current status field, so callers set the status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
	// send status broadcast
		Intent intent = new Intent();
		intent.setAction("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running loader is not cancelled while the status is SAVING, so a write in progress is
		// not stopped.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD outcomes: a missing filename gives ERROR_LOADING. The cancel flag, or a
			// cancelled loader or expander, gives CANCELLED_LOADING. A null playlist gives
			// PLAYLIST_NOT_LOADED carrying the status loadPlaylist left behind, such as STALE or
			// NOT_FOUND.
			if ("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra(
						"com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					final Playlist pl = loadPlaylist(filename, maxAgeMillis);

					if (!cancelled) {
						if ((loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
							if (pl != null) {
								if (pl != null) {
									// send status broadcast
									Intent broadcast = new Intent();
									broadcast.setAction("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// The shared playlist is replaced before the broadcast goes
									// out, so receivers can read it through getCurrentPlaylist.
									setCurrentPlaylist(pl);
									broadcast.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", filename);
									sendBroadcast(broadcast);
								}
							} else {
							// send status broadcast
								Intent broadcast = new Intent();
								broadcast.setAction("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.STATUS", status.name());
								broadcast.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					final String playlistId = unexpandedPlaylist.id;

					Playlist expandedPlaylist = null;

					final int filesResId        = intent.getIntExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId       = intent.getIntExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId   = intent.getIntExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME");
					// An empty filename turns off the chained save. A null filename passes this
					// check, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						if (unexpandedPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
								if (expander != null) {
									final String[] urls         = res.getStringArray(filesResId);
									final String[] titles       = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes   = res.getStringArray(trackTypesResId);

									expander.description = unexpandedPlaylist.description;
									expander.author      = unexpandedPlaylist.author;
									expander.artwork     = unexpandedPlaylist.artwork;
									expander.category    = unexpandedPlaylist.category;
									// A null result here ends in ERROR_EXPANDING below.
									expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).getResult();
								}
							}
						}
					}

					// Cancellation is checked before the result, so a cancel that lands during
					// expand wins even if a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
						// send status broadcast
							Intent broadcast = new Intent();
							broadcast.setAction("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist now holds the expanded playlist, so a later SAVE
							// writes that one.
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else if ("com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Intents handed to onHandleIntent are queued behind the running one, so cancellation is
		// done here: the flag, the loader state and expander.cancel reach the work in progress.
		// The intent is still passed to super, and the CANCEL branch in onHandleIntent then does
		// nothing.
		if (intent != null &&
			"com.dorvivia.IslamicDuaMp3.Audio293557.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
