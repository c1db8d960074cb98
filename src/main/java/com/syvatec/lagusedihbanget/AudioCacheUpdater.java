package com.syvatec.lagusedihbanget;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME): in its registered map if AudioCacheService holds one, else in the map
 * read from the file, and writes the file. Reports SAVED (with KEY, PATH and the request's
 * AUTOPLAY and AUTOPLAY_INTENT), CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    int notificationId() {
        return R.id.audio_cache_updater_notification;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.KEY");
        String path = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.PATH");
        String result = "ERROR";
        if ("com.syvatec.lagusedihbanget.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            AtomicFile file = new AtomicFile(getFileStreamPath(filename));
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = read(file);
                }
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                result = write(cache, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent("com.syvatec.lagusedihbanget.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvatec.lagusedihbanget.extra.KEY", key);
        i.putExtra("com.syvatec.lagusedihbanget.extra.PATH", path);
        i.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", intent.getBooleanExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            i.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * The map saved in the file; an empty map when there is no file yet.
     */
    private static AudioCacheMap read(AtomicFile file) throws IOException {
        FileInputStream in;
        try {
            in = file.openRead();
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
        try {
            return AudioCacheMap.read(new DataInputStream(new BufferedInputStream(in)));
        } finally {
            in.close();
        }
    }
}
