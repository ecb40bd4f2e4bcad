package com.dorvivia.IslamicDuaMp3;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's entries, keyed by remote URL, and the directory the downloads go to.
 * It travels as a Parcelable to AudioCacheSaver and back from AudioCacheLoader; the listener
 * stays behind. The service's receivers change it on the UI thread while the screens' tasks
 * read it on their own, so every access is synchronized.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private String directory;
    private CacheListener listener;

    public AudioCacheMap() {
        this(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dorvivia.IslamicDuaMp3/cache").getPath());
    }

    private AudioCacheMap(final String directory) {
        this.directory = directory;
    }

    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Sets the state, and tells the listener when it changed. The listener is called outside
     * the lock.
     */
    private void setState(final String key, final CacheItem.CacheState state) {
        final CacheListener l;
        synchronized (this) {
            final CacheItem item = item(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
            l = listener;
        }
        if (l != null) {
            l.onItemChanged(key, state);
        }
    }

    @Override
    public synchronized CacheItem.CacheState getType(final String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized String getDirectory() {
        return directory;
    }

    /**
     * The local file that a download of the URL key is saved to: a file under getDirectory()
     * named after the URL's last segment, after a hash of the whole URL so that equal names
     * from different places do not meet.
     */
    @Override
    public synchronized String getDownloadPath(final String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * The stored local path, or where a download would go when none is stored.
     */
    @Override
    public synchronized String getPath(final String key) {
        final String path = getString(key);
        return (path.length() > 0) ? path : getDownloadPath(key);
    }

    @Override
    public synchronized CacheItem get(final String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getString(final String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    /**
     * One listener at a time; null removes it.
     */
    @Override
    public synchronized void addListener(final CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public void putWithType(final String key, final CacheItem.CacheState type) {
        setState(key, type);
    }

    @Override
    public void putIntWithType(final String key, final int value, final CacheItem.CacheState type) {
        synchronized (this) {
            item(key).value = value;
        }
        setState(key, type);
    }

    @Override
    public synchronized void putString(final String key, final String value) {
        item(key).path = (value != null) ? value : "";
    }

    @Override
    public synchronized void putInt(final String key, final int value) {
        item(key).value = value;
    }

    @Override
    public synchronized void putBoolean(final String key, final boolean value) {
        item(key).expired = value;
    }

    @Override
    public synchronized boolean remove(final String key) {
        return items.remove(key) != null;
    }

    /**
     * Writes the directory and every entry; read gives them back. AudioCacheSaver stores this,
     * and the parcel carries the same bytes.
     */
    synchronized void write(final DataOutput out) throws IOException {
        out.writeUTF(directory);
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.expired);
            out.writeUTF(item.path);
            out.writeInt(item.value);
        }
    }

    static AudioCacheMap read(final DataInput in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(in.readUTF());
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.item(in.readUTF());
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (final IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.expired = in.readBoolean();
            item.path = in.readUTF();
            item.value = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (final IOException e) {
            throw new IllegalStateException(e); // a ByteArrayOutputStream does not fail
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (final IOException e) {
                throw new IllegalStateException(e); // the bytes came from writeToParcel
            }
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
