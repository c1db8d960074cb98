/*
 * Runs playlist work on the IntentService worker thread: loading a named playlist file, building
 * an expanded playlist from four resource string arrays, and saving the current playlist to a
 * file. Each step writes a PlaylistStatus name to a private SharedPreferences file, which other
 * components can poll through the static read helpers. Each step ends by sending a local broadcast
 * (loaded, not loaded, expanded, saved or error) that carries the file name, playlist id or
 * status. The playlist itself passes through the static currentPlaylist field, so a load or a
 * setCurrentPlaylist call must come before an expand or a save. A cancel intent is seen in
 * onStartCommand on the main thread, ahead of the queue, and marks the running loader and expander
 * through volatile fields.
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

public class Audio281423_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.";
	private static final String PREFS_NAME = "com.syvatec.lagusedihbanget.Audio281423.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.syvatec.lagusedihbanget.PlaylistManager.";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Shared by every instance and thread: the loaded and expanded broadcast helpers and
	 * setCurrentPlaylist write it, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last stored status, used as the status extra of the not-loaded and
	 * error broadcasts and checked in onDestroy; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist, and read on the main thread
	 * by onStartCommand and onDestroy to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	public Audio281423_PlaylistManager() {
		super("Audio281423_PlaylistManager");
		// Starts as UNKNOWN in memory only; the preferences file keeps the value from an earlier
		// run until the first storeStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file is accepted
	 * whatever its timestamp; without this extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio281423_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Reads the persisted status, so it works from any component; EXPANDING counts as loading here
	 * and also as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( (prefs != null) && prefs.contains(STATUS_KEY) ) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this instance, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction() ) ) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels a loader or expander that is still
			// active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ( (loader != null) && (loader.isReading() || loader.isWriting()) ) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent) {	
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action ) ) {
				storeStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// One day is used only when the extra is absent; createLoadIntent always sets 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if ( (fileName != null) && !"".equals(fileName) ) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// A cancel can show up as the flag, as the loader state or as the expander
					// state, so all three are checked; any of them makes even a loaded playlist go
					// unreported and sets CANCELLED_LOADING.
					if ( !cancelled && ((loader == null) || !loader.isCancelled() ) &&
							((expander == null) || !expander.isCancelled()) ) {
						// A null playlist means loadPlaylist stored NOT_FOUND, STALE or
						// ERROR_LOADING, or left LOADING when the loader reported failure; the
						// not-loaded broadcast carries that status.
						if (playlist != null) {
							broadcastPlaylistLoaded(fileName, playlist);
						} else {
							broadcastPlaylistNotLoaded(fileName);
						}
					} else {
						storeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// A null or empty file name fails before any loader is created.
					storeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else
			if (ACTION_EXPAND.equals(action ) ) {
				storeStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio281423_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four ids must be supplied: a missing id reads as 0, and getStringArray
					// throws Resources.NotFoundException for an id with no array.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID , 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null file name with the save extra still
					// gives save true; savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = (!"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
					// A cancel that arrived before this intent started ends here, before any
					// expander exists.
					if (cancelled) {
						storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander starts from the current playlist's id and name and
								// copies its other metadata, then builds a new playlist from the
								// four arrays; it replaces currentPlaylist only when
								// broadcastPlaylistExpanded runs.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String [] urls = res.getStringArray(filesResId);
									String [] titles = res.getStringArray(titlesResId);
									String [] descs = res.getStringArray(descResId);
									String [] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.homepage = playlist.homepage;
									expander.genre = playlist.genre;
									expander.artwork = playlist.artwork;
									expander.folder = playlist.folder;
									expandedPlaylist = expander.addTracks(urls, titles, descs, trackTypes).build();
								}
							}
						}
					}
					// A cancel that came before the expander was created has returned above.
					if ( (expander == null) || !expander.isCancelled() ) {
						if (expandedPlaylist != null) {
							storeStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);
							// The save runs on this same worker thread and finishes before the
							// next queued intent is handled.
							if (save) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							storeStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist, so no playlist id can be reported.
					storeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if ( ACTION_SAVE.equals(action ) ) {
				// savePlaylist stores SAVING again and sends its own saved or error broadcast.
				storeStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio281423_PlaylistManager.getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else
			if ( ACTION_CANCEL.equals(action) ) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	/**
	 * Returns a playlist only when the loader ends without cancel or failure and the data is fresh
	 * enough. For example, with a one-day limit of 86,400,000 ms, a timestamp two hours before
	 * start gives an age of 7,200,000, which is accepted. A timestamp later than start gives a
	 * negative age, which counts as STALE. A limit of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long start = 0;
			try {
				start = System.currentTimeMillis();
				// The load blocks this worker thread; a cancel that arrives during it shows up
				// through isCancelled afterwards.
				loader.load(this, fileName);
				playlist = null;
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					long age = start - loader.timestamp;
					if ( (maxAgeMillisecs <= 0) || ( (age >= 0) && (age <= maxAgeMillisecs ) ) ) {
						playlist = loader.getPlaylist(this);
						storeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						storeStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				storeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				storeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Needs a playlist and a non-empty file name. The new loader that wraps the playlist replaces
	 * the field, so onStartCommand and onDestroy then act on the save loader.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ( (playlist != null) && !(((fileName == null) || "".equals(fileName)) ) ) {
			storeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					storeStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					storeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			storeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	/**
	 * Updates the in-memory field used by the broadcasts, then commits synchronously, so the new
	 * value is stored before the following broadcast is sent.
	 */
	private void storeStatus(final PlaylistStatus status) {
		this.status = status;
		Context context = this;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name() );
				editor.commit();
			}
		}
	}
	private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is stored before sending, so receivers can fetch it with
		// getCurrentPlaylist.
		Audio281423_PlaylistManager.setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastPlaylistNotLoaded(final String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		Audio281423_PlaylistManager.setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastPlaylistSaved(final String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * The file name and playlist id are added only when non-null; the status extra carries the
	 * reason.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
