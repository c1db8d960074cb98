package com.syvatec.lagusedihbanget;

import android.app.PendingIntent;

/**
 * What a screen asks of the cache service once it is bound: downloads, deletes and the per-track
 * cache entries, keyed by the track's URI.
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setStatus(String key, CacheItem.CacheState status);

    void setProgress(String key, int progress);

    boolean start(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean isCached(String fromUri);

    boolean queueDownload(String url);

    String getFilePath(String fromUri);

    void setFlag(String key, boolean value);
}
