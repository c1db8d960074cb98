package com.syvatec.lagusedihbanget;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.syvatec.lagusedihbanget.Playlist.PlaylistExpander;
import com.syvatec.lagusedihbanget.Playlist.PlaylistLoader;
import com.syvatec.lagusedihbanget.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio281424_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader, expander, cancelled and status fields are written from the main thread by
	 * onStartCommand and onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the cached playlist outlives a single service instance. EXPAND and SAVE read it,
	 * so a LOAD or setCurrentPlaylist must come first. Queued intents run in order, so a LOAD
	 * queued ahead of EXPAND completes before EXPAND begins.
	 */
	private static Playlist currentPlaylist;	// in-memory reference


	// Intent actions
	private static final String ACTION_PREFIX = "com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
	private static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");
	private static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
	private static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");

	// Intent extras
	private static final String EXTRA_PREFIX = "com.syvatec.lagusedihbanget.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX.concat("extra.FILENAME");
	private static final String EXTRA_STATUS = EXTRA_PREFIX.concat("extra.STATUS");
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("extra.PLAYLIST_ID");
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX.concat("extra.MAX_AGE_MILLISECS");

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("extra.FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("extra.TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("extra.DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("extra.TRACK_TYPES_RES_ID");
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("extra.SAVE_AFTER_EXPANDING");

	// Intent broadcasts
	private static final String ACTION_PLAYLIST_LOADED = "com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.ERROR";

	// Persistent status storage
	private static final String PREFS_NAME = "com.syvatec.lagusedihbanget.Audio281424.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. This applies only when a LOAD intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 
		  24 // hours
		* 60 // minutes
		* 60 // seconds
		* 1000; // milliseconds

	/**
	 * Construct a new {@code PlaylistManager} object.
	 */
    public Audio281424_PlaylistManager()
	{
        super("Audio281424_PlaylistManager");
    }

	/**
	 *	Helper method to build an intent with proper extras for loading
	 * a playlist asynchronously.
	 *
	 * @param context a reference to the context.
	 * @param fileName name of the file to load.
	 */
	static Intent buildLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio281424_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 means buildLoadIntent callers accept a saved playlist of any age, never
		// the 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
    }

	/**
	 * Saves the playlist to a file.
	 *
	 * @param playlist the playlist to save.
	 * @param fileName name of the file where playlist should be saved.
	 */
	private void savePlaylist(Playlist playlist,String fileName)
	{
		// A null or empty playlist or file name skips the write and reports ERROR_SAVING.
		if ((null != playlist) &&
			(null != fileName) && (!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing the loader in the field lets onStartCommand cancel this write.
			loader = new PlaylistLoader(playlist);
			if (null == loader) return;
			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);

				return;
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName,null);
	}

	/**
	 * Loads a playlist from a file.
	 *
	 * @param fileName name of the file to load the playlist from.
	 * @param maxAge maximum age of the saved playlist in milliseconds; <code>0</code> or less accepts any age.
	 */
	private Playlist loadPlaylist(String fileName,long maxAge)
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (null == loader) return playlist;
		try
		{
			// Now is sampled before the file is opened, so time spent reading is not counted
			// toward the playlist's age.
			long t1 = System.currentTimeMillis(), t2;
			loader.load(this, fileName);
			if (loader.isCancelled()
					|| loader.hasFailed())
			{
				// playlist not loaded because loader was cancelled or failed
				return playlist;
			}
			t2 = loader.timestamp;
			// A timestamp later than now (t1 - t2 < 0) is treated as stale too. For example, with
			// maxAge 86,400,000 a file saved 25 hours ago gives 90,000,000, so it is STALE and
			// null is returned.
			if ((maxAge > 0) &&
				(((t1-t2) < 0)
				 ||
				 (t1-t2)>maxAge))
			{
					// saved playlist is too old, so it is not loaded
					setStatus(PlaylistStatus.STALE);
			}
			else
			{
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// Kept apart from other I/O errors so a missing file reports NOT_FOUND rather than
			// ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}



	/**
	 * Updates the status of the {@code PlaylistManager}
	 * in persistent storage.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (null != sp)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (null != ed)
			{
                ed.putString(PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                ed.commit();
			}
		}
	}

	/**
	 * Sends a broadcast to notify clients of an error situation.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the field's current value, so setStatus must be called before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads and returns the current manager status from persistent storage.
	 *
	 * @param context a reference to the context.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if ((null != sp) &&
			(sp.contains(PREF_KEY_STATUS)))
		{
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Checks if the {@code PlaylistManager} is expanding
	 * items asynchronously.
	 *
	 * @param context a reference to the context.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	/**
	 * Checks if the {@code PlaylistManager} is loading
	 * items asynchronously.
	 *
	 * @param context a reference to the context.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.LOADING == status)
			   || (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Checks if the {@code PlaylistManager} is saving
	 * items asynchronously.
	 *
	 * @param context a reference to the context.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		// EXPANDING counts as saving as well as loading, because an expand may end with a save of
		// the result.
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING == status)
			   || (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Returns the action name prefix for {@code PlaylistManager} intents.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Caches a copy of the current playlist in memory.
	 *
	 * @param playlist a reference to the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Retrieves the currently cached {@code Playlist} object.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Overrides inherited IntentService method.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// Cancel is handled here, on the main thread, because IntentService runs queued intents
		// one at a time on a single worker thread, so a cancel reaching onHandleIntent would only
		// run after the job it should stop. The flags set here are read by the running job.
		if ((null!=intent)
			&&	(ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (null != loader)
			{
				loader.state = LoadState.CANCELLED;
			}
			if (null != expander)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Overrides inherited method for onCreate.
	 * Creates an instance of a
	 * {@code android.support.v4.content.LocalBroadcastManager}
	 * so that status updates and notifications can be reported
	 * to clients of the {@code PlaylistManager}.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Overrides inherited method for onDestroy.
	 */
	@Override
	public void onDestroy()
	{
		// cancel any in-progress operations
		// (unless it's just saving the playlist at shutdown)
		if ((PlaylistStatus.SAVING != status)
			&& (null != loader))
		{
			if (loader.isReading()
				|| (loader.isWriting()))
			{
				loader.state = LoadState.CANCELLED;
			}
		}
		if ((null != expander)
			&&
			(expander.isRunning() ||
			 expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Overrides inherited IntentService method.
	 */
	@Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
				// LOADING is recorded before the file name is checked, so isLoading is true from
				// the start of the job.
				setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,DEFAULT_MAX_PLAYLIST_AGE);
				if ((null == fileName) || ("".equals(fileName)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked only after loadPlaylist returns. A cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled
							||
							(null != loader && loader.isCancelled())
							||
							(null != expander && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (null != playlist)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;	// cache copy of playlist object
							// put the filename so receiver can identify playlist
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							// include the unique playlist ID
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						else
						{
							// Reached when the file is stale, missing or unreadable. The stored
							// status tells receivers which case it was.
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
            }
            else
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist,	// use cached copy from memory
						 expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				if (null != playlist)
				{
					String playlistId = playlist.id;

					// extract resource IDs for expansion
					// of streams in playlist
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// get filename in case playlist must be saved
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterExpanding
							= (!("".equals(fileName)))
							  &&
							  (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// check if cancelled before expanding begins
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (null != playlist)
						{
							Resources resources = getResources();
							if (null != resources)
							{
								expander = new PlaylistExpander(playlist.id, playlist.name);
								if (null != expander)
								{
									String[] fileArray = resources.getStringArray(filesResId),
											 titleArray = resources.getStringArray(titlesResId),
											 descArray = resources.getStringArray(descriptionsResId),
											 trackTypeArray = resources.getStringArray(trackTypesResId);
									// transfer information used by expander from
									// details of the current playlist
									expander.title = playlist.title;
									expander.subtitle = playlist.subtitle;
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expander.folder = playlist.folder;
									expandedPlaylist
											= expander.addTracks(fileArray, titleArray, descArray, trackTypeArray)
											.build();
								}
							}
						}
					}
					if ((null != expander)
							&&
							(expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (null != expandedPlaylist)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (null != expandedPlaylist)
							{
								Intent localIntent = new Intent();
								localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The cache is replaced only after a successful expansion, so
								// later SAVE intents write the expanded playlist.
								currentPlaylist = expandedPlaylist; // update cache
								localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
							if (saveAfterExpanding)
							{
								// Saving runs after the EXPANDED broadcast, so receivers see the
								// expansion before the save result.
								savePlaylist(expandedPlaylist, fileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist.id);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else
			if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or set yet, this is null and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;	// get copy of playlist from memory
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,fileName);
			}
			else
			if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
        }
	}

}
