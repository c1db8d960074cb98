/*
 * Loads a saved cache file on the service's worker thread and reports the outcome by local
 * broadcast. The action starts as ERROR and changes only on success, cancellation or a missing
 * file, so any other IOException reports ERROR. The cancelled flag is checked once, after reading,
 * and a cancelled load never registers its map.
 */
package com.syvatec.lagusedihbanget;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new map, registers it with
 * AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FILENAME");
        String action = "com.syvatec.lagusedihbanget.AudioCacheLoader.broadcast.ERROR";
        FileInputStream in = null;
        try {
            in = new AtomicFile(getFileStreamPath(filename)).openRead();
            // A wrong format version or an unknown state name throws IOException, which reports
            // ERROR.
            AudioCacheMap cache = AudioCacheMap.read(new DataInputStream(new BufferedInputStream(in)));
            if (cancelled) {
                action = "com.syvatec.lagusedihbanget.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                // AudioCacheService takes the loaded map from its registry when LOADED arrives.
                AudioCacheService.registerCache(filename, cache);
                action = "com.syvatec.lagusedihbanget.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.syvatec.lagusedihbanget.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvatec.lagusedihbanget.extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed back as the request gave it, false when absent.
        i.putExtra("com.syvatec.lagusedihbanget.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.syvatec.lagusedihbanget.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
