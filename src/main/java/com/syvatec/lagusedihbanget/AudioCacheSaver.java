package com.syvatec.lagusedihbanget;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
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
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification a saver shows while it is in the foreground; AudioCacheUpdater's too. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .build();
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
        String action = "com.syvatec.lagusedihbanget.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            AtomicFile file = new AtomicFile(getFileStreamPath(filename));
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                cache.write(new DataOutputStream(out));
                if (cancelled) {
                    file.failWrite(out);
                    action = "com.syvatec.lagusedihbanget.AudioCacheSaver.broadcast.CANCELLED";
                } else {
                    file.finishWrite(out);
                    action = "com.syvatec.lagusedihbanget.AudioCacheSaver.broadcast.SAVED";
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
        i.putExtra("com.syvatec.lagusedihbanget.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
