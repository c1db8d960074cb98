package com.syvatec.lagusedihbanget;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCache) to that file in the
 * app's files and reports SAVED, CANCELLED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    /** The id of the notification shown while in the foreground. */
    int notificationId() {
        return R.id.audio_cache_saver_notification;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(notificationId(), new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.status_saving_cache))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = (cache != null) ? write(cache, new AtomicFile(getFileStreamPath(filename))) : "ERROR";
        Intent i = new Intent("com.syvatec.lagusedihbanget.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvatec.lagusedihbanget.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Writes the map over the file; the old file stays when the service is destroyed meanwhile or
     * the write fails. Gives the last word of the reply: SAVED, CANCELLED or ERROR.
     */
    String write(AudioCacheMap cache, AtomicFile file) {
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            cache.write(new DataOutputStream(out));
            if (cancelled) {
                file.failWrite(out);
                return "CANCELLED";
            }
            file.finishWrite(out);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            if (out != null) {
                file.failWrite(out);
            }
            return "ERROR";
        }
    }
}
