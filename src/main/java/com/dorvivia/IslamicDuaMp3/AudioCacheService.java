/*
 * Keeps a map from audio resources to local files and drives the related work by starting other
 * services and listening to their broadcasts. Start intents and bound clients ask for a download,
 * a delete, or a save or load of the map file. Each request starts FileDownloader, AudioCacheSaver
 * or AudioCacheLoader, and the three inner receivers fold the result broadcasts back into the map
 * and into the service's own state fields. Every item change the map reports is rebroadcast as a
 * status change and passed to one registered listener. A request to switch cache files saves the
 * current map first and loads the new file only after that save reports back.
 */
package com.dorvivia.IslamicDuaMp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound callers reach the map through the CacheStore methods at the bottom. Each forwards to the
 * current map or returns an empty default when there is no map, so callers need not check whether
 * a load has finished.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Name of the cache file whose contents are in the map. It is set only when a load succeeds
     * and stays empty until then, which requestCache reads as nothing loaded yet.
     */
    private String cacheFileName = "";
    /**
     * The single file waiting to be loaded once the running save finishes. A newer request
     * overwrites it, so at most one file waits.
     */
    private String pendingFileName = "";
    /**
     * Replaced as a whole by the map carried in each successful load broadcast, and set to null in
     * onDestroy.
     */
    private CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private boolean saving;
    /**
     * File whose save is in flight, or empty. saveCacheFile refuses a second save of the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Only one outside listener is kept; addListener replaces it.
     */
    private CacheListener listener;
    private boolean loading;
    /**
     * File whose load is in flight, or empty; it works like savingFileName but for loads and the
     * loader receiver.
     */
    private String loadingFileName;
    /**
     * Created and registered in onCreate, then unregistered and nulled in onDestroy; the null
     * checks keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Each bind returns a new binder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The field initialiser has already made a map, so this replaces it only when it is null
        // or the shared EMPTY map and leaves a real map in place.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // The forwarding listener turns every item change into a STATUS_CHANGE broadcast and then
        // hands it to the outside listener, if one is set. It is attached again whenever a load
        // swaps in a new map.
        cache.addListener(new CacheListener() {
            @Override
            public void onItemChanged(final String file, final CacheItem.CacheState state) {
                // just rebroadcast the signal for our listeners.
                broadcastStatus(file, state);
                
                if (listener != null) {
                    listener.onItemChanged(file, state);
                }
            }
        });
        
        
        // Registered in onCreate, which runs before any start command, so the four FileDownloader
        // outcomes are heard for every download this service starts.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dorvivia.IslamicDuaMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvivia.IslamicDuaMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
            
        // Saver results drive the switch between cache files, so the saving state is reset when
        // this receiver is registered.
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dorvivia.IslamicDuaMp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }         
        
        // Loader results replace the map, so the loading state is reset when this receiver is
        // registered.
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dorvivia.IslamicDuaMp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvivia.IslamicDuaMp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }         
    } 

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results of work still running are no longer applied
        // to this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        
        // The map is saved before it is dropped, because saveCacheFile does nothing once cache is
        // null. With no file loaded the name is empty and nothing is saved.
        saveCacheFile(cacheFileName);
        
        // Detaches the forwarding listener before the map is released.
        if (cache != null) {
            cache.addListener(null);
        }
        cache = null;
    }
    
    
    /**
     * The entry point for all 'start' operations into this service. 
     * Every request should contain an action string, which selects the 
     * operation to perform.
     * 
     * 
     * Action String (see below) 	 Description
     * com.dorvivia.IslamicDuaMp3.AudioCache.action.START
     *   Only starts the service; nothing else is done.
     * 
     * com.dorvivia.IslamicDuaMp3.AudioCache.action.SAVE_CACHE
     *   Tells the service to save the current cache to the named cache 
     *   file (or the default cache file), if that file is not already in 
     *   the process of being saved.
     *   
     * com.dorvivia.IslamicDuaMp3.AudioCache.action.LOAD_CACHE
     *   Tells the service to load the named cache file (or the default 
     *   cache file), if that file is not in the process of being loaded.
     * 
     * com.dorvivia.IslamicDuaMp3.AudioCache.action.DOWNLOAD
     *   This is the bread and butter of the cache service. The primary 
     *   purpose is to download an audio resource and store it locally. 
     * 
     * com.dorvivia.IslamicDuaMp3.AudioCache.action.DELETE
     *   This will delete the local copy of a given resource that is 
     *   known to the cache.
     * 
     * com.dorvivia.IslamicDuaMp3.AudioCache.action.SET_ITEM
     *   Accepted, but currently ignored.
     * 
     * 
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // START_NOT_STICKY is returned below, so the system does not recreate this service with a
        // null intent after killing it.
        String intentAction = intent.getAction();
        if (intentAction.equals("com.dorvivia.IslamicDuaMp3.AudioCache.action.START")) {
        }
        else if (intentAction.equals("com.dorvivia.IslamicDuaMp3.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the default cache file name. The
            // save goes through saveCacheFile, so a save already running for that name is not sent
            // again.
            String file = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "com.dorvivia.IslamicDuaMp3_cache.dat";
            }
            saveCacheFile(file);
        }
        else if (intentAction.equals("com.dorvivia.IslamicDuaMp3.AudioCache.action.LOAD_CACHE")) {
            // Unlike requestCache, this loads directly without saving the current map first. A
            // load already running for the same name is not repeated.
            String file = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "com.dorvivia.IslamicDuaMp3_cache.dat";
            }
            loadCacheFile(file);
        }
        else if (intentAction.equals("com.dorvivia.IslamicDuaMp3.AudioCache.action.SET_ITEM")) {
        }
        else if (intentAction.equals("com.dorvivia.IslamicDuaMp3.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI gives null, which downloadAudio turns into a false result; both
            // flags default to false.
            final String url = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dorvivia.IslamicDuaMp3.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY", false);
            downloadAudio(url, overwrite, autoplay);
        }
        else if (intentAction.equals("com.dorvivia.IslamicDuaMp3.AudioCache.action.DELETE")) {
            // Deleting only the local copy keeps the uri in the map, so a later download can use
            // it again.
            final String url = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI");
            deleteItem(url);
        }
        
        return START_NOT_STICKY;
    }
    

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }


    /**
     * The client will ask the service to load a given cache file from the app's
     * private files. If the file is already loaded, nothing happens. If no file is
     * loaded yet, the file is loaded right away. Otherwise the currently loaded
     * cache is saved first, and the requested file is loaded once that save has
     * finished. Only the last requested file waits for loading; earlier 
     * requests are replaced by new ones.
     * 
     * @param filename the name of a file in the app's private files.
     */
    public final void requestCache(final String filename) {
        // An empty name is ignored. Example: with a.dat loaded, requesting b.dat stores b.dat as
        // pending and saves a.dat, and the SAVED broadcast for a.dat then loads b.dat. If a save
        // of a.dat is already running, no second save is sent and b.dat waits for that save's
        // result. Requesting a.dat again clears any pending file instead.
        if (filename.length() > 0) {
            if (cacheFileName == null || cacheFileName.length() == 0) {
                loadCacheFile(filename);
            }
            else {
                if (!filename.equals(cacheFileName)) {
                    // queue up the filename request; the current cache is 
                    // saved first, and the queued file is loaded in the 
                    // onReceive callback of the AudioCacheSaverReceiver class.
                    pendingFileName = filename;
                    saveCacheFile(cacheFileName);
                }
                else {
                    // nothing else to do; the file is already loaded.
                    pendingFileName = "";
                }
            }
        }
    }
    
    
    /**
     * Sends the whole map to AudioCacheSaver as an extra, which needs the map to be an
     * AudioCacheMap. It skips empty names, a missing map, and a name whose save is already in
     * flight; the result comes back through AudioCacheSaverReceiver.
     */
    private void saveCacheFile(final String file) {
        if (file != null && file.length() > 0 && 
                cache != null && !file.equals(savingFileName)) 
        {
            final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            saveIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saveIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME", file);
            saving = true;
            savingFileName = file;
            startService(saveIntent);
        }
    }
    
    /**
     * Starts AudioCacheLoader for the file unless the name is empty, there is no map, or that file
     * is already loading. The map itself is replaced only when AudioCacheLoaderReceiver gets
     * LOADED.
     */
    final void loadCacheFile(final String file) {
        if (file != null && file.length() > 0 && 
                cache != null && !file.equals(loadingFileName)) 
        {
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME", file);
            loading = true;
            loadingFileName = file;
            startService(loadIntent);
            
            // no need to bother queuing this file; we already have it loading.
            if(file.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }
    
    
    /**
     * Requests the AudioCacheService to begin the downloading process 
     * whereupon it will store the downloaded result. This function is 
     * basically a light-weight wrapper around the FileDownloader service 
     * that makes the work it's doing affect the cache map.
     * 
     * @param uri the resource to download
     * @param overwrite whether to download again although a local copy exists
     * @param autoplay passed on with the download broadcasts
     * @return true if the item was already cached or the download was started
     */
    public final boolean downloadAudio(final String uri, final boolean overwrite, final boolean autoplay) {
        // Returns false for a missing map or an empty uri.
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        
        // Only a known uri whose recorded path still exists on disk counts as cached; a known uri
        // whose file is gone falls through and is downloaded again. Example: uri U mapped to an
        // existing file P with overwrite false marks U READY, broadcasts ALREADY_IN_CACHE with U
        // and P, and returns true without starting FileDownloader.
        if (!overwrite && cache.contains(uri)) {
            final String path = cache.getString(uri);
            final File fileHandle = new File(path);
            if (fileHandle.exists()) {
                cache.putWithType(uri, CacheItem.CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction("com.dorvivia.IslamicDuaMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", uri);
                intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.TO_PATH", path);
                intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
                
        // Without available storage nothing is queued and false is returned. Otherwise the item is
        // marked QUEUED, the cache directory is created if missing, and the path from
        // getDownloadPath is stored for the uri before FileDownloader is started. The receiver
        // later moves the item to DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR.
        if (FileDownloadPolicy.isStorageAvailable()) {
            cache.putWithType(uri, CacheItem.CacheState.QUEUED);
            final File directory = new File(cache.getDirectory());
            directory.mkdirs();
            final String path = cache.getDownloadPath(uri);
            cache.putString(uri, path);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", uri);
            // The destination is read back from the map, so FileDownloader writes to the path the
            // map now holds for this uri.
            intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.TO_PATH", cache.getString(uri));
            intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.OVERWRITE", overwrite);
            final ArrayList<String> bad_mimetypes = new ArrayList<String>();
            bad_mimetypes.add("text/html");
            intent.putStringArrayListExtra("com.dorvivia.IslamicDuaMp3.extra.UNACCEPTABLE_MIME_TYPES", bad_mimetypes);
            startService(intent);
            // True here means only that the download was started, not that it finished.
            return true;
        }
        
        return false;
    }    
    

    public final void cancelDownload(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0) { return; }

        // Only an item in the DOWNLOADING state gets a CANCEL request to FileDownloader; for
        // QUEUED or any other state nothing is sent. The item becomes CANCELLED only when
        // FileDownloader broadcasts CANCELLED.
        final CacheItem.CacheState state = cache.getType(uri);
        if (state == CacheItem.CacheState.QUEUED) {
        }
        else if (state == CacheItem.CacheState.DOWNLOADING) {
            final Intent intent = new Intent("com.dorvivia.IslamicDuaMp3.FileDownloader.action.CANCEL", null, getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", uri);
            startService(intent);
        }
    }    
    
    public final boolean deleteItem(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false; 
        }

        // Returns false when storage is unavailable or the uri is unknown. It returns true
        // otherwise, including when the recorded path is empty and nothing changes.
        if (FileDownloadPolicy.isStorageAvailable() && cache.contains(uri)) {
            final String path = cache.getString(uri);
            if (path != null && path.length() > 0) {
                final File fileHandle = new File(path);
                if (fileHandle.exists()) {
                    // The file is deleted by a FileDeleteTask, so true is returned before the
                    // deletion finishes. The callback then marks the item as not downloaded and
                    // READY and broadcasts DELETED, or broadcasts ERROR with a message naming the
                    // path.
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean status) {
                            if (status) {
                                cache.putBoolean(uri, false);
                                cache.putWithType(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else {
                    // the file doesn't exist; update the cache to reflect this
                    cache.putBoolean(uri, false);
                    cache.putWithType(uri, CacheItem.CacheState.READY);
                }
            }
        }
        else {
            return false;
        }

        return true;        
    }
    
    
    /**
     * Sends ERROR with an empty FILE and no message, for failures that carry no uri, such as a
     * failed save or load.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorvivia.IslamicDuaMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FILE", "");
        sendBroadcast(intent);        
    }

    /**
     * Sends ERROR carrying both the uri and a readable message, unlike the variant without
     * arguments.
     */
    private void broadcastError(final String uri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.dorvivia.IslamicDuaMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FILE", uri);
        sendBroadcast(intent);
    }
    
    private void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvivia.IslamicDuaMp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.TO_PATH", toPath);
        sendBroadcast(intent);        
    }
    
    /**
     * Tells listeners where an item in progress will be written.
     */
    private void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.dorvivia.IslamicDuaMp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    
    /**
     * Carries the source uri, the local path and the autoplay flag taken from the download
     * broadcast.
     */
    private void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.dorvivia.IslamicDuaMp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.TO_PATH", toPath);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    
    /**
     * Used for cancelled saves and loads, so it carries a cache file name rather than a uri.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dorvivia.IslamicDuaMp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME", filename);
        sendBroadcast(intent);        
    }
    
    
    /**
     * STATUS is sent as the enum constant's name, so receivers get the state as text.
     */
    final void broadcastStatus(final String file, final CacheItem.CacheState state) {
        final Intent intent = new Intent();
        intent.setAction("com.dorvivia.IslamicDuaMp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.STATUS", state.name());
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.FILE", file);
        sendBroadcast(intent);
    }

    
    /**
     * The CacheStore methods below forward to the current map. With no map each read returns
     * false, an empty string, CacheItem.empty() or NONE, and each write is dropped.
     */
    @Override
    public final boolean contains(String key) {
        return (cache != null) ? cache.contains(key) : false;
    }

    @Override
    public final boolean remove(String key) {
        return (cache != null) ? cache.remove(key) : false;
    }

    /**
     * Stores the one outside listener instead of adding it to the map. The map's forwarding
     * listener calls it, so it carries over when a load swaps the map. A new call replaces the old
     * listener and null removes it.
     */
    @Override
    public final void addListener(CacheListener l) {
        listener = l;
    }

    @Override
    public final String getDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    @Override
    public final void putWithType(String key, CacheItem.CacheState type) {
        if (cache != null) {
            cache.putWithType(key, type);
        }
    }

    @Override
    public final void putIntWithType(String key, int value, CacheItem.CacheState type) {
        if (cache != null) {
            cache.putIntWithType(key, value, type);
        }
    }

    @Override
    public final void putString(String key, String value) {
        if (cache != null) {
            cache.putString(key, value);
        }
    }

    @Override
    public final void putBoolean(String key, boolean value) {
        if (cache != null) {
            cache.putBoolean(key, value);
        }
    }

    @Override
    public final void putInt(String key, int value) {
        if (cache != null) {
            cache.putInt(key, value);
        }
    }

    @Override
    public final CacheItem get(String key) {
        return (cache != null) ? cache.get(key) : CacheItem.empty();
    }
    
    @Override
    public final CacheItem.CacheState getType(String key) {
        return (cache != null) ? cache.getType(key) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getString(String key) {
        return (cache != null) ? cache.getString(key) : "";
    }

    @Override
    public final String getPath(String key) {
        return (cache != null) ? cache.getPath(key) : "";
    }

    @Override
    public final String getDownloadPath(String key) {
        return (cache != null) ? cache.getDownloadPath(key) : "";
    }
    
    /**
     * Every outcome for the file being saved clears the saving state and then starts the pending
     * load, so a failed or cancelled save still lets the queued file load. Results for any other
     * name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.dorvivia.IslamicDuaMp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                    final String filename = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME");
                    // SAVED is rebroadcast under the AudioCache action before the pending load
                    // starts.
                    if (filename != null && filename.equals(savingFileName)) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dorvivia.IslamicDuaMp3.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                        
                        saving = false;
                        savingFileName = "";
                        // The pending name is cleared after loadCacheFile, so a request made
                        // during this save is used only once.
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadCacheFile(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
                else if ("com.dorvivia.IslamicDuaMp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    final String filename = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME");
                    if (filename != null && filename.equals(savingFileName)) {
                        broadcastCancelled(filename);
                        saving = false;
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadCacheFile(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
                else if ("com.dorvivia.IslamicDuaMp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    final String filename = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME");
                    if (filename != null && filename.equals(savingFileName)) {
                        broadcastError();
                        saving = false;
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadCacheFile(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
        }
    }    

    /**
     * Only results for the file currently loading are applied. On CANCELLED or ERROR the map and
     * cacheFileName keep their previous values.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.dorvivia.IslamicDuaMp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                    final String filename = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFileName)) {
                        // The loaded file becomes the current one, so later requestCache calls
                        // compare against it and onDestroy saves the map back to it.
                        cacheFileName = filename;
                        // The map carried in the broadcast replaces the current map object.
                        cache = (AudioCacheMap) intent.getParcelableExtra("com.dorvivia.IslamicDuaMp3.extra.AUDIO_CACHE");
                        // no need to keep this file queued; it is loaded now.
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        
                        // The new map has to get the forwarding listener again; without it item
                        // changes would stop reaching STATUS_CHANGE broadcasts and the outside
                        // listener.
                        cache.addListener(new CacheListener() {
                            @Override
                            public void onItemChanged(final String file, final CacheItem.CacheState state) {
                                // just rebroadcast the signal for our listeners.
                                broadcastStatus(file, state);
                                
                                if (listener != null) {
                                    listener.onItemChanged(file, state);
                                }
                            }
                        });
                        
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dorvivia.IslamicDuaMp3.AudioCache.broadcast.LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                        
                        // The loading state is cleared last, after the LOADED broadcast has gone
                        // out.
                        loading = false;
                        loadingFileName = "";
                    }
                }
                else if ("com.dorvivia.IslamicDuaMp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    final String filename = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loading = false;
                        loadingFileName = "";
                    }
                }
                else if ("com.dorvivia.IslamicDuaMp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    final String filename = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loading = false;
                        loadingFileName = "";
                    }
                }
        }
    }    
    
    
    /**
     * Broadcasts for a uri that is not in the map are ignored, so only downloads known to this map
     * change item states.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvivia.IslamicDuaMp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.TO_PATH");
                    cache.putWithType(fromUri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            
            // A finished download sets the item's flag to true and its state to DOWNLOADED, and
            // the autoplay flag from the broadcast is passed on.
            if ("com.dorvivia.IslamicDuaMp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.TO_PATH");
                    cache.putBoolean(fromUri, true);
                    cache.putWithType(fromUri, CacheItem.CacheState.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.dorvivia.IslamicDuaMp3.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
            else if ("com.dorvivia.IslamicDuaMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // A cancelled download only changes the item's state to CANCELLED; no separate
                    // AudioCache broadcast is sent here.
                    cache.putWithType(fromUri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.dorvivia.IslamicDuaMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // The item is marked ERROR before any error broadcast goes out.
                    cache.putWithType(fromUri, CacheItem.CacheState.ERROR);
                    final String message = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.ERROR_MESSAGE");
                    if (message == null || message.length() <= 0) {
                        broadcastError(); // error, but no message to report.
                    }
                    else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.dorvivia.IslamicDuaMp3.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dorvivia.IslamicDuaMp3.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.dorvivia.IslamicDuaMp3.extra.FILE", fromUri);
                        sendBroadcast(broadcast);
                    }
                }
            }
        }
    }
}
