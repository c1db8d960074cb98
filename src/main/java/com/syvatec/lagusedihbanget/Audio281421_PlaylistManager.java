/*
 * Runs playlist load, expand and save requests on the IntentService worker thread. Each outcome
 * goes out as a local broadcast, and a status name is stored in private shared preferences so
 * other components can query it through the static helpers. LOAD reads a file through a
 * Playlist.PlaylistLoader, keeps the result as the static current playlist and notifies
 * AudioService. EXPAND builds a new playlist from the current one plus four string-array
 * resources, optionally saving it, and SAVE writes the current playlist. CANCEL is handled in
 * onStartCommand on the main thread, which cancels the active loader or expander while the worker
 * may still be running.
 */
package com.syvatec.lagusedihbanget;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio281421_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and can be read by the static getters. It
     * is replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * The worker thread writes this, and onStartCommand and onDestroy read it on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a CANCEL intent and never reset, so later LOAD or EXPAND requests handled by the
     * same instance also report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status;

    public Audio281421_PlaylistManager() {
        super("Audio281421_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when the
     * age limit is positive. An intent without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.action.LOAD", null,
                context, Audio281421_PlaylistManager.class);
        intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an IO error, setting
     * STALE, NOT_FOUND or ERROR_LOADING where it applies. On cancellation or hasFailed the status
     * is left as the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while a read is
        // under way.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            // Taken before load runs, so age is measured from when loading began.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled()) {
                return playlist;
            }
            if (this.loader.hasFailed()) {
                return playlist;
            }
            long age = now - this.loader.timestamp;
            // Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before
            // now, age exceeds the limit and the result is STALE. A timestamp later than now gives
            // a negative age, which also counts as stale.
            if ((maxAgeInMillisecs > 0) && ((age < 0) || (age > maxAgeInMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted name, so any component with a context can see progress made on the
     * worker thread. Only setStatus writes this key, always with an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.syvatec.lagusedihbanget.Audio281421.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast string here starts with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * before any loader is made. Success ends with SAVED and a PLAYLIST_SAVED broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for writing, so onDestroy can see isWriting on it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            if (false)
                throw new IOException();
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent saved = new Intent();
            saved.setAction("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory("android.intent.category.DEFAULT");
            saved.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(saved);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preferences checks, so broadcasts carry the new status even if
     * persisting is skipped. commit writes synchronously, so getStatus elsewhere sees the value
     * once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.syvatec.lagusedihbanget.Audio281421.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Receivers tell which stage failed from the status extra. The filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent from onHandleIntent and savePlaylist depends on this, and those run
        // only after onCreate.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading or writing is marked cancelled unless the status is SAVING, so
        // a save in progress is left to run.
        if ((this.status != PlaylistStatus.SAVING)
                && (this.loader != null) &&
                ((this.loader.isReading()) || (this.loader.isWriting()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) &&
                ((this.expander.isRunning())
                        || (this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without touching the status.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME");
            // A missing extra means a one-day limit.
            long maxAge = intent.getLongExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading because onStartCommand may flag cancellation meanwhile.
            // Cancellation wins over both a null and a loaded result and is reported as
            // CANCELLED_LOADING.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the loader failed without an exception.
            if (playlist == null) {
                Intent error = new Intent();
                error.setAction("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                error.addCategory("android.intent.category.DEFAULT");
                error.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.STATUS", this.status.name());
                error.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(error);
                return;
            }
            if (playlist != null) {
                Intent loaded = new Intent();
                loaded.setAction("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loaded.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                loaded.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", filename);
                loaded.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(loaded);
            }
        } else if ("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works only on a playlist already made current by an earlier load, expand
            // or setCurrentPlaylist.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expanded = null;
            String unexpandedPlaylistId = playlist.id;
            // All four ids default to 0 when absent, so callers must supply real array resources.
            int filesResId = intent.getIntExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME");
            // Needs the flag and a filename that is not empty. A null filename still passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander copies the source playlist's id, name and metadata, then
                    // appends tracks taken from the four arrays index by index.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.description = playlist.description;
                        this.expander.genre = playlist.genre;
                        this.expander.author = playlist.author;
                        this.expander.artwork = playlist.artwork;
                        this.expander.folder = playlist.folder;
                        expanded = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The id of the source playlist is sent because no expanded playlist may exist at this
            // point.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist reaches AudioService first, then replaces currentPlaylist
                // before the broadcast. A following save moves the status from EXPANDED to SAVING
                // and then to SAVED or ERROR_SAVING.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcaster.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            }
        } else if ("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again itself; the current playlist is saved, and it may be
            // null.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else
            "com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.action.CANCEL".equals(action);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect even while the worker is busy. The intent is still passed on to super, and
        // onHandleIntent does nothing for it.
        if ((intent != null) && ("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
