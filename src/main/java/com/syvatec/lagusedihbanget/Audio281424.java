/*
 * Runs a screen that lists audio tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls and a seek bar. Playback runs in a bound AudioService and downloads
 * in a bound AudioCacheService. Both are bound in onStart and released in onStop. The playlist is
 * either built at once from resource arrays or produced by Audio281424_PlaylistManager, which
 * loads saved JSON or expands the list and reports back by local broadcast. Player state, position
 * and now-playing text also arrive by local broadcast and drive the seek bar, the title and the
 * row redraws. Long-press menus set a track as ringtone, notification or alarm sound through a
 * two-step permission flow, share a track, fetch track info into a dialog, and manage cached
 * downloads.
 */
package com.syvatec.lagusedihbanget;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as the adapter's listener for row clicks and
 * row context menus. Context menu entries carry the track index as their item id and the action as
 * their group id.
 */
public class Audio281424 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker serves every instance of this screen. isParentReachable asks it
	 * whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean enabled = true;

	/**
	 * Last non-default toolbar color from onToolbarSwatchReady, used as the background of the
	 * music controls bar.
	 */
	private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * True when the playlist comes from the playlist manager service rather than straight from
	 * resources. Decides whether onRestart reloads, whether onStop saves, and whether the refresh
	 * action is offered. It is kept across recreation under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are present, in
	 * onServiceConnected or refreshPlaylistView, and the flag is cleared after that check.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The refresh menu item whose action view serves as the busy indicator. It is null before the
	 * options menu exists and when the refresh action was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed, so that onCreateOptionsMenu can
	 * start it later; it is also saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists only.
	 */
	private boolean needRefreshAction;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the finished track info
	 * dialog and the indeterminate progress dialog shown while metadata is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * True while the track info dialog is open. The dialog's content lives in the trackInfo fields
	 * below so that onPrepareDialog can rebuild it after recreation from the saved state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view, read in onSaveInstanceState and reapplied
	 * by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * -1 until looked up once in onCreate. The share actions use it for their fallback text built
	 * from the app name.
	 */
	int appNameId = -1;
	/**
	 * Inflated fresh in each onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog and
	 * onSaveInstanceState look up child views in it.
	 */
	private View trackInfoView;

	/**
	 * A URL compared by isNewHtml. A live item whose URL equals it skips the remote metadata fetch
	 * and gets an empty result. It survives recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. It is saved as a Parcelable so that a progress dialog
	 * restored after recreation can start the fetch again in onPrepareDialog.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper, and
	 * runnables posted to it touch views safely.
	 */
	private final Handler handler = new Handler();

	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the pending ringtone
	 * type. Code 50 is the request code for the system write-settings screen.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The ringtone type code and track index waiting on a permission step; -1 means nothing is
	 * pending. Every outcome path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Second step of setting a sound. With storage write permission held, the sound is set at once
	 * and the pending state cleared. Otherwise either a rationale dialog appears or the system
	 * prompt is shown directly, and the answer comes back in onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		// Stored first because the dialog and permission callbacks receive only the request code
		// and need the track index from here.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale shows when the platform reports an earlier denial. OK asks again with
			// the stored code; Cancel or dismissing the dialog drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio281424.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// The grant or denial arrives in onRequestPermissionsResult under this same code.
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Maps the code to a RingtoneManager type. For example, code 2 for track 5 calls
			// setRingtoneFromItem(5, TYPE_NOTIFICATION).
			switch (requestCode)
			{
				case REQUEST_RINGTONE:
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_NOTIFICATION:
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_ALARM:
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Cleared here because no callback will follow on this path.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps the code back to a ringtone type and acts on pendingTrackIndex only when the first
	 * result is a grant. An empty grantResults array, as when the prompt is interrupted, counts as
	 * a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
				// Unknown codes go to super in the default branch.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Cleared after every result, granted or not and for any code, so a later request starts
		// clean.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Turns a RingtoneManager type into the label used in error toasts. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int id;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(id);
	}

	/**
	 * Before API 23 the WRITE_SETTINGS permission is granted at install time, so the answer is
	 * true. From API 23 the user must allow it per app in system settings, and
	 * Settings.System.canWrite reports that choice.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * First step of setting a sound when the app may not write system settings. It explains why,
	 * then opens the system screen where the user allows it. onActivityResult picks up with
	 * REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Stored here so that onActivityResult knows which type and track to continue with.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own entry in the write-settings screen.
						intent.setData(Uri.parse("package:com.syvatec.lagusedihbanget"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * For REQUEST_WRITE_SETTINGS it checks canWriteSettings again instead of reading resultCode.
	 * If the user allowed it and a request is pending, the flow moves on to the storage permission
	 * step; if not, the pending request is dropped. Every code is also passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					// Both values are -1 when the user cancelled the explanation dialog, and then
					// nothing continues.
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					{
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Receives fetched metadata, which may be null or the empty value, and clears the pending
	 * fetch. Through the handler it then, on the main thread, replaces the progress dialog with
	 * the info dialog. The fields are filled before showDialog so that onPrepareDialog reads the
	 * new values.
	 */
	void showTrackInfoDialog(AudioItem item, TrackMetadata metadata)
	{
		final AudioItem itemFinal = item;
		final TrackMetadata metadataFinal = metadata;

		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String statusMessage = "";
					// A reference comparison, so only the exact instance returned by
					// TrackMetadata.empty() counts as no data.
					if ((metadataFinal != null) && (metadataFinal != TrackMetadata.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");
						String title = metadataFinal.getSongTitle();
						// With a song title from the stream, the dialog title is the item title, a
						// blank line, then the song. For example, item "Radio" and song "Tune"
						// give "Radio", an empty line, and "Tune", using the platform line
						// separator.
						if (title.length() > 0)
						{
							trackInfoTitle = itemFinal.title + lineSeparator + lineSeparator + metadataFinal.getSongTitle();
						}
						else
						{
							trackInfoTitle = itemFinal.title;
						}
						// Five lines of stream status: online or offline, current and unique
						// listeners, peak, maximum and bitrate, each taken from a format string.
						statusMessage = getString(metadataFinal.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, metadataFinal.currentListeners, metadataFinal.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, metadataFinal.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, metadataFinal.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, metadataFinal.bitrate);
					}
					else
					{
						trackInfoTitle = itemFinal.title;
					}
					trackInfoShoutcast = statusMessage;

					// Artist, album and year are emptied, so onPrepareDialog hides those sections
					// and shows only title, stream status and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = itemFinal.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(itemFinal.url);
				}
			});
		}
	}

	/**
	 * Background pass that brings the cache records for this playlist in line with the files on
	 * disk and the player's state. onServiceConnected of cacheConnection creates it and sets
	 * activity before execute. It returns whether any row changed, so that onPostExecute redraws
	 * the list only then.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reads it without a null check.
		 */
		Audio281424 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean updateViews = false;

			// With no playlist or no bound cache service nothing is checked, and false is
			// returned.
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// With keepDownloads off, no cached file counts as playable, so every flag gets
				// cleared.
				boolean usesExternalStorage = CacheSettings.keepDownloads();
				boolean autoCacheNext = CacheSettings.autoQueue();
				// With the playback service bound, the pass also reconciles playing, streaming and
				// paused states; otherwise it only checks files.
				if (activity.audioService != null)
				{
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, empty() stands in as the selected
					// track. isTrackSelected is then only ever used together with
					// isPlayingPlaylist, which is false.
					AudioItem playlistTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// isCancelled is checked on every pass, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean isTrackSelected = item.matches(playlistTrack);
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A flagged record keeps its flag only while its file exists and
								// downloads are kept; otherwise the flag is cleared and the rows
								// redrawn.
								if (cacheItem.flagged)
								{
									boolean isPlayable = usesExternalStorage && activity.hasCachedFile(cacheItem.fileName);
									if (!isPlayable)
									{
										activity.audioCacheService.setFlag(uri, false);
										updateViews = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED record without a flag gets flagged when its
									// file is there, and is reset to NONE when the file is missing
									// or downloads are not kept.
									boolean isPlayable = usesExternalStorage && activity.hasCachedFile(cacheItem.fileName);
									if (isPlayable)
									{
										activity.audioCacheService.setFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateViews = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-queue on, queued records are handed back to the
								// download queue, but only for cacheable items that are not live
								// streams.
								if (autoCacheNext && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.type.isLive())
									{
										activity.audioCacheService.queueDownload(item.url);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isPlayingPlaylist || !isTrackSelected))
								{
									// A PLAYING or STREAMING record that is not the track the
									// service now plays for this playlist is marked STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updateViews = true;
								}
							}

							// The track the service plays gets its record from the service:
							// STREAMING or PLAYING while it plays, PAUSED while paused. A stopped
							// player leaves the record unchanged.
							if (isPlayingPlaylist && isTrackSelected)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updateViews = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateViews = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the file checks above run; play states are
					// left as they are.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged)
								{
									boolean isPlayable = usesExternalStorage && activity.hasCachedFile(cacheItem.fileName);
									if (!isPlayable)
									{
										activity.audioCacheService.setFlag(uri, false);
										updateViews = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isPlayable = usesExternalStorage && activity.hasCachedFile(cacheItem.fileName);
									if (isPlayable)
									{
										activity.audioCacheService.setFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateViews = true;
								}
							}
						}
					}
				}
			}
			// Returned boxed because the task uses the raw AsyncTask type; onPostExecute unboxes
			// it.
			return Boolean.valueOf(updateViews);
		}

		@Override
		protected final void onPostExecute(Object args)
		{
			boolean updateViews = ((Boolean)args).booleanValue();

			// A cancelled task has left its screen in onStop, so no redraw is done.
			if (!isCancelled())
			{
				if (updateViews && (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The task started by the latest cache service connection; onStop cancels it and sets this to
	 * null.
	 */
	private CacheUpdateTask cacheUpdateTask;

	/**
	 * True only with the cache service bound and a non-empty file name whose path from getFilePath
	 * exists on disk.
	 */
	private boolean hasCachedFile(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getFilePath(fileName))).exists();
	}

	/**
	 * Inflates the controls, wires the buttons, sets up the list and restores dialog and title
	 * state. It then either builds the playlist at once or leaves it to the playlist manager,
	 * whose broadcasts arrive once onStart has registered the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio281424_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking the stub's.
			stub.setInflatedId(View.NO_ID);
			// When inflating the controls fails, the stub is hidden instead.
			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Found once here and reused by updatePlayPauseButtons and applyThemeColors.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The recycler view is required, as it is used without a null check. setHasFixedSize tells
		// RecyclerView that adapter changes do not change its own size.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// The layout manager is kept so that savePlaybackState and refreshPlaylistView can read
		// and restore the first visible row.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = LocalizedStrings.getAppNameId(this);
		}

		boolean trackInfoPending = false;
		// The keys match those written in onSaveInstanceState. A saved "GettingTrackInfo" item
		// means a fetch was running when the screen went away.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown at once, so the bar does not briefly read empty before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// A track index to play once the service connects; -1 means none. Both
			// onServiceConnected and refreshPlaylistView consume it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// With no manager at work, an expandable list is loaded from its saved JSON and a fixed
		// one is built from resources at once. Saved JSON up to a day old is used; 0 is passed instead while
		// track info is shown or pending.
		if (!Audio281424_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio281424_track_types, R.array.Audio281424_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// On a plain start the saved file may be up to DateUtils.DAY_IN_MILLIS old, which
				// is 86,400,000 ms.
				loadPlaylist((showingTrackInfo || trackInfoPending) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A fixed playlist is built synchronously from the resource arrays with the saved
				// shuffle and repeat modes. Its id is this class's name.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio281424/playlist_767288_245788_281424";
				builder = builder.fromResources(this, R.array.Audio281424_track_files, R.array.Audio281424_track_titles, R.array.Audio281424_track_descriptions, R.array.Audio281424_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleModeSetting();
				builder.repeatMode = getRepeatModeSetting();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is already working, so its result comes by broadcast. On a fresh start
			// expandability is worked out here; on recreation it was restored from the saved
			// state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio281424_track_types, R.array.Audio281424_track_files);
				needRefreshAction = playlistExpandable;
			}
			// While the manager expands, the spinner is started, or deferred through
			// startProgressPending until the menu exists.
			if (Audio281424_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// While this screen is in front, hardware volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, findViewById(R.id.contentAdLayout));

		// The display rotation at creation is stored in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means the colors come from the toolbar theme rather than from a palette swatch.
		applyThemeColors(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Lowercases "Audio" and appends a suffix, giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio281424_activity_title);
	}

	/**
	 * Writes the fields that onCreate reads back. The keys here must stay identical to those in
	 * onCreate, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// Stored only when a fetch is pending. Its absence on restore leaves pendingItem null and
		// trackInfoPending false.
		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog is open and its scroll view
		// is found. Otherwise no value is saved and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returning to a stopped screen with an expandable playlist: an EXPANDED status from the
	 * manager runs a new expansion, and a SAVED status reloads the file if it is at most a day
	 * old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.resume();
			// Other statuses leave the playlist already in memory as it is.
			PlaylistStatus status = Audio281424_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Binds both services and registers the three local receivers. Each step is guarded so that it
	 * happens at most once until onStop undoes it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested marks a bind in flight before onServiceConnected sets serviceBound, so no
		// second bind is issued. onStop unbinds when either flag is set.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.syvatec.lagusedihbanget.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// cacheBound takes bindService's return value, which is false when the service could
			// not be bound; onStop then skips the unbind.
			cacheBound = bindService(new Intent("com.syvatec.lagusedihbanget.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// These action strings must match what AudioService broadcasts; AudioServiceReceiver
		// compares the same strings.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syvatec.lagusedihbanget.broadcast.STATE_CHANGED");
			filter.addAction("com.syvatec.lagusedihbanget.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syvatec.lagusedihbanget.broadcast.POSITION_CHANGED");
			filter.addAction("com.syvatec.lagusedihbanget.broadcast.TRACK_CHANGED");
			filter.addAction("com.syvatec.lagusedihbanget.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syvatec.lagusedihbanget.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows the idle state until onServiceConnected refreshes again with real service data.
		refreshPlaybackUi();
	}

	/**
	 * Stores the list position and current track each time the screen leaves the foreground, so
	 * refreshPlaylistView can scroll back later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Flags that the instance is being retained for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves an expandable playlist unless a save is already running. It then cancels the cache
	 * pass, unbinds both services, unregisters the receivers, forgets cached views and stops the
	 * spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio281424_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// The unbind runs even if only a bind request was issued, since bindService was called in
		// either case.
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Forgetting these views makes setTrackTitle and refreshPlaybackUi look them up again
		// after the screen returns.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Dispatches the control buttons by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play gives the service this playlist and starts its play action at the
				// playlist's current index, or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, the service moves to the previous track.
				// Otherwise only the selection in the local playlist moves, and the rows are
				// redrawn.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Same split as previous: the service advances, or else the local selection moves
				// with a MANUAL reason.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the choice is persisted with
				// a toast.
				if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (getRepeatModeSetting())
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Items that leave handled false are also passed to super; the shuffle cases do not set it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Saves the list position and current track, then expands the playlist again from its
			// source, which also starts the spinner.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// The repeat menu items only act when a playlist exists; otherwise super receives
			// them.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			// Share text comes from the service when it holds a track: the now-playing text,
			// unless it is the "no track" string, plus the URL if the item allows sharing. Without
			// a service track it comes from the selected playlist item. If still empty, it names
			// the app.
			case R.id.share:
			{
				String description = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isShareable())
					{
						// A space separates the two parts. For example, text "T" and URL "u" give
						// "T u".
						if (description.length() > 0) description += " ";
						description += currentItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// describeNowPlaying wraps its text in the listening_to string, so this branch
					// never leaves the description empty.
					AudioItem currentItem = playlist.getCurrentItem();
					description = describeNowPlaying(currentItem);
				}
				if (description.length() == 0)
				{
					String title = LocalizedStrings.getAppName(this, appNameId);
					description = getString(R.string.listening_to, title);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the menu. Share is promoted to an always-visible action, and refresh is kept only
	 * for expandable playlists. A spinner asked for before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base class's three-argument overload rather than the platform's own
		// onCreateOptionsMenu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio items that match the saved shuffle and repeat settings each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				boolean sequential = (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL);
				MenuItem subitem = submenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subitem != null)
				{
					subitem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				// OFF and any mode not listed keep the repeat_mode_off item.
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem subitem = submenu.findItem(id);
				if (subitem != null)
				{
					subitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The item id is the track index and the group id the action. Groups 1 to 4 and 6 come from
	 * onCreateContextMenu; the PlaylistAdapter groups come from the adapter. It returns true when
	 * consumed and leaves other groups to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					// Setting a sound starts with the write-settings step when it is missing, and
					// with the storage permission step otherwise. Both steps lead to
					// setRingtoneFromItem.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(REQUEST_RINGTONE, index);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_RINGTONE, index);
						}
						return true;
					}
					break;
				}
				case 2:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(REQUEST_NOTIFICATION, index);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
						}
						return true;
					}
					break;
				}
				case 3:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(REQUEST_ALARM, index);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_ALARM, index);
						}
						return true;
					}
					break;
				}
				case 4:
				{
					// Shares one row's description. With no playlist or no item only a toast
					// appears, and the method falls through to the shared return true.
					if (shareMenuEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem clickedItem = playlist.getItem(index);
							if (clickedItem != null)
							{
								String description = describeNowPlaying(clickedItem);
								if (description.length() == 0)
								{
									String title = LocalizedStrings.getAppName(this, appNameId);
									description = getString(R.string.listening_to, title);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;
				}

				default:
				{
					Intent serviceIntent;
					switch (item.getGroupId())
					{
						// Track info: the item is stored and the progress dialog shown;
						// onPrepareDialog then starts the matching metadata task.
						case 6:
						{
							if (playlist != null)
							{
								AudioItem clickedItem = playlist.getItem(index);
								if (clickedItem != null)
								{
									clickedItem.type.isLive();
									pendingItem = clickedItem;
									showDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
							return true;
						}
						// Queues a download through the bound cache service, or through a start
						// intent when it is not bound. Live streams and items that cannot be
						// cached fall through without action.
						case PlaylistAdapter.GROUP_DOWNLOAD:
						{
							if (playlist != null)
							{
								AudioItem clickedItem = playlist.getItem(index);
								if ((clickedItem != null) && clickedItem.isCacheable())
								{
									boolean cacheSingleTrack = !clickedItem.type.isLive();
									if (cacheSingleTrack)
									{
										if (audioCacheService != null)
										{
											audioCacheService.queueDownload(clickedItem.url);
											return true;
										}
										else
										{
											serviceIntent = new Intent("com.syvatec.lagusedihbanget.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											serviceIntent.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", clickedItem.url);
											serviceIntent.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", false);
											startService(serviceIntent);
											return true;
										}
									}
								}
							}
							break;
						}
						case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
						{
							if ((playlist != null) && (audioCacheService != null))
							{
								AudioItem clickedItem = playlist.getItem(index);
								if (clickedItem != null)
								{
									audioCacheService.cancelDownload(clickedItem.url);
									return true;
								}
							}
							break;
						}
						// Pause and stop act only on the row that is the current track of the
						// playlist the service plays.
						case PlaylistAdapter.GROUP_PAUSE:
						{
							if ((audioService != null) && (playlist != null))
							{
								boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
								boolean isCurrentTrack = playlist.isCurrent(index);
								if (isPlaying && isCurrentTrack)
								{
									audioService.trackIndex = 0;
									audioService.setAutoPlay(false);
									serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(serviceIntent);
									return true;
								}
							}
							break;
						}
						case PlaylistAdapter.GROUP_STOP:
						{
							if ((audioService != null) && (playlist != null))
							{
								boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
								boolean isCurrentTrack = playlist.isCurrent(index);
								if (isPlaying && isCurrentTrack)
								{
									audioService.trackIndex = 0;
									audioService.setAutoPlay(false);
									serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(serviceIntent);
									return true;
								}
							}
							break;
						}
						// Resetting the current playing track seeks the service to 0. Any track's
						// stored progress in the cache service is set to 0 when that service is
						// bound, and the rows are redrawn.
						case PlaylistAdapter.GROUP_RESET_POSITION:
						{
							if ((audioService != null) && (playlist != null))
							{
								boolean needRefresh = false;
								boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
								boolean isCurrentTrack = playlist.isCurrent(index);
								if (isPlaying && isCurrentTrack)
								{
									audioService.trackIndex = 0;
									audioService.setAutoPlay(false);
									audioService.seekTo(0);
									if (audioCacheService != null)
									{
										audioCacheService.setProgress(playlist.getUri(index), 0);
									}
									needRefresh = true;
								}
								else
								{
									if (audioCacheService != null)
									{
										audioCacheService.setProgress(playlist.getUri(index), 0);
										needRefresh = true;
									}
								}
								if (needRefresh)
								{
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
										return true;
									}
								}
							}
							break;
						}
						// Deletes the cached file through the bound cache service, or by a start
						// intent when it is not bound.
						case PlaylistAdapter.GROUP_DELETE_DOWNLOAD:
						{
							if (playlist != null)
							{
								AudioItem clickedItem = playlist.getItem(index);
								if (clickedItem != null)
								{
									if (audioCacheService != null)
									{
										audioCacheService.deleteCachedFile(clickedItem.url);
										return true;
									}
									else
									{
										serviceIntent = new Intent("com.syvatec.lagusedihbanget.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", clickedItem.url);
										startService(serviceIntent);
										return true;
									}
								}
							}
							break;
						}
						// Plain play groups start playback at once. Download-and-play checks the
						// item, then hands the cache service the URL together with a PendingIntent
						// for the play action.
						case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
						case PlaylistAdapter.GROUP_PLAY:
						case 15:
						{
							if ((item.getGroupId() == PlaylistAdapter.GROUP_PLAY) || (item.getGroupId() == 15))
							{
								playTrack(index);
							}
							else
							{
								// Download-and-play needs a cacheable, non-live item; otherwise
								// nothing happens and the shared return true follows.
								if (playlist == null)
								{
									break;
								}
								AudioItem clickedItem = playlist.getItem(index);
								if ((clickedItem == null) || !clickedItem.isCacheable() || clickedItem.type.isLive())
								{
									break;
								}
								// A fresh request code for the play PendingIntent. The load
								// PendingIntent below draws its own.
								int requestCode = RequestCodes.nextCode();

								Playlist playlistForLoad = playlist;
								String title = clickedItem.title;

								Intent intent = new Intent("com.syvatec.lagusedihbanget.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX", index);
								intent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
								if (playlistForLoad != null)
								{
									intent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_ID", playlistForLoad.id);
								}
								intent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_MANAGER_PREFIX", Audio281424_PlaylistManager.getActionPrefix());
								if ((title != null) && !title.isEmpty())
								{
									intent.putExtra("com.syvatec.lagusedihbanget.extra.TITLE", title);
								}
								// The play intent carries the track index, playlist id, manager
								// prefix and title, plus a PendingIntent for the manager's load of
								// the saved JSON file.
								Intent playlistLoadIntent = Audio281424_PlaylistManager.buildLoadIntent(this, "Audio281424_playlist.json");
								// Each PendingIntent gets its own request code from
								// RequestCodes.nextCode(). With flags 0, a second PendingIntent with
								// the same request code and an equal intent would reuse the first
								// one and keep its old extras, so the track index, title and load
								// intent of a later click would be lost.
								intent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextCode(), playlistLoadIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (pendingIntent != null)
								{
									// With the service bound, the download starts directly with
									// the play intent attached; otherwise a DOWNLOAD start intent
									// carries it as AUTOPLAY_INTENT.
									if (audioCacheService != null)
									{
										audioCacheService.start(clickedItem.url, false, true, pendingIntent);
									}
									else
									{
										Intent downloadIntent = new Intent("com.syvatec.lagusedihbanget.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", clickedItem.url);
										downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						default:
						{
							return super.onContextItemSelected(item);
						}
					}
					break;
				}
			}
			// Groups that break out of the inner switch still report the item as handled.
			return true;
		}
		// An item id of -1 carries no track index, so super decides.
		return super.onContextItemSelected(item);
	}

	/**
	 * Called once per id until removeDialog. The content of the info dialog is filled in
	 * onPrepareDialog each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear the flag, so a closed dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling acts only while a task runs; it stops the task, drops the
						// pending item and removes the dialog so it is built fresh next time.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * For the info dialog each section (heading, divider, text) is shown only when its string is
	 * non-empty. For the progress dialog it starts the fetch that suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A null or empty title shows the placeholder string instead.
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				// Artist, album and year follow the same visible-or-gone pattern as the sections
				// below.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted because the view has no height yet while the dialog
						// is being prepared.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// restore the saved scroll position once the dialog has been laid out
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Copied to a final local, since the fallback runnables below take the item.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams use the remote metadata task unless their URL equals lastBadHtml.
				// In that case the empty result is shown directly.
				if (item.type.isLive())
				{
					if (isNewHtml(item.url))
					{
						pendingItem = item;
						RemoteMetadataTask.TrackCallback listener = new Audio281424_RemoteTrackCallback(this, item);
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[] {item.url});
						return;
					}
					showTrackInfoDialog(item, TrackMetadata.empty());
					return;
				}

				// Local items read tags from the bundled asset; other non-live items read them
				// from the stream URL.
				pendingItem = item;
				TrackInfoCallback listener = new Audio281424_TrackInfoCallback(this, item);
				if (item.isLocal())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					pendingTask = task;
					try
					{
						String fileName = item.url;
						// Asset path is folder + "/" + uri when the folder is non-empty. For
						// example, folder "music" and uri "a.mp3" give "music/a.mp3". A dialog
						// restored before the playlist has loaded again uses this screen's folder.
						String folder = (playlist != null) ? playlist.folder : "Audio281424/playlist_767288_245788_281424";
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio281424_TrackInfoFallback(this, item));
						}
						return;
					}
				}
				// Non-local, non-live items reach this point.
				StreamMetadataTask task = new StreamMetadataTask(listener);
				pendingTask = task;
				task.execute(new String[] {item.url});
				return;
			}
			// With no pending item, as when the dialog is restored without one saved, an
			// "unavailable" runnable is posted instead.
			if (handler != null)
			{
				handler.post(new Audio281424_TrackInfoUnavailable(this));
			}
		}
	}

	/**
	 * A toolbar color of -1 means none, so the controls keep their background. The detail color
	 * goes to applyThemeColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int detailColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(detailColor);
	}

	/**
	 * Cancels a running fetch and drops the references to the item and the playback service.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Passes this screen and "material" to the shared checker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative indexes are ignored; any other index plays that row.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the track index as its item id. The group ids 1 to 4 and 6 must match those
	 * in onContextItemSelected. The ringtone entry is only offered on devices with phone
	 * capability.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem menuItem = playlist.getItem(index);
			if (menuItem != null)
			{
				menu.setHeaderTitle(menuItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhoneCapable())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's set and error broadcasts. It compares the
	 * action and changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.syvatec.lagusedihbanget.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager results. LOADED adopts the manager's playlist and saves it
	 * back; NOT_LOADED starts an expansion; EXPANDED adopts it and stops the spinner; ERROR stops
	 * the spinner for expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced, so it compares the service against
				// the old list. A service with no playlist counts as playing this one.
				boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				Playlist loadedPlaylist = Audio281424_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The saved user modes override whatever modes the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Lets the service keep its current track in the new object before the list is
					// redrawn.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleModeSetting());
					updateRepeatIcon(getRepeatModeSetting());
					// Writes the adopted playlist, with the current modes, back through the
					// manager.
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					refreshPlaybackUi();

					// When the service is paused on this playlist, the time display starts
					// blinking.
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as LOADED, without the save, since the expansion intent asked the
				// manager to save.
				boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				Playlist loadedPlaylist = Audio281424_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleModeSetting());
					updateRepeatIcon(getRepeatModeSetting());

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must be a PlaylistStatus name; valueOf throws on anything else.
				// ERROR_SAVING and ERROR_LOADING change nothing here.
				String statusText = intent.getStringExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
	 * service plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.syvatec.lagusedihbanget.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.STATE");
				intent.getIntExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name, so the broadcast must carry a
				// valid STATE extra.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the now-playing text and the pause button, stops blinking,
					// and resets the progress to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only when it shows a real title, not the "no track"
						// string.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						// Playing refreshes everything from the service, which also restarts the
						// one-second position polling.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						// Paused shows the play button and starts the blinking of the current
						// time.
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					}
					default:
					{
						break;
					}
				}
				// The rows are redrawn after every state change, so their play markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.syvatec.lagusedihbanget.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same unit as the seek bar's maximum, which
					// refreshPlaybackUi sets from getDuration.
					int currentPosition = intent.getIntExtra("com.syvatec.lagusedihbanget.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				}
			}
			else if ("com.syvatec.lagusedihbanget.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String subtitleText = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.NOW_PLAYING_TEXT");
				String text;
				if ((subtitleText == null) || (subtitleText.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					text = subtitleText;
					// While the service is stopped, a real title already on screen is replaced by
					// an empty string rather than the new text.
					if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.syvatec.lagusedihbanget.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.syvatec.lagusedihbanget.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without a message changes
				// nothing.
				String subtitleText = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.ERROR_MESSAGE");
				if (subtitleText != null)
				{
					setTrackTitle(subtitleText);
				}
			}
		}
	}

	/**
	 * Interval in ms between seek bar polls while playing.
	 */
	private static final long PROGRESS_DELAY = 1000;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The playlist shown in the list. Button actions and context actions compare it with the
	 * service's playlist through isSameAs.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The two services stay null until their connections report in.
	 */
	private AudioCacheController cacheController;
	private boolean cacheBound;

	/**
	 * Read from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Placeholder tints until applyThemeColors replaces both from the theme or from a swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound is set by onServiceConnected; bindRequested covers the gap between bindService
	 * and that callback.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * On connection, takes the service from the binder and refreshes the controls. It then lines
	 * up the playlists and finally serves any pending autoplay request.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).reference.get();
			serviceBound = true;

			refreshPlaybackUi();
			// A service paused on this playlist makes the time display blink as soon as the screen
			// binds.
			if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist otherPlaylist = audioService.getPlaylist();
				// When the service already has a non-empty playlist that isSameAs this one, the
				// screen adopts the service's instance. When it has none or an empty one, the
				// service gets this playlist. A different non-empty playlist stays as it is.
				if ((otherPlaylist != null) && (otherPlaylist.size() != 0))
				{
					if (playlist.isSameAs(otherPlaylist))
					{
						// Sharing one instance keeps the current index and player state identical
						// in the service and in the list.
						playlist = otherPlaylist;

						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(otherPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit autoplay track wins over autoPlayPending; each is cleared once used.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleModeSetting());
			updateRepeatIcon(getRepeatModeSetting());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared cache file, passes the screen's own cache file to mergeAndDelete, then
	 * starts a reconciliation pass over the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio281424_cache.dat");
			// A new task each time, since an AsyncTask can only be executed once.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio281424.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and while the
	 * service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playPlaylistItem = isPlaying && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playPlaylistItem)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playPlaylistItem)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the first fully visible row, the playlist's player state and its current index in
	 * this activity's own preferences. commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION means no row is fully visible, for example on an empty list, and is stored as 0.
			int currentTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentTrackIndex == RecyclerView.NO_POSITION) currentTrackIndex = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", currentTrackIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit returns only after the write, so the values are stored before the
					// screen goes on.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and a playlist exist and the service's playlist isSameAs
	 * this one.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Rebuilds the controls from the service. When the service does not play this playlist, an
	 * idle state with "no track" is shown. Otherwise the bar gets the service's duration, position
	 * and title and starts polling while playing.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up again on each call, since onStop clears the cached seek bar.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		if ((audioService == null) || !isPlayingPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when no view is cached yet or it shows nothing or "no
			// track", so a title or error set by broadcast is kept.
			if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			// The service reports -1 when the position is unknown, which shows as 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			if (duration != -1)
			{
				setTotalTimeText(TimeFormat.format(duration));
			}
			else
			{
				setTotalTimeText("0:00");
			}
			if (audioService.isPlaying())
			{
				// Polling starts only while playing, and progressRunnable posts itself again while
				// that holds. Each call here may queue one more poll.
				seekBar.postDelayed(progressRunnable, PROGRESS_DELAY);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		// A new listener replaces the old one on each refresh. Only user drags seek, and only when
		// the service plays this playlist.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && (audioService != null))
				{
					if (isPlayingPlaylist())
					{
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormat.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Zeroes the bar and the current time, looking the seek bar up again when onStop has cleared
	 * it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The last text given to setTrackTitle, kept even when the view is missing. It is saved as
	 * "StatusText" and compared with the "no track" string.
	 */
	private String statusText;

	/**
	 * Records the text, then shows it in the title view, which is looked up lazily.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Lazily finds the current time view and sets its text; the blinker below reads the same
	 * cached view.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current time between visible and invisible; blinkVisible holds the state
	 * for the next tick.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Clears the pending fetch and resets the saved scroll, so the next info dialog opens at the
	 * top.
	 */
	void updateTrackInfo()
	{
		pendingTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Stops the blinker and forces the time visible, in case it stopped on an invisible tick.
	 * Nothing happens while the time view is not yet found.
	 */
	void stopBlinking()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs about once per PROGRESS_DELAY. It copies the service position to the bar and the time
	 * text, and keeps running only while the service plays.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, PROGRESS_DELAY);
					}
				}
			}
		}
	};

	/**
	 * Expands the refresh item's action view as the spinner. Without the item it only sets
	 * startProgressPending, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation()
	{
		boolean startProgressLater = false;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		else
		{
			startProgressLater = true;
		}
		startProgressPending = startProgressLater;
	}

	/**
	 * Collapses the spinner, if the item exists, and cancels any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * Asks the manager to load the JSON file with the given maximum age. The outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxCacheAgeMilliseconds)
	{
		Intent intent = new Intent("com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.action.LOAD", null, this, Audio281424_PlaylistManager.class);
		intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", "Audio281424_playlist.json");
		intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Hands the manager a new playlist for this screen's path with the current modes, through its
	 * static setCurrentPlaylist. It then asks it to expand from the resource arrays and save the
	 * result, and starts the spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio281424_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio281424/playlist_767288_245788_281424";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.id = getClass().getName();
		Playlist listToSave = builder.build();
		Audio281424_PlaylistManager.setCurrentPlaylist(listToSave);
		intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILES_RES_ID", R.array.Audio281424_track_files);
		intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio281424_track_titles);
		intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio281424_track_descriptions);
		intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio281424_track_types);
		intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", "Audio281424_playlist.json");
		// With this flag the manager saves after expanding, which is why the EXPANDED handler does
		// not save again.
		intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's static
	 * setCurrentPlaylist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.syvatec.lagusedihbanget.Audio281424.PlaylistManager.action.SAVE", null, this, Audio281424_PlaylistManager.class);
		intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", "Audio281424_playlist.json");
		Audio281424_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track and state.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing happens. A service without a playlist simply
		// receives the new one.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.update();
				// Callers set playlist to newPlaylist first, so this asks whether the service
				// still holds a different object. A different object that is not the same playlist
				// is left with the service, and the method returns.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's index is kept only while it still names the service's current
					// item. Otherwise the item is looked up in the new list, first as an item,
					// then by URL. For example, a track now at row 4 makes index 4.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state, so rows show playing or
				// paused correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It scrolls to the
	 * saved row and serves any autoplay request while the service is stopped, or paused on another
	 * playlist.
	 */
	void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio281424));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The row saved by savePlaybackState, 0 when none was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrack(autoPlayTrack);
				}
				// Cleared even when the track was not started, so the request fires at most once.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * -1 when there is no request; a track index from the launching intent otherwise.
	 */
	private int autoPlayTrack = -1;

	int displayRotation = -1;

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * A preferences file with a fixed name, unlike getPreferences, which the platform keys by
	 * activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.syvatec.lagusedihbanget.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved mode with OFF as the default name. valueOf throws on an unknown stored name.
	 * The playlist and service fallbacks apply only when preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatModeSetting()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * ONE_TRACK uses the repeat-one icon in the active color, ALL_TRACKS the plain repeat icon in
	 * the active color, and OFF the plain icon in the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int iconColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(iconColor);
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and persists it under
	 * "REPEAT_MODE". A null or empty message, as from the options menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Reads the saved shuffle mode with SEQUENTIAL as the default name. valueOf throws on an
	 * unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// SHUFFLE keeps the current drawable and only tints it active.
				case SHUFFLE:
				{
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the mode on both playlists and persists it under "PLAYLIST_MODE", with an optional
	 * toast. Turning shuffle on reshuffles the local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				servicePlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
					// A service playlist identical to the local one was already shuffled above and
					// is not shuffled again; without a local playlist it is always shuffled.
					boolean needShuffle = (playlist != null) ? !servicePlaylist.isIdentical(playlist) : true;
					if (needShuffle)
					{
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * False for a null URL and for the URL stored in lastBadHtml; the track info fetch is skipped
	 * for such URLs.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Last step of setting a sound. It needs mounted external storage and a valid, non-live track;
	 * the ringtone type also needs a phone. It then starts SetRingtoneService with the item, the
	 * playlist's folder and the type. Each failure shows its own toast.
	 */
	private void setRingtoneFromItem(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.type.isLive())
					{
						String typeLabel = getRingtoneTypeLabel(type);
						String message = getString(R.string.unable_to_set_live_stream, typeLabel);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Notification and alarm sounds work without a phone; only TYPE_RINGTONE
						// is refused on devices without one.
						if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeLabel = getRingtoneTypeLabel(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	/**
	 * A missing telephony service counts as phone capable; only PHONE_TYPE_NONE returns false.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Makes the index current, takes the item from the adapter and hands this playlist to the
	 * service. It then starts the play action for that index. If the service is not yet bound, it
	 * binds with the same intent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// The adapter is read without a null check on the recycler view, so onCreate must have
		// run.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX", index);
			startService(intent);

			// Forgetting the view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			if (serviceBound)
			{
				refreshPlaybackUi();
			}
			else
			{
				bindRequested = true;
				// bindRequested keeps onStart from issuing a second bind before the connection
				// reports in.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends the
	 * URL for shareable items, all wrapped in the listening_to string. For example, title "Song",
	 * album "Best" and artist "Band" give "Song (Best, Band)". A track without a title uses its
	 * URL alone.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Parentheses are added only when at least one of album, artist and year is
				// present.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				if (item.isShareable())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.url;
				}
				text = title;
			}
			else
			{
				// Without a title the URL alone is used, and with neither the text stays empty.
				String uri = item.url;
				if ((uri != null) && (uri.length() > 0))
				{
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The active color comes from the given color, or from the toolbar theme's primary color when
	 * -1 is passed. The inactive color is derived from it by the theme. All controls are then
	 * tinted, with shuffle and repeat starting inactive until their icon updates run.
	 */
	private void applyThemeColors(int themeColor)
	{
		if (themeColor == -1)
		{
			int themeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				Context context = ThemeUtils.getThemedContext(this, themeId);
				activeColor = ThemeUtils.getPrimaryColor(context);
			}
		}
		else
		{
			activeColor = themeColor;
		}
		// Without a toolbar theme attribute both colors stay equal.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			Context context = ThemeUtils.getThemedContext(this, themeId);
			inactiveColor = ThemeUtils.getSecondaryColor(context, activeColor);
		}
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(activeColor);
		}
		TextView currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(activeColor);
		}
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * One listener serves both OK and Cancel and tells them apart by its which argument;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Reuses a single Toast, so repeated taps replace the text shown instead of queueing new
	 * toasts.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Created on first use by showToast.
	 */
	private Toast toast = null;
}
