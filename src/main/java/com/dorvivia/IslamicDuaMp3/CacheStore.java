/*
 * Declares a keyed store of cached entries, each with a CacheItem.CacheState, offering typed puts,
 * removal, file path lookups and registration of a listener interface.
 */
package com.dorvivia.IslamicDuaMp3;

public interface CacheStore {
    CacheItem.CacheState getType(String key);
    boolean contains(String key);
    String getDirectory();
    String getDownloadPath(String key);
    String getPath(String key);
    CacheItem get(String key);
    String getString(String key);
    
    void addListener(CacheListener cacheListener);
    void putWithType(String key, CacheItem.CacheState type);
    void putIntWithType(String key, int value, CacheItem.CacheState type);
    void putString(String key, String value);
    void putInt(String key, int value);
    void putBoolean(String key, boolean value);
    boolean remove(String key);
    
    /**
     * Receives a key together with its CacheItem.CacheState when an item changes.
     */
    interface CacheListener {
        void onItemChanged(String key, CacheItem.CacheState type);
    }
}
