package com.syvatec.lagusedihbanget;

/**
 * One track's entry in an AudioCacheMap. The map hands out copies, so changing one changes
 * nothing in the map.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Set while the downloaded file is kept (AudioCacheService.setFlag).
     */
    public boolean flagged;
    /**
     * The downloaded file's name inside the cache directory; AudioCacheService.getFilePath gives
     * its full path.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * The stored playback position.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.flagged = flagged;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
