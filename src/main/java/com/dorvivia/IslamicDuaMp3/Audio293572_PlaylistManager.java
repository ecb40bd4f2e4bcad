/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file with an age check, EXPAND
 * builds a new playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. Each outcome is sent as a broadcast. Intents are handled one at a
 * time in onHandleIntent on the worker thread. onStartCommand answers CANCEL on the main thread by
 * setting the cancelled flag and stopping the live file task and expander. The static
 * currentPlaylist is shared across calls: EXPAND and SAVE read it, and LOAD and EXPAND replace it.
 * Each step records its PlaylistStatus in the status field and in private SharedPreferences under
 * "STATUS", so the static getStatus helpers can read it from any context.
 */
package com.dorvivia.IslamicDuaMp3;

import android.app.IntentService;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio293572_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * It is only ever set to true, so after one CANCEL every later LOAD or EXPAND in this service
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio293572_PlaylistManager()
    {
        super("Audio293572_PlaylistManager");
    }
	
	/**
	 * Holds the file task of the latest load or save. It is replaced on each call and read from
	 * the main thread by onStartCommand and onDestroy to cancel a running load.
	 */
	private volatile Playlist.PlaylistFileTask loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file reads without being cancelled and the age check passes. A
	 * cancelled read leaves the status as the caller set it (LOADING); a read error sets NOT_FOUND
	 * or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
		Playlist playlist;

        playlist = null;
        loader = new Playlist.PlaylistFileTask();
        if(loader != null)
        {
	        try {
				// Taken before readFile, so time spent reading does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				// A cancelled read, or one that failed without throwing, skips the age check, so
				// the result stays null and the status is left unchanged.
				if((!(loader.isCancelled() || loader.hasFailed())))
				{
					final long age = now - loader.timestamp;
					// A maxAgeMillis of 0 or less disables the check. A negative age (timestamp in
					// the future) counts as stale. Example: with the 86400000 ms default, a file
					// saved 25 h ago gives STALE and no playlist.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
				        // FRESH is set only after getPlaylist has returned, so a caller reading
				        // the status never sees FRESH without a playlist in hand.
				        playlist = loader.getPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);
					}
				}
	        	
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
	        {
	             ex.printStackTrace();
	             setStatus(PlaylistStatus.ERROR_LOADING);
	        }
            
			
        }

        return playlist;
    }

	/**
	 * Reads the persisted status, so it works without a reference to the service. It returns
	 * UNKNOWN when nothing has been stored yet. Stored values come from setStatus as enum names,
	 * which is why valueOf can map them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager", Service.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	
	{
		// The instance initializer runs before the constructor body, so status is never null.
		// broadcastError and the LOAD branch rely on this when they call status.name().
		status = PlaylistStatus.UNKNOWN;
	}
	
	private volatile PlaylistStatus status;
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from the write all end in
	 * ERROR_SAVING and an ERROR broadcast. Success sets SAVED, broadcasts PLAYLIST_SAVED with the
	 * filename, and returns before reaching the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFileTask(playlist);
			if(loader != null)
			{				
		        try
				{
		        	loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", filename);
			        sendBroadcast(broadcastIntent);
			        return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is updated first, then the same value is persisted with commit(), which writes
	 * synchronously. So a receiver that calls getStatus after the broadcast that follows sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager", Service.MODE_PRIVATE);
        if(prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if(editor != null)
        	{
        		editor.putString("STATUS", newStatus.name());
        		editor.commit();
        	}
        }
	}

	/**
	 * The reason is the current status name. LOAD and save errors pass a filename, EXPAND errors
	 * pass a playlist id, and each extra is added only when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
        	broadcastIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
			broadcastIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}	
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING ||
		    	playlistStatus == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING ||
		    	playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	/**
	 * A save in progress is not touched, so the file write can finish. A running or pending load
	 * is cancelled by setting its state directly, and a running or pending expander is cancelled
	 * in every case.
	 */
	@Override
    public void onDestroy() 
	{
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
			}
		}
        if(expander != null && (expander.isRunning() || expander.isPending()))
        {
        	expander.cancel();
        }
        super.onDestroy();
    }
	
	/**
	 * Each branch first stores an in-progress status (LOADING, EXPANDING, SAVING), then a final
	 * one, so the static helpers can tell work in progress from a finished result.
	 */
	@Override
    protected void onHandleIntent(Intent intent) 
	{ 
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						                                   86400000L);
				// A missing or empty filename ends in ERROR_LOADING without any read.
				if(filename != null && !"".equals(filename))
				{ 
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				    // Cancellation is checked before the result, so a playlist read before a
				    // CANCEL arrived is discarded. The check also looks at the expander left over
				    // from an earlier EXPAND.
				    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				    {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
				    }
				    else if(playlist != null)
				    {
				        if(playlist != null)
				        {
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // currentPlaylist is replaced before the broadcast, so receivers
					        // calling getCurrentPlaylist see the loaded playlist.
					        currentPlaylist = playlist;
				            broadcastIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(broadcastIntent);				        
				        }
				    }
				    else
				    {
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					    broadcastIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.STATUS", status.name());
					    broadcastIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME", filename);
					    sendBroadcast(broadcastIntent);
				    }
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
				}
			}
			else if("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The static is copied once, so the rest of this expansion works on one playlist
				// even if currentPlaylist is replaced meanwhile.
				final Playlist fromPlaylist = currentPlaylist;
				String fromPlaylistId = null;
				if(fromPlaylist != null)
				{
					fromPlaylistId = fromPlaylist.id;

					if(cancelled)
					{
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, fromPlaylist.id);
					    return;
					}
					else
				    if(fromPlaylist != null)
					{
				        final Resources resources = getResources();
				    	if(resources != null)
				        {
				        	expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
					        if(expander != null)
					        {
				    			final int filesResId = intent.getIntExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILES_RES_ID", 0);
				    		    final String[] files = resources.getStringArray(filesResId);
				    			final int titlesResId = intent.getIntExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
				    			final String[] titles = resources.getStringArray(titlesResId);
				    			final int descriptionsResId = intent.getIntExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				    			final String[] descriptions = resources.getStringArray(descriptionsResId);
				    			final int trackTypesResId = intent.getIntExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				    			final String[] trackTypes = resources.getStringArray(trackTypesResId);
		    			    	expander.description = fromPlaylist.description;
		    			    	expander.copyright = fromPlaylist.copyright;
		    			    	expander.author = fromPlaylist.author;
		    			    	expander.version = fromPlaylist.version;
			                    playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
					        }
				        }
				    }
				}
			    
			    // When there is no current playlist, this test fails and playlist stays null, so
			    // the else branch reports ERROR_EXPANDING with a null id.
			    if(fromPlaylist != null && expander != null && expander.isCancelled())
			    {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, fromPlaylistId);
			    }
			    else
				if(playlist != null)
				{
			        setStatus(PlaylistStatus.EXPANDED);
			    	if(playlist != null)
			    	{
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcastIntent);
			    	}
				    
					final String saveAfterExpandingFilename =
				    		intent.getStringExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, because "".equals(null) is
					// false. With the flag set, savePlaylist then reports ERROR_SAVING. After a
					// save, the final status is SAVED or ERROR_SAVING rather than EXPANDED.
					final boolean saveAfterExpanding =
							!"".equals(saveAfterExpandingFilename) &&
							intent.getBooleanExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if(saveAfterExpanding)
					{
						savePlaylist(playlist, saveAfterExpandingFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, fromPlaylistId);
				}
			}
			else if("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.action.SAVE".equals(action))
			{
				// If no playlist has been loaded or expanded, currentPlaylist is null and
				// savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvivia.IslamicDuaMp3.PlaylistManager.extra.FILENAME"));
			}
			else if("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.action.CANCEL".equals(action))
			{					
				// Cancellation is handled in onStartCommand.
			}
		}
    }
	
	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect at once
	 * even while onHandleIntent is busy with an earlier intent. The CANCEL intent is still passed
	 * to super and later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    if(intent != null)
	    {
		    final String action = intent.getAction();
			if("com.dorvivia.IslamicDuaMp3.Audio293572.PlaylistManager.action.CANCEL".equals(action))
			{					
				cancelled = true;
				if(loader != null)
				{
					// Setting the state directly is what loadPlaylist later sees through
					// isCancelled.
					loader.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
	    }
	    return super.onStartCommand(intent, flags, startId);
	}    
}
