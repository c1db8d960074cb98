/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so the static readStatus helpers can answer
 * other components. The static currentPlaylist is shared across calls: a LOAD or EXPAND replaces
 * it, and EXPAND and SAVE read it. CANCEL arrives through onStartCommand on the main thread and
 * flags the in-flight loader or expander, which the worker checks after its call returns.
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

public class Audio281420_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return "com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio281420_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private static Playlist currentPlaylist;

	private volatile boolean cancelled;

	/**
	 * MAX_AGE 0 turns off the staleness check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.action.LOAD", null, context,
				Audio281420_PlaylistManager.class);
		intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * UNKNOWN is returned when no status has ever been stored. A stored string that is not an enum
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio281420_PlaylistManager() {
		super("Audio281420_PlaylistManager");
	}

	/**
	 * Carries the status current at send time, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
	 * while load runs.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// The time is taken before load, so the age excludes load time.
				final long now = System.currentTimeMillis();
				loader.load(Audio281420_PlaylistManager.this, filename);

				// Returns null without changing the status, which stays LOADING; onHandleIntent
				// then decides between cancelled and not loaded.
				if (loader.isCancelled() || loader.hasFailed()) { // loading was cancelled or did not finish
					return playlist;
				}

				// Example: with a one-day maximum, a playlist stamped two days ago is stale. A
				// timestamp in the future gives a negative age and is also treated as stale.
				final long age = (now - loader.timestamp);
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { //playlist is stale, don't open it
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(Audio281420_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the load before onHandleIntent stores the playlist and
				// broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the write starts, so onDestroy leaves this loader alone and the
			// save is not cut short.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Audio281420_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}

		// Reached when an argument is null or empty, or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus from another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// An in-flight read or write is marked CANCELLED, except during SAVING; pending or running
		// expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isReading() || loader.isWriting()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME");
				// Default maximum age of one day, used only when the intent carries no MAX_AGE
				// extra.
				final long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				final long maxAgeOverrideMillis = intent.getLongExtra(
						"com.syvatec.lagusedihbanget.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeOverrideMillis);
				// Any cancel signal wins over a loaded playlist, and the result is then reported
				// as CANCELLED_LOADING through the error broadcast.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					final Intent intentResponse = new Intent();
					intentResponse.setAction("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					intentResponse.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", filename);
					intentResponse.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intentResponse);
				} else {
					final Intent intentResponse = new Intent();
					intentResponse.setAction("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
					intentResponse.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.STATUS", status.name());
					intentResponse.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intentResponse);
				}
			}
			else if ("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;

				// Each id must name a string-array resource; an absent extra defaults to 0.
				final int filesResId = intent.getIntExtra(
						"com.syvatec.lagusedihbanget.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.syvatec.lagusedihbanget.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.syvatec.lagusedihbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.syvatec.lagusedihbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;
				if (cancelled) { // Explicitly cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps the metadata of the current one; only
							// the tracks come from the resource arrays.
							expander.filename = playlist.filename;
							expander.homepage = playlist.homepage;
							expander.title = playlist.title;
							expander.description = playlist.description;
							expander.folder = playlist.folder;
							expandedPlaylist = expander.addTracks(files,
									titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancellation during expansion is reported even if a playlist was already
				// built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then currentPlaylist is replaced and
					// PLAYLIST_EXPANDED broadcast; a save, if requested, runs after.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent intentResponse = new Intent();
						intentResponse.setAction("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						intentResponse.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentResponse);
					}

					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null
				&& "com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// The flag stays set for the rest of this service instance, so later LOAD or EXPAND
			// intents in its queue report cancellation.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
