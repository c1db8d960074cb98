package com.syvatec.lagusedihbanget;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, one CacheItem per track URI. The saver reads a map on a
 * worker thread while the main thread changes it, so every access holds the map's lock, and
 * items leave the map only as copies.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Stands for "no map yet" (AudioCacheService.onCreate replaces it).
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FORMAT_VERSION = 1;

    public AudioCacheController.StatusListener statusListener;
    public MapListener mapListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Creates the entry if there is none. A new entry or a new state is reported to
     * statusListener.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            changed = !items.containsKey(key);
            CacheItem item = entry(key);
            changed = changed || item.state != state;
            item.state = state;
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Stores the playback position of a track the map holds.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).flagged = downloaded;
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /**
     * A file name that only this URI gets: a digest of the URI, with the URL's file extension so
     * a player can tell the format.
     */
    public String makeFileName(String key) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return name.toString();
    }

    /**
     * Where downloads are kept: the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.syvatec.lagusedihbanget/files/audio").getAbsolutePath();
    }

    /**
     * The full path of a key's file, or of a plain file name inside getDirectory() (the screens
     * pass CacheItem.fileName). "" for a key without a file and for anything else.
     */
    public String getPath(String key) {
        String name;
        synchronized (this) {
            CacheItem item = items.get(key);
            name = (item != null) ? item.fileName : key;
        }
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * A copy of the key's entry; an empty item if there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Folds the other map's entries into this one. The other map is the one that was in use, so
     * its entry wins where both hold a key.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.flagged);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeInt(item.progress);
        }
        out.flush();
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file format");
        }
        AudioCacheMap cache = new AudioCacheMap(null);
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = cache.entry(in.readUTF());
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.flagged = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
        }
        return cache;
    }
}
