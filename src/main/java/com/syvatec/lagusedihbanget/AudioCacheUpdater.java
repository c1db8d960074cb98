package com.syvatec.lagusedihbanget;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME): in its registered map if AudioCacheService holds one, else in the map
 * read from the file, and writes the file. Reports SAVED (with KEY, PATH and the request's
 * AUTOPLAY and AUTOPLAY_INTENT), CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.KEY");
        String path = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.PATH");
        String action = "com.syvatec.lagusedihbanget.AudioCacheUpdater.broadcast.ERROR";
        if ("com.syvatec.lagusedihbanget.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            AtomicFile file = new AtomicFile(getFileStreamPath(filename));
            FileOutputStream out = null;
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = read(file);
                }
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                out = file.startWrite();
                cache.write(new DataOutputStream(out));
                if (cancelled) {
                    file.failWrite(out);
                    action = "com.syvatec.lagusedihbanget.AudioCacheUpdater.broadcast.CANCELLED";
                } else {
                    file.finishWrite(out);
                    action = "com.syvatec.lagusedihbanget.AudioCacheUpdater.broadcast.SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (out != null) {
                    file.failWrite(out);
                }
            }
        }
        Intent i = new Intent(action);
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
