/*
 * Keeps an AudioCacheMap that records, per source URI, where an audio download is stored and what
 * state it is in. Starts downloads through FileDownloader and relays their outcomes to the rest of
 * the app as local broadcasts. Commands arrive through onStartCommand or the AudioCacheController
 * methods, and results come back through four local receivers for the downloader, saver, loader
 * and updater services, registered in onCreate and removed in onDestroy. A static filename-to-map
 * registry lets those services reach a map by name. While counted downloads run, the service holds
 * a foreground progress notification; when the count falls back to zero, it saves the map if it
 * changed since the last save and leaves the foreground.
 */
package com.syvatec.lagusedihbanget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController over the field cache, so every controller call is a no-op or
 * returns a default once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Source URIs that start() has handed to the downloader or that a DOWNLOADING broadcast
     * reported, with no result yet. Each removal sets the field back to null when the set empties,
     * and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download that start() sends to the downloader. Lowered by a DOWNLOADED,
     * CANCELLED or ERROR result for a counted download, and clamped at 0. Reaching 0 saves any
     * changes and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Set in onCreate and used both for the channel and for progress updates posted under the
     * foreground notification id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so whatever an earlier download set on it
     * (text, progress) stays until overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The four receivers are created and registered once in onCreate and set to null after
     * unregistering in onDestroy; the null checks stop a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so the registry outlives any single service instance; null until the first
     * registerCache call. ConcurrentHashMap rejects null keys and values, which is why
     * registerCache removes instead of putting a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Name of the cache file the current map belongs to; empty until selectFile or a load sets it.
     * It is sent with each download so that results can be matched back to this map.
     */
    private String currentFileName = "";
    /**
     * A load to run once the in-flight save finishes; the saver receiver loads it and clears it.
     */
    private String queuedFileName = "";

    /**
     * isChanged compares these two stamps: a status change, a merge or a load stamps
     * lastChangeTime, and only a SAVED result from the saver stamps lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    /**
     * Names of the save and load in flight, empty when none; starting a second save or load of the
     * same name is skipped, and results for other names are ignored.
     */
    private String savingFileName;
    private String loadingFileName;

    /**
     * External listener that statusListener forwards each status change to when non-null.
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Ignores a null or empty name, creates the registry on first use, and removes the entry when
     * cache is null. Example: registerCache("a", m) then registerCache("a", null) leaves no map
     * under "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
            if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }

    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Turns the map's delete results into a DELETED broadcast on success or an ERROR broadcast
     * carrying the localized "unable to delete" message with the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Package-private and created with the instance; onCreate replaces it when it is null or
     * AudioCacheMap.EMPTY, and onDestroy sets it to null, which is why every user checks for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Attached to each map this service makes current, so every status change in the map passes
     * through here.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState newStatus) {
            // Stamping the time makes isChanged true, so the next saveIfChanged (for example when
            // the active download count reaches zero) writes the map out.
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.syvatec.lagusedihbanget.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name string, so receivers have to use
            // CacheItem.CacheState.valueOf to turn it back into a state.
            i.putExtra("com.syvatec.lagusedihbanget.extra.STATUS", newStatus.name());
            i.putExtra("com.syvatec.lagusedihbanget.extra.FILE", filename);
            broadcastManager.sendBroadcast(i);
            if (listener != null) {
                listener.onStatusChanged(filename, newStatus);
            }
        }
    };

    /**
     * Delegates to the current map, whose statusListener then stamps the change time and
     * broadcasts STATUS_CHANGE.
     */
    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Delegates progress to the map; nothing is broadcast from here.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Obtained in onCreate; every broadcast and receiver in this service is local to the app's
     * process.
     */
    LocalBroadcastManager broadcastManager;


    /**
     * True when a status change, merge or load happened after the last confirmed save. Example:
     * change at 1200 ms, saved at 1000 ms gives true; both stay 0 before anything happens, which
     * gives false.
     */
    private boolean isChanged() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * Each one is applied to the current map only when the download was started for the current
     * cache file or the map already holds an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFile = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.AUDIO_CACHE_FILENAME");
            // A download counts as current when the cache file name it carries equals
            // currentFileName; downloads started by start() always carry currentFileName.
            boolean current = (cacheFile != null && cacheFile.equals(currentFileName));
            // Reports an actual transfer start: the status moves to DOWNLOADING, the URI is marked
            // pending, and an AudioCache DOWNLOADING broadcast repeats the URI and target path for
            // listeners.
            if ("com.syvatec.lagusedihbanget.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // The set keeps one copy, so a URI that start() already added stays a
                        // single entry.
                        addPending(fromUri);
                        Intent i = new Intent();
                        i.setAction("com.syvatec.lagusedihbanget.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", fromUri);
                        i.putExtra("com.syvatec.lagusedihbanget.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }

            // A plain if rather than else-if; the actions are distinct, so at most one branch of
            // this receiver runs per broadcast.
            if ("com.syvatec.lagusedihbanget.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.TO_PATH");
                        // The downloaded flag is set before the status so that anything reacting
                        // to the DOWNLOADED status already sees the flag set.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent travels with the download's broadcast; a
                        // cancelled PendingIntent is ignored and does not stop the rest of the
                        // handling.
                        if (intent.getBooleanExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the URI leaves pendingDownloads, because isPending would
                        // return false after the removal.
                        boolean decr = (current || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

 
                        // Lowers the count and, when no counted download is left, saves changes
                        // and removes the foreground notification. Example: two started downloads
                        // give 2; the first result leaves 1 and stays in the foreground, the
                        // second reaches 0, calls saveIfChanged and stopForeground(true).
                        if (decr) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!current) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.TO_PATH");
                        if (cacheFile != null && cacheFile.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    // Hands the finished download to AudioCacheUpdater with the
                                    // original extras plus cache file name, key and path. This
                                    // also runs when the current map merely held the URI, so both
                                    // maps get updated.
                                    Intent updating = new Intent("com.syvatec.lagusedihbanget.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updating.putExtras(intent.getExtras());
                                    }
                                    updating.putExtra("com.syvatec.lagusedihbanget.extra.AUDIO_CACHE_FILENAME", cacheFile);
                                    updating.putExtra("com.syvatec.lagusedihbanget.extra.KEY", fromUri);
                                    updating.putExtra("com.syvatec.lagusedihbanget.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updating);
                                }
                            }
                        }
                    }                                                                                       
                }
            } else if ("com.syvatec.lagusedihbanget.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates only the progress notification; no status change or broadcast comes from
                // progress. Reusing the foreground notification id replaces the notification in
                // place.
                String fromUri = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.syvatec.lagusedihbanget.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.syvatec.lagusedihbanget.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.TO_PATH");
                        // Shows only the last path segment. Example: "/data/audio/song.mp3" gives
                        // "song.mp3"; "C:\\a\\b.mp3" has no '/' and so is split at the backslash,
                        // giving "b.mp3"; a path with neither separator is shown whole.
                        String basePath = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos < 0) {
                                basePath = toPath;
                            } else {
                                basePath = toPath.substring(pos + 1);
                            }
                        }
                        Notification n = getNotificationBuilder()
                                .setContentText(basePath)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.syvatec.lagusedihbanget.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Marks the item CANCELLED; the pending set and the active count are only touched
                // for current or pending downloads, so a foreign cancellation never lowers the
                // count.
                String fromUri = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.syvatec.lagusedihbanget.FileDownloader.broadcast.ERROR".equals(action)) {
                // Marks the item ERROR and relays the downloader's message in the FILE extra of an
                // ERROR broadcast; without a message, broadcastError sends FILE as an empty
                // string.
                String fromUri = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String msg = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.syvatec.lagusedihbanget.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.syvatec.lagusedihbanget.extra.FILE", msg);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        // Same bookkeeping as CANCELLED: remove from pending and lower the count,
                        // saving and leaving the foreground at zero.
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Accepts saver results only for the name in savingFileName; each outcome clears that name so
     * a new save can start, and then runs any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a SAVED result stamps lastSavedTime, so after a cancelled or failed save
            // isChanged stays true and the next saveIfChanged tries again.
            if ("com.syvatec.lagusedihbanget.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamped when the result arrives, so isChanged stays false until a later
                    // status change, merge or load stamps lastChangeTime.
                    lastSavedTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.syvatec.lagusedihbanget.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.syvatec.lagusedihbanget.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.syvatec.lagusedihbanget.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save is relayed as an AudioCache CANCELLED broadcast with the file
                // name; lastSavedTime is left alone.
                String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.syvatec.lagusedihbanget.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save is relayed as a generic ERROR broadcast with an empty FILE extra.
                String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Builds the shared builder on first use for the "audio_cache" channel that onCreate creates
     * on API 26 and later. The ongoing flag keeps the notification from being swiped away, and
     * alerting only once keeps progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each bind gets a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the map, then registers the four
     * receivers. These results can only reach the service after onCreate has run.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one is low importance, without
        // lights, vibration or badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // Replaces a missing map or the EMPTY map with a fresh one before the status listener is
        // attached, so the listener is never set on the EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvatec.lagusedihbanget.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syvatec.lagusedihbanget.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syvatec.lagusedihbanget.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syvatec.lagusedihbanget.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syvatec.lagusedihbanget.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvatec.lagusedihbanget.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syvatec.lagusedihbanget.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syvatec.lagusedihbanget.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight name here means no save is considered running when the
                // service starts.
                savingFileName = "";
            }

        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvatec.lagusedihbanget.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syvatec.lagusedihbanget.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syvatec.lagusedihbanget.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syvatec.lagusedihbanget.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // The updater receiver completes downloads that FileDownloaderReceiver passed on to
        // AudioCacheUpdater.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvatec.lagusedihbanget.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syvatec.lagusedihbanget.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syvatec.lagusedihbanget.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first so that no late result touches a service being torn down,
     * then saves pending changes and detaches the map's listeners.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveIfChanged lets startSave start a save even when
            // one was in flight for the same name.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The map stays registered under its name by startSave after the field below is cleared,
        // so the saver can still reach it by name.
        saveIfChanged();

        // Detaching both listeners stops the map, which the static registry may still hold, from
        // calling back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, which must be non-null because equals is called on it
     * directly. Returning START_NOT_STICKY means the system does not restart the service after
     * killing it with no pending starts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.syvatec.lagusedihbanget.AudioCache.action.START")) {
            // starting the service is all that is needed
        } else if (action.equals("com.syvatec.lagusedihbanget.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to currentFileName. With ONLY_IF_CHANGED absent
            // or false the save always starts; with it true, only when isChanged reports a change.
            String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            if (!intent.getBooleanExtra("com.syvatec.lagusedihbanget.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.syvatec.lagusedihbanget.AudioCache.action.LOAD_CACHE")) {
            // Falls back to currentFileName like SAVE_CACHE; loadFile ignores the request if the
            // name is still empty.
            String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.syvatec.lagusedihbanget.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.syvatec.lagusedihbanget.AudioCache.action.DOWNLOAD")) {
            // Starts a download from the intent's extras; an absent AUTOPLAY_INTENT arrives as
            // null and is simply not forwarded.
            start(intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FROM_URI"),
                    intent.getBooleanExtra("com.syvatec.lagusedihbanget.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.syvatec.lagusedihbanget.AudioCache.action.DELETE")) {
            // Deletes the downloaded file for the given URI, if the map lists it as cached.
            deleteCachedFile(intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under the given name through startSave.
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. The map is
     * registered under the name before the saver starts so that getCache can return it for that
     * name; starting it as a foreground service requires it, from API 26 on, to enter the
     * foreground itself.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                i.putExtra("com.syvatec.lagusedihbanget.extra.FILENAME", filename);
                savingFileName = filename;
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that the named file is gone, under
     * the key "notfound_" plus the name; mergeAndDelete checks the same key and skips such names.
     * apply writes in the background.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Handles loader results in two modes: with MERGE_AND_DELETE set, results come from
     * mergeAndDelete; without it, they answer loadFile for the current or in-flight name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvatec.lagusedihbanget.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode: if a map is registered under the loaded name and that name is
                    // not current, the current map is merged into it, it becomes current under
                    // currentFileName, and the old file and its registry entry are removed.
                    if (intent.getBooleanExtra("com.syvatec.lagusedihbanget.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache into the current one, then drop its file
                        if (filename.length() > 0) {
                            if (!filename.equals(currentFileName)) {
                                AudioCacheMap otherCache = getCache(filename);
                                if (otherCache != null) {
                                    if (otherCache != null) {
                                        // The loaded map takes over this service's listeners, so
                                        // its later changes and deletes are broadcast like those
                                        // of the map it replaces.
                                        otherCache.mapListener = mapListener;
                                        otherCache.statusListener = statusListener;

                                        if (otherCache != cache && cache != null) {
                                            // merge is called on the loaded map with the old
                                            // current map as its argument; the identity check
                                            // avoids merging a map into itself.
                                            otherCache.merge(cache);
                                        }
                                        cache = otherCache;
                                        // Registered under the current name, not the loaded one,
                                        // because the loaded file is about to be deleted.
                                        registerCache(currentFileName, cache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the loaded file lives.
                                    File otherFile = getFileStreamPath(filename);
                                    final String otherPath = otherFile.getAbsolutePath();
                                    if (otherFile.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onResult(boolean result) {
                                                // the result is not used
                                            }
                                        }).execute(otherPath);
                                    }
                                    // Marking the name as not found and dropping it from the
                                    // registry keeps a later mergeAndDelete from loading the same
                                    // file again.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (AudioCacheService.cacheMaps != null) {
                                            AudioCacheService.cacheMaps.remove(filename);
                                        }
                                    }
                                    // Stamping a change makes the next saveIfChanged write the
                                    // merged map under the current name.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Normal mode accepts a load only for currentFileName and adopts the
                        // registered map with a merge. loadingFileName is cleared only afterwards,
                        // so a loadFile call made inside setCurrentFile for the same name is
                        // skipped.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.syvatec.lagusedihbanget.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancellation of the in-flight load is relayed; others are ignored.
                String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.syvatec.lagusedihbanget.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only recorded, so it is not requested again;
                // otherwise, a missing in-flight file is reported as a generic error.
                String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FILENAME");
                if (intent.getBooleanExtra("com.syvatec.lagusedihbanget.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.syvatec.lagusedihbanget.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors in merge mode are dropped without any broadcast; only an error for the
                // in-flight normal load is relayed.
                String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.FILENAME");
                if (!intent.getBooleanExtra("com.syvatec.lagusedihbanget.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Relays a cancelled load or save with the file name in the FILENAME extra.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.syvatec.lagusedihbanget.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvatec.lagusedihbanget.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Generic error: the FILE extra is an empty string and there is no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.syvatec.lagusedihbanget.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvatec.lagusedihbanget.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Relays a finished load or merge with the file name in the FILENAME extra.
     */
    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.syvatec.lagusedihbanget.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvatec.lagusedihbanget.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Shared by the downloader and updater receivers so that listeners get the same DOWNLOADED
     * broadcast whichever path finished the download.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.syvatec.lagusedihbanget.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", fromUri);
        i.putExtra("com.syvatec.lagusedihbanget.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.syvatec.lagusedihbanget.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", fromUri);
        i.putExtra("com.syvatec.lagusedihbanget.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Unlike broadcastError, it carries the message in ERROR_MESSAGE and the key or name in FILE.
     */
    final void broadcastErrorMessage(String filename, String msg) {
        Intent i = new Intent();
        i.setAction("com.syvatec.lagusedihbanget.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.syvatec.lagusedihbanget.extra.ERROR_MESSAGE", msg);
        i.putExtra("com.syvatec.lagusedihbanget.extra.FILE", filename);
        broadcastManager.sendBroadcast(i);
    }


    /**
     * Ignores empty names and a name already loading. The name is recorded before the loader
     * starts so its result can be matched; starting a different name replaces it, and later
     * results for the earlier name are then ignored.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.syvatec.lagusedihbanget.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(i);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }
    /**
     * Saves under currentFileName only when isChanged is true; with no current name, startSave
     * ignores the call.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            System.currentTimeMillis();
            saveCache(currentFileName);
        }
    }

    /**
     * If no map is registered for the name, a fresh map is registered, becomes current and starts
     * loading. Otherwise the registered map is adopted with this service's listeners. Either way,
     * with merge the map absorbs the old map's entries.
     */
    private void setCurrentFile(String filename, boolean merge) {
        // The name is looked up first so that a map already registered for it, such as one the
        // loader produced, is reused instead of being replaced.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            newCache = new AudioCacheMap(mapListener);
            if (merge && cache != null) {
                newCache.merge(cache);
            }
            cache = newCache;
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            // Starts loading the new name's file into the fresh map; loadFile skips it if the same
            // name is already loading.
            loadFile(filename);
        } else {
            newCache.mapListener = mapListener;
            newCache.statusListener = statusListener;
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }

            cache = newCache;
        }
        // Updated only after the map is switched, so currentFileName always names the map in
        // cache.
        currentFileName = filename;
    }

    /**
     * The name must be non-null, since its length is read first. Picking the current name does
     * nothing. With no current name yet, the map collected so far is merged into the chosen one.
     * Otherwise the old map is registered and saved under its old name, and the switch happens
     * without a merge.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            // Also reached when cache is null; nothing is saved then, and a fresh or registered
            // map becomes current.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Asks the loader to read the named file in merge mode; the loader receiver then folds the
     * current map into it and deletes the file. The name must be non-null, and names marked not
     * found, or equal to the current name, are skipped.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFileName)) {
                    Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.syvatec.lagusedihbanget.extra.FILENAME", filename);
                    i.putExtra("com.syvatec.lagusedihbanget.extra.MERGE_AND_DELETE", true);
                    startService(i);
                }
            }
        }
    }

    /**
     * Creates the set on first use; ArraySet keeps one copy of each URI.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe membership test: false for a null URI or while no download is pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists (status
     * READY plus an ALREADY_IN_CACHE broadcast), or when a download was started. Returns false for
     * a missing map, an empty URI, or when NetworkPrefs reports networking disabled. overwrite
     * only skips the cached-file shortcut.
     */
    @Override
    public final boolean start(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A cached entry whose file is gone falls through to a new download of the same
                // URI.
                if (!overwrite && cache.isCached(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    if (new File(toPath).exists()) {
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent i = new Intent();
                        i.setAction("com.syvatec.lagusedihbanget.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", fromUri);
                        i.putExtra("com.syvatec.lagusedihbanget.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(i);
                        return true;
                    }
                }
                if (NetworkPrefs.isEnabled()) {
                    // The status is QUEUED until the downloader's DOWNLOADING broadcast moves it
                    // on.
                    cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    new File(cache.getDirectory()).mkdirs();
                    // The file name is stored in the map before the intent is built so that
                    // getPath returns the new target path.
                    String cacheFileName = cache.makeFileName(fromUri);
                    cache.setFileName(fromUri, cacheFileName);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", fromUri);
                    i.putExtra("com.syvatec.lagusedihbanget.extra.TO_PATH", cache.getPath(fromUri));
                    i.putExtra("com.syvatec.lagusedihbanget.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", autoplay);
                    i.putExtra("com.syvatec.lagusedihbanget.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    i.putExtra("com.syvatec.lagusedihbanget.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        i.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    i.putExtra("com.syvatec.lagusedihbanget.extra.OVERWRITE", false);
                    // Lists text/html among the unacceptable MIME types so the downloader gets an
                    // HTML response marked as not acceptable for an audio target.
                    ArrayList<String> mimeOptions = new ArrayList<>();
                    mimeOptions.add("text/html");
                    i.putStringArrayListExtra("com.syvatec.lagusedihbanget.extra.UNACCEPTABLE_MIME_TYPES", mimeOptions);
                    Notification n = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Counted only here, so that every count is lowered again by the download's
                    // result.
                    activeDownloads++;
                    // Entering the foreground before starting the downloader keeps the service in
                    // the foreground while the transfer runs; each call re-posts the same
                    // notification id.
                    startForeground(R.id.audio_download_notification, n);
                    startService(i);
                    // Marked pending after the start so that a second start() for the same URI
                    // returns true at once instead of counting it twice.
                    addPending(fromUri);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Handles AudioCacheUpdater results for downloads handed over by FileDownloaderReceiver. Only
     * SAVED broadcasts DOWNLOADED; each outcome for a pending key also clears it and lowers the
     * active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvatec.lagusedihbanget.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.PATH");
                    // Autoplay happens here rather than in the downloader receiver for downloads
                    // that belong to another cache file.
                    if (intent.getBooleanExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        // isPending has just shown the set to be non-null, so the removal cannot
                        // fail on null.
                        pendingDownloads.remove(key);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        // DOWNLOADED is broadcast whether or not the key was pending; only the
                        // count handling differs.
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path); 
                    }
                }
            } else if ("com.syvatec.lagusedihbanget.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only settles the pending and count bookkeeping; nothing is
                // broadcast.
                String key = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.syvatec.lagusedihbanget.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one, without an error broadcast.
                String key = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends CANCEL to FileDownloader only for items QUEUED or DOWNLOADING in the current map. The
     * status is not changed here; the downloader receiver updates it when a CANCELLED result
     * arrives.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.syvatec.lagusedihbanget.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", fromUri);
                i.putExtra("com.syvatec.lagusedihbanget.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.syvatec.lagusedihbanget.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(i);
            }
        }
    }

    /**
     * Returns true whenever the map lists the URI as cached, even when the path is empty or the
     * file is already gone. An existing file is deleted in the background and its callback clears
     * the flag, sets READY and broadcasts the outcome; a missing file is cleared at once with no
     * broadcast.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkPrefs.isEnabled()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean result) {
                                    if (result) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                            return true;
                        } else {
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() once the map is gone.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Answers with hasItem, meaning the map holds an entry for the URI, not that its downloaded
     * flag is set.
     */
    @Override
    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    /**
     * Same as start with no overwrite, no autoplay and no autoplay intent; the return value
     * follows start's rules.
     */
    @Override
    public final boolean queueDownload(String url) {
        return start(url, false, false, null);
    }

    /**
     * Returns an empty string instead of null when there is no map.
     */
    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    /**
     * Sets the map's downloaded flag for the key; the status is left unchanged.
     */
    @Override
    public final void setFlag(String key, boolean value) {
        if (cache != null) {
            cache.setDownloaded(key, value);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
