/*
 * Shows one playlist of audio tracks with playback controls, and drives a bound AudioService, an
 * AudioCacheService and a playlist manager service through intents and local broadcasts. onStart
 * binds both services and registers three broadcast receivers. onStop saves an expandable
 * playlist, cancels the cache sync task, unbinds and unregisters them. The playlist is either
 * built straight from string-array resources or loaded and expanded by the manager, which answers
 * through PlaylistManagerReceiver; playback state comes back through AudioServiceReceiver.
 * Ringtone requests keep their request code and track index in pendingPermissionRequest and
 * pendingTrackIndex across the settings screen and the permission dialog, and the track info
 * fields are carried across recreation in the saved-instance Bundle.
 */
package com.syvatec.lagusedihbanget;

import android.Manifest;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Implements its own button listener and the adapter's click and context-menu listeners, so
 * refreshAdapter passes this activity as the first three PlaylistAdapter constructor arguments.
 * Most playback work is sending action intents to AudioService and reacting to its broadcasts, not
 * calling a player directly.
 */
public class Audio281423 extends AndromoActivity
      implements
         View.OnClickListener,
         PlaylistAdapter.ItemClickListener,
         PlaylistAdapter.ContextMenuListener
{
   /**
    * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog mechanism. The track info
    * flow shows DIALOG_GETTING_TRACK_INFO first; onPrepareDialog then starts a metadata task, and
    * showTrackInfo later swaps the progress dialog for DIALOG_TRACK_INFO filled from the trackInfo
    * fields.
    */
   static final int DIALOG_TRACK_INFO = 2;
   /**
    * Removed either by the runnable that showTrackInfo posts or by its own cancel listener.
    * removeDialog rather than dismiss means the next showDialog builds it again, so
    * onPrepareDialog starts a fresh fetch.
    */
   static final int DIALOG_GETTING_TRACK_INFO = 3;

   // Context menu group ids
   private static final int MENU_ID_RINGTONE = 1;
   /**
    * onCreateContextMenu passes one of these as the group id and the playlist position as the item
    * id of each add() call, so onContextItemSelected reads the action from getGroupId and the
    * track from getItemId. Group ids must stay distinct, or two actions would share a switch case.
    */
   private static final int MENU_ID_NOTIFICATION = 2;
   private static final int MENU_ID_ALARM = 3;
   private static final int MENU_ID_SHARE = 4;
   private static final int MENU_ID_TRACK_INFO = 6;
   /**
    * DOWNLOAD_AND_PLAY gives the cache service a PendingIntent that plays the track once cached,
    * while DOWNLOAD only queues the file. Both skip items that are not cacheable or are live
    * streams.
    */
   private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
   private static final int MENU_ID_DOWNLOAD = 12;
   private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
   /**
    * PLAY and PLAY_OPTION share one case in onContextItemSelected; both play the track
    * at the item's position.
    */
   private static final int MENU_ID_PLAY = 14;
   private static final int MENU_ID_PLAY_OPTION = 15;
   /**
    * PAUSE, STOP and RESET act on the service only when the service holds this screen's playlist
    * and the chosen position is its current track. RESET also works without playback, by zeroing
    * the stored cache progress for that track's URI.
    */
   private static final int MENU_ID_PAUSE_OPTION = 16;
   private static final int MENU_ID_STOP_OPTION = 17;
   private static final int MENU_ID_RESET_OPTION = 18;
   /**
    * DELETE calls the cache service directly when it is bound. Otherwise it starts
    * AudioCacheService with a DELETE action intent that carries the track URL.
    */
   private static final int MENU_ID_DELETE = 19;

   // Permission request codes
   private static final int REQUEST_AUDIO_RINGTONE = 1;
   /**
    * One value serves both as the runtime permission request code and as the selector of the
    * ringtone type in requestRingtonePermission and onRequestPermissionsResult. The three values
    * must therefore stay distinct from each other and match the case labels in both places.
    */
   private static final int REQUEST_AUDIO_NOTIF = 2;
   private static final int REQUEST_AUDIO_ALARM = 3;

   /**
    * Request code of the system WRITE_SETTINGS screen, checked in onActivityResult. The three
    * request codes above travel through pendingPermissionRequest and select the ringtone type.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Static, so one value is shared by every instance of this activity in the process rather than
    * reset on recreation.
    */
   private static boolean firstRun = true;

   // All AudioActivity instances share state
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Background color last applied to the music controls bar in onToolbarSwatchReady. A swatch of
    * -1 leaves it unchanged.
    */
   private int barColor;

   // Text currently shown as the track title
   private String statusText;

   /**
    * Taken from the binder in onServiceConnected and set to null in onDestroy. Binding completes
    * asynchronously after onStart, so code that runs before the connection checks it for null.
    */
   private AudioService audioService;

   // Broadcast receivers
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Set from bindService's return value in onStart and to true again on connection. Cleared in
    * onStop and on disconnect, so onStart binds again after the activity is restarted.
    */
   private boolean cacheServiceBound;
   /**
    * While this is null, download and delete requests fall back to starting AudioCacheService with
    * an action intent, and cancel and reset requests do nothing.
    */
   private AudioCacheService audioCacheService;

   /**
    * Receivers are created and registered in onStart only when the field is null, and onStop
    * unregisters them and sets them back to null. A null field therefore means "not registered",
    * which stops double registration across start and stop cycles.
    */
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   // Local broadcast manager
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Started every time the cache service connects and cancelled in onStop, so at most the latest
    * task is kept here.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Inflated afresh in onCreateDialog each time the info dialog is built. onPrepareDialog fills
    * it and onSaveInstanceState reads its scroll offset; it is null until the dialog is first
    * created.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog's ScrollView. It is saved only while the dialog is
    * showing, reset to 0 whenever new info is shown, and reapplied in onPrepareDialog only when a
    * description is present.
    */
   int trackInfoScrollY;
   /**
    * Text for the track info dialog. A null or empty value hides that section with its heading and
    * underline in onPrepareDialog. showTrackInfo sets artist, album and year to empty strings.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   /**
    * Multi-line stream status text built in showTrackInfo. It is empty when the metadata is null
    * or the TrackMetadata.empty() instance, which hides the stream section.
    */
   String trackInfoShoutcast;
   String trackInfoDescription;

   // Track whose info is being retrieved
   AudioItem trackInfoItem;

   // Background task for getting track info
   TrackInfoTask activeTask;
   /**
    * Compared with a live track's URL by isNewHtml; when the two are equal, onPrepareDialog skips
    * the remote fetch and shows empty metadata. volatile makes a write from one thread visible to
    * reads on another. It survives recreation under the "LastBad7Html" key.
    */
   volatile String lastBadHtml;

   /**
    * True when the resource arrays describe a playlist that the manager must expand. The playlist
    * then arrives asynchronously through PlaylistManagerReceiver, is saved in onStop and reloaded
    * in onRestart, instead of being built from resources in onCreate.
    */
   private boolean playlistExpandable;
   /**
    * When set, refreshAdapter or onServiceConnected starts track 0 once both the playlist and the
    * service are available. onCreate clears it, and so does each path that consumes it.
    */
   private boolean pendingReload;

   // Signals whether this is a new instance or a recreation due to a change
   // in device orientation.
   private boolean retainingInstance;

   /**
    * Set in onCreate. Several methods call recyclerView.getAdapter() without a null check, so they
    * rely on onCreate having run first.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * The refresh action found in onCreateOptionsMenu when needRefreshAction is set.
    * startRefreshAnimation expands its action view, which needs the menu to exist already.
    */
   private MenuItem refreshMenuItem;
   /**
    * True means a refresh animation was requested before the menu item existed, so
    * onCreateOptionsMenu should start it. It is saved under "StartProgressWhenActionReady" so a
    * rotation during expansion keeps the animation.
    */
   private boolean refreshAnimating;
   /**
    * Whether the options menu keeps its refresh item. It is set for expandable playlists and saved
    * across recreation.
    */
   private boolean needRefreshAction;

   /**
    * True from showTrackInfo until the info dialog's OK button or cancel. It is saved across
    * recreation, so onPrepareDialog fills the restored dialog only while it is set.
    */
   boolean showingTrackInfo;

   // Stores playlist data
   private Playlist playlist;

   /**
    * Cleared when the cache service disconnects.
    */
   private AudioCacheController cacheController;

   /**
    * Looked up lazily by several helpers. updateUi reassigns it on each call, and onStop sets it
    * to null so a recreated layout is found again.
    */
   private SeekBar seekBar;

   // Time display views
   private TextView currentTimeView;
   private TextView totalTimeView;

   // Track title
   private TextView trackTitleView;

   // Play/Pause button
   private ImageButton playButton;
   /**
    * Cached button views. updatePlayPauseButtons keeps exactly one of the two visible.
    */
   private ImageButton pauseButton;

   /**
    * -1 means the localized app-name resource has not been looked up yet. onCreate fills it, and
    * the share paths use it for the fallback text.
    */
   int appNameId = -1;

   /**
    * -1 means no request is waiting. pendingTrackIndex holds the track index for the waiting
    * request, and both are always reset together.
    */
   private int pendingPermissionRequest = -1;
   private int pendingTrackIndex = -1;

   // Current player type
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * One Toast reused by showToast. Each call only replaces the text before show, so repeated
    * shuffle or repeat toggles reuse one toast.
    */
   private Toast toast = null;

   // Toolbar text color and icon color
   private int toolbarColor = -536870913;
   /**
    * After applyThemeColors, shuffle and repeat icons use iconColor for their off state and
    * toolbarColor for their on states. The other controls always use toolbarColor.
    */
   private int iconColor = -536870913;

   /**
    * serviceBinding is set before bindService and serviceBound when the connection arrives.
    * Checking both in onStart and playTrack stops a second bind while one is pending, and onStop
    * unbinds when either is set.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   // Context menu items
   private boolean showRingtoneItem = false;
   /**
    * Each flag gates both adding its item in onCreateContextMenu and acting on it in
    * onContextItemSelected. The ringtone item also requires telephony.
    */
   private boolean showNotificationItem = false;
   private boolean showAlarmItem = false;
   private boolean showShareItem = false;

   // Whether to show share as an action
   private boolean showShareAction = false;

   // Whether the blinking time view is currently visible
   private boolean blinkVisible = false;

   // Handler that runs on the UI thread
   private final Handler uiHandler = new Handler();

   /**
    * Display rotation recorded in onCreate, -1 until then.
    */
   private int displayRotation = -1;
   /**
    * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none.
    * onServiceConnected plays it whenever a playlist exists. refreshAdapter plays it only if the
    * service is stopped, or paused on a different list, and clears it either way, so it is tried
    * at most once per creation.
    */
   private int autoPlayTrack = -1;

   /**
    * Completes the bind started in onStart or playTrack. It takes the service object, refreshes
    * the UI, reconciles the two playlists, consumes any auto-play or reload request, and finally
    * redraws the mode icons.
    */
   private ServiceConnection audioServiceConnection =
      new ServiceConnection()
      {
         @Override
         public final void onServiceConnected(ComponentName className,
            IBinder binder)
         {
            // The cast holds only when the service returns a ServiceBinder from onBind, which
            // requires a service running in this process.
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            Audio281423.this.audioService = (AudioService)serviceBinder.reference.get();

            Audio281423.this.serviceBound = true;

            // The UI is refreshed before the playlist reconciliation below, so it first reflects
            // whatever list the service already held.
            Audio281423.this.updateUi();

            // Check if current activity is playing the current playlist
            if (Audio281423.this.audioService != null && Audio281423.this.isPlayingCurrentPlaylist() &&
               Audio281423.this.audioService.getState() == AudioService.PlayerState.Paused)
            {
               Audio281423.this.startBlinking();
            }

            // If playlist is currently in memory (i.e., loaded or expanded),
            // check if it is the same as the active playlist used by the service
            if (Audio281423.this.playlist != null && Audio281423.this.audioService != null)
            {
               Playlist servicePlaylist = Audio281423.this.audioService.getPlaylist();

               // When the service already holds a non-empty list that isSameAs this one, the
               // activity adopts the service's object, so both sides share one instance and its
               // current index. A different non-empty service list is left alone. A missing or
               // empty one is replaced by this activity's list.
               if (servicePlaylist != null && servicePlaylist.size() != 0)
               {
                  if (Audio281423.this.playlist.isSameAs(servicePlaylist))
                  {
                     // Playlist is the same - use the service playlist
                     Audio281423.this.playlist = servicePlaylist;

                     // This reset of trackIndex and auto-play comes at every point in this
                     // class where a playlist is handed to the service.
                     Audio281423.this.audioService.trackIndex = 0;
                     Audio281423.this.audioService.setAutoPlay(false);

                     PlaylistAdapter adapter =
                        (PlaylistAdapter)Audio281423.this.recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               }
               else
               {
                  Audio281423.this.audioService.setPlaylist(Audio281423.this.playlist);
                  Audio281423.this.audioService.trackIndex = 0;
                  Audio281423.this.audioService.setAutoPlay(false);
               }

               // Check for auto-play track
               if (Audio281423.this.autoPlayTrack >= 0)
               {
                  // Start playback with the specified auto-play track
                  Audio281423.this.playTrack(Audio281423.this.autoPlayTrack);

                  Audio281423.this.autoPlayTrack = -1;
                  Audio281423.this.pendingReload = false;
               }
               else if (Audio281423.this.pendingReload)
               {
                  // Reload playlist for first track
                  Audio281423.this.playTrack(0);
                  Audio281423.this.pendingReload = false;
               }
            }

            // Icons are drawn from the saved preferences, which getShuffleMode and getRepeatMode
            // read before any playlist or service value.
            Audio281423.this.updateShuffleIcon(Audio281423.this.getShuffleMode());

            Audio281423.this.updateRepeatIcon(Audio281423.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName className)
         {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio281423.this.serviceBound = false;
         }
      };

   private ServiceConnection cacheServiceConnection =
      new ServiceConnection()
      {
         @Override
         public final void onServiceConnected(ComponentName className,
            IBinder binder)
         {
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            Audio281423.this.audioCacheService = (AudioCacheService)serviceBinder.reference.get();

            Audio281423.this.cacheServiceBound = true;

            // The cache file is selected, then the per-screen file name is passed to
            // mergeAndDelete, and only after both calls is CacheSyncTask started, so the task
            // works against the selected file.
            Audio281423.this.audioCacheService.selectFile("audio_cache.dat");
            Audio281423.this.audioCacheService.mergeAndDelete("Audio281423_cache.dat");

            // The task is an inner class, but its activity field is what doInBackground reads. It
            // must be assigned before execute(), or the first dereference fails.
            Audio281423.this.cacheSyncTask = Audio281423.this.new CacheSyncTask();
            Audio281423.this.cacheSyncTask.activity = Audio281423.this;
            Audio281423.this.cacheSyncTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName className)
         {
            Audio281423.this.cacheServiceBound = false;
            // A disconnect only clears the flag and the controller. audioCacheService keeps its
            // reference, so methods that check it for null still see the old object.
            Audio281423.this.cacheController = null;
         }
      };

   // Blinks the current time view while playback is paused
   private BlinkTimer blinker = new BlinkTimer(
      new Runnable()
      {
         @Override
         public final void run()
         {
            // Does nothing until setCurrentTime or stopBlinking has looked the time view up.
            if (Audio281423.this.currentTimeView != null)
            {
               // Each tick applies the current flag and then flips it, so the time view alternates
               // between shown and hidden. stopBlinking stops the timer and forces it visible.
               int visible = (Audio281423.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);

               Audio281423.this.currentTimeView.setVisibility(visible);

               Audio281423.this.blinkVisible = !Audio281423.this.blinkVisible;
            }
         }
      });

   // Runnable to update progress
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         // Reschedules itself every second through the seek bar, and only while the service
         // reports playing, so the chain ends after a pause or stop. updateUi starts it again for
         // the next playback.
         if (Audio281423.this.audioService != null)
         {
            if (Audio281423.this.seekBar != null)
            {
               int pos = Audio281423.this.audioService.getPosition();

               // A position of -1 means the service has none yet; the clock then shows 0:00.
               if (pos != -1)
               {
                  Audio281423.this.seekBar.setProgress(pos);
                  Audio281423.this.setCurrentTime(TimeFormat.format(pos));
               }
               else
               {
                  Audio281423.this.seekBar.setProgress(pos);
                  Audio281423.this.setCurrentTime("0:00");
               }

               // Only the playing case posts the next tick. A paused service leaves the last
               // position on screen, which the blinker then flashes.
               if (Audio281423.this.audioService.isPlaying())
               {
                  Audio281423.this.seekBar.postDelayed(Audio281423.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the share text for one track. With a title, it appends the present details in
    * parentheses and then the URL when the item isShareable. For example, title "Song", no album,
    * artist "Band" and year "1999" give "Song (Band, 1999)". Without a title, only the URL is
    * used. The result is always passed through the listening_to format, even for a null item.
    */
   private String buildTrackShareText(AudioItem item)
   {
      String shareText = "";

      if (item != null)
      {
         String trackTitle = item.title;

         if (trackTitle != null && trackTitle.length() > 0)
         {
            String trackAlbum = item.album;
            String trackArtist = item.artist;
            String trackYear = item.year;

            boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
            boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
            boolean hasYear = (trackYear != null && trackYear.length() > 0);

            // Parentheses are added only when at least one detail is present, so a bare title
            // stays "Song".
            if (hasAlbum || hasArtist || hasYear)
            {
               String detailText = trackTitle + " (";

               if (hasAlbum)
               {
                  detailText += trackAlbum;
                  if (hasArtist)
                  {
                     detailText += ", " + trackArtist;
                  }

                  if (hasYear)
                  {
                     detailText += ", " + trackYear;
                  }
               }
               else
               {
                  if (hasArtist)
                  {
                     detailText += trackArtist;
                     if (hasYear)
                     {
                        detailText += ", " + trackYear;
                     }
                  }
                  else
                  {
                     if (hasYear)
                     {
                        detailText += trackYear;
                     }
                  }
               }

               detailText += ")";

               trackTitle = detailText;
            }

            // shareText is still empty here, so this is the title, with its details when any were
            // found.
            shareText += trackTitle;

            // Only shareable items expose their URL, and a space separates it from the title.
            boolean hasUrl = item.isShareable();

            if (hasUrl)
            {
               if (shareText.length() > 0)
               {
                  shareText += " ";
               }
               shareText += item.url;
            }
         }
         else
         {
            // A title-less item falls back to its URL alone. A null or empty URL leaves the text
            // empty before formatting.
            String trackUri = item.url;

            if (trackUri != null && trackUri.length() > 0)
            {
               shareText += item.url;
            }
         }
      }

      // Formatting happens after the text is built. The options-menu share path instead formats
      // only the title and appends the URL afterwards.
      shareText = this.getString(R.string.listening_to, shareText);

      return shareText;
   }

   /**
    * Second stage of setting a ringtone: storage permission. The pending pair is stored first, so
    * both the rationale dialog and onRequestPermissionsResult can find it. If permission is
    * already granted, it calls setRingtone at once and clears the pair; otherwise the pair stays
    * until the dialog or the permission result clears it.
    */
   private void requestRingtonePermission(int requestCode, int trackIndex)
   {
      this.pendingPermissionRequest = requestCode;
      this.pendingTrackIndex = trackIndex;

      final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

      int hasPerm = ContextCompat.checkSelfPermission(this, permission);

      // Without the grant, the request goes out either through the rationale dialog or directly.
      // In both cases setRingtone runs later, from onRequestPermissionsResult.
      if (hasPerm != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
         {
            // The user denied the request previously; explain why it is needed
            String message = this.getString(R.string.file_save_permission_request);

            this.showPermissionDialog(message,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // Prompt the user once explanation has been shown
                           ActivityCompat
                              .requestPermissions(Audio281423.this,
                                 new String[] { permission }, Audio281423.this.pendingPermissionRequest);

                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           Audio281423.this.pendingPermissionRequest = -1;
                           Audio281423.this.pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     Audio281423.this.pendingPermissionRequest = -1;
                     Audio281423.this.pendingTrackIndex = -1;
                  }
               });
         }
         else
         {
            // A permission request can be triggered directly
            ActivityCompat
               .requestPermissions(this, new String[] { permission }, requestCode);
         }
      }
      else
      {
         // The request code selects the ringtone type. A code outside the three ringtone codes
         // sets nothing but still clears the pending pair below.
         switch (requestCode)
         {
            case REQUEST_AUDIO_RINGTONE:
               this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_AUDIO_NOTIF:
               this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_AUDIO_ALARM:
               this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }

         // Cleared only on this granted path. The other paths leave clearing to the dialog
         // listeners or onRequestPermissionsResult.
         this.pendingPermissionRequest = -1;
         this.pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is one day
    * from onCreate and onRestart, or 0 when onCreate is restoring track info.
    * PlaylistManagerReceiver adopts the loaded list on PLAYLIST_LOADED and calls expandPlaylist on
    * PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent serviceIntent = new Intent("com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.action.LOAD",
         null, this, Audio281423_PlaylistManager.class);

      serviceIntent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME",
         "Audio281423_playlist.json");
      serviceIntent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMillis);

      this.startService(serviceIntent);
   }

   /**
    * Called with the fetched metadata, or with TrackMetadata.empty() when nothing is to be
    * fetched. It clears activeTask and trackInfoItem at once, so onSaveInstanceState stops saving
    * a pending lookup. The dialog swap is posted through uiHandler, so it runs on the UI thread
    * after the current callback.
    */
   void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata)
   {
      this.activeTask = null;

      this.trackInfoItem = null;

      if (this.uiHandler != null)
      {
         this.uiHandler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               Audio281423.this.removeDialog(Audio281423.DIALOG_GETTING_TRACK_INFO);

               String shoutcastInfo = "";

               // Compared by reference, so only the instance returned by TrackMetadata.empty()
               // counts as no metadata. getSongTitle must not return null here.
               if (metadata != null && metadata != TrackMetadata.empty())
               {
                  // The stream's current song goes under the configured title after a blank line.
                  // For example, title "Radio" and song "Tune" give "Radio", two line separators,
                  // then "Tune". An empty song title leaves just "Radio".
                  String lineSeparator = System.getProperty("line.separator");

                  if (metadata.getSongTitle().length() > 0)
                  {
                     Audio281423.this.trackInfoTitle = trackItem.title + lineSeparator + lineSeparator +
                        metadata.getSongTitle();
                  }
                  else
                  {
                     Audio281423.this.trackInfoTitle = trackItem.title;
                  }

                  // A non-zero online value selects the online string. The four lines that follow
                  // are formatted from the listener and bitrate numbers.
                  String statusStr = Audio281423.this.getString(metadata.online != 0 ?
                     R.string.metadata_status_online : R.string.metadata_status_offline);

                  String currentListenersStr = Audio281423.this.getString(R.string.metadata_current_listeners,
                     metadata.currentListeners,
                     metadata.uniqueListeners);

                  String peakListenersStr = Audio281423.this.getString(R.string.metadata_peak_listeners,
                     metadata.peakListeners);

                  String listenersLimitStr = Audio281423.this.getString(R.string.metadata_max_listeners,
                     metadata.maxListeners);

                  String bitrateStr = Audio281423.this.getString(R.string.metadata_bitrate,
                     metadata.bitrate);

                  // Five status lines joined with the platform line separator; this text fills the
                  // stream section of the dialog.
                  shoutcastInfo =
                     statusStr + lineSeparator +
                        currentListenersStr + lineSeparator +
                        peakListenersStr + lineSeparator +
                        listenersLimitStr + lineSeparator +
                        bitrateStr;
               }
               else
               {
                  Audio281423.this.trackInfoTitle = trackItem.title;
               }

               Audio281423.this.trackInfoShoutcast = shoutcastInfo;

               Audio281423.this.trackInfoArtist = "";
               Audio281423.this.trackInfoAlbum = "";
               Audio281423.this.trackInfoYear = "";
               Audio281423.this.trackInfoDescription = trackItem.description;

               // New info opens scrolled to the top instead of at the offset of the previous
               // dialog.
               Audio281423.this.trackScrollReset();

               Audio281423.this.showingTrackInfo = true;

               Audio281423.this.showDialog(Audio281423.DIALOG_TRACK_INFO);

               Audio281423.this.isNewHtml(trackItem.url);
            }
         });
      }
   }

   /**
    * SEQUENTIAL, and any other mode, resets the plain shuffle drawable tinted with iconColor.
    * SHUFFLE keeps whichever drawable is showing and only tints it with toolbarColor. Does nothing
    * when the controls layout lacks the shuffle button.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

      if (shuffleButton != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
            {
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

               shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            // The drawable is not set here; the on state differs from off only by color.
            case SHUFFLE:
            {
               shuffleButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            default:
            {
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

               shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Applies the mode to this activity's list and to the service's list, then stores it under
    * PLAYLIST_MODE and optionally shows a toast. The onClick toggle passes a message; the options
    * menu passes null, so no toast is shown.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String shuffleStr)
   {
      if (this.playlist != null)
      {
         this.playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            // Avoids shuffling the service's list when it is isIdentical to this activity's list,
            // which was already shuffled above. With no local playlist, the service's list is
            // always shuffled.
            boolean shuffleServicePlaylist =
               (this.playlist == null ? true : !servicePlaylist.isIdentical(this.playlist));

            if (shuffleServicePlaylist)
            {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIcon(mode);

      SharedPreferences prefs = this.getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // name() is stored because getShuffleMode restores it with valueOf. Renaming a
            // ShuffleMode constant would make valueOf throw on a value saved earlier.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // Empty or null text skips the toast; showToast applies the same test again.
      if (shuffleStr != null && shuffleStr.length() > 0)
      {
         this.showToast(shuffleStr);
      }
   }

   /**
    * OFF and unknown modes show the plain repeat drawable in iconColor. ONE_TRACK shows the
    * repeat-one drawable and ALL_TRACKS the plain drawable, both in toolbarColor. Does nothing
    * when the view is absent.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView repeatImage = findViewById(R.id.indicator_repeat);

      if (repeatImage != null)
      {
         switch (mode)
         {
            case OFF:
            {
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

               repeatImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

               break;
            }

            // Only ONE_TRACK switches drawables, so the other cases must set the plain drawable
            // back explicitly.
            case ONE_TRACK:
            {
               // Different icon and color
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

               repeatImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

               break;
            }

            case ALL_TRACKS:
            {
               // Same icon, but different color
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

               repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

               repeatImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

               break;
            }

            default:
            {
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

               repeatImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

               break;
            }
         }
      }
   }

   /**
    * Unlike shuffle, repeat is pushed to the service through setRepeatMode rather than by editing
    * the service's playlist object. It is then copied to this playlist, the icon, the REPEAT_MODE
    * preference and an optional toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String repeatStr)
   {
      // Without a bound service the mode still reaches the preferences, and later playlists pick
      // it up through getRepeatMode.
      if (this.audioService != null)
      {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null)
      {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);

      SharedPreferences prefs = this.getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (repeatStr != null && repeatStr.length() > 0)
      {
         this.showToast(repeatStr);
      }
   }

   /**
    * The same listener handles both buttons and tells them apart by `which`. Back or a touch
    * outside goes to cancelListener instead. Callers must clear the pending request in both, or a
    * stale pair would be carried into a later onActivityResult.
    */
   private void showPermissionDialog(String message,
      DialogInterface.OnClickListener okCancelListener,
      DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog dlg = (new AlertDialog.Builder(this))
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, okCancelListener)
         .setNegativeButton(android.R.string.cancel, okCancelListener)
         .setOnCancelListener(cancelListener)
         .create();

      dlg.show();
   }

   /**
    * Pause is shown only when the service is playing this screen's playlist. For example, while
    * another screen's list plays, this screen shows Play. Buttons are looked up lazily, because
    * the controls come from a ViewStub inflated in onCreate.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // isPlaying alone is not enough: isPlayingCurrentPlaylist also requires the service's list
      // to be isSameAs this one.
      boolean showPause = (isPlaying && this.isPlayingCurrentPlaylist());

      if (this.playButton == null)
      {
         this.playButton = this.findViewById(R.id.play);
      }
      if (this.playButton != null)
      {
         if (showPause)
         {
            this.playButton.setVisibility(View.GONE);
         }
         else
         {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null)
      {
         this.pauseButton = this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null)
      {
         if (showPause)
         {
            this.pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True only for a non-null URL that differs from lastBadHtml. For example, URL "x" with
    * lastBadHtml null gives true, and a null URL gives false.
    */
   private boolean isNewHtml(String url)
   {
      return (url != null && !url.equals(lastBadHtml));
   }

   /**
    * First stage for devices where canWriteSettings is false. After the user agrees, it opens the
    * system write-settings screen for this package. onActivityResult then rechecks the permission
    * and continues with requestRingtonePermission, using the pair stored here.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      this.pendingPermissionRequest = requestCode;
      this.pendingTrackIndex = trackIndex;

      String message = this.getString(R.string.write_settings_permission_request);

      this.showPermissionDialog(message,
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     // Let the user grant the permission in the system settings
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The URI names this package, so the settings screen opens this app's own
                     // toggle.
                     intent.setData(Uri.parse("package:com.syvatec.lagusedihbanget"));
                     Audio281423.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     Audio281423.this.pendingPermissionRequest = -1;
                     Audio281423.this.pendingTrackIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               Audio281423.this.pendingPermissionRequest = -1;
               Audio281423.this.pendingTrackIndex = -1;
            }
         });
   }

   // Brings the given playlist in line with the playlist used by the service
   // and hands it to the service
   private void syncWithServicePlaylist(Playlist newPlaylist)
   {
      // Keeps the playing position when a new playlist replaces the one the service holds. If the
      // service has no playlist, newPlaylist is handed over as it is. Both callers pass
      // this.playlist, so the equals check below compares the service list with newPlaylist
      // itself.
      if (this.audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = this.audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            Playlist.update();

            // When equals reports that the service list matches this.playlist, the index search is
            // skipped and only the player state is copied.
            if (!servicePlaylist.equals(this.playlist))
            {
               // A service list that is neither equal nor isSameAs newPlaylist belongs to other
               // content, so the method returns before setPlaylist and the service keeps playing
               // its own list.
               if (!servicePlaylist.isSameAs(newPlaylist))
               {
                  return;
               }

               // Finds where the service's current item sits. The service list's own index is used
               // directly when it still points at the service's current item; otherwise
               // newPlaylist is searched by item, then by URL. For example, a current item at
               // index 3 whose URL appears at index 5 after expansion gives 5.
               int sameIndex = servicePlaylist.getCurrentIndex();

               if (sameIndex == -1 || !AudioItem.isSameTrack(
                  servicePlaylist.getItem(sameIndex),
                  this.audioService.getCurrentItem()))
               {
                  AudioItem audioItem = this.audioService.getCurrentItem();

                  if (audioItem != null)
                  {
                     sameIndex = newPlaylist.indexOf(audioItem);

                     if (sameIndex == -1)
                     {
                        sameIndex = newPlaylist.indexOf(audioItem.url);
                     }
                  }
                  else
                  {
                     sameIndex = -1;
                  }
               }

               // -1, or an index beyond the new list, leaves newPlaylist's current index as it
               // was.
               if (newPlaylist.isValidIndex(sameIndex))
               {
                  newPlaylist.setCurrentIndex(sameIndex);
               }
            }

            // Copies the service's state, so the list adapter shows the right play or pause state
            // for the new object.
            newPlaylist.playerState = this.audioService.getState();
         }

         // Reached when the service had no list or a matching one; a non-matching list returned
         // above.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.trackIndex = 0;
      }
   }

   /**
    * Null or empty text is ignored, so callers may pass an optional message directly.
    */
   private void showToast(String str)
   {
      if (str != null && str.length() > 0)
      {
         if (this.toast == null)
         {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null)
         {
            this.toast.setText(str);
            this.toast.show();
         }
      }
   }

   /**
    * -1 means no toolbar swatch; the text color then comes from the toolbar theme's primary color,
    * and if that attribute is 0, toolbarColor keeps its previous value. iconColor starts equal to
    * toolbarColor, then becomes the theme's secondary color when a theme exists. Playback buttons,
    * title and times are tinted with toolbarColor, and shuffle and repeat with iconColor.
    */
   private void applyThemeColors(int textColor)
   {
      if (textColor == -1) // No swatch available
      {
         int themeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);

         if (themeId != 0)
         {
            textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            this.toolbarColor = textColor;
         }
      }
      else
      {
         this.toolbarColor = textColor;
      }

      // The default ensures iconColor is defined even when the toolbar theme attribute is 0.
      this.iconColor = this.toolbarColor;

      int themeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);

      if (themeId != 0)
      {
         this.iconColor =
            ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarColor);
      }

      ImageView playImage = findViewById(R.id.play);

      if (playImage != null)
      {
         playImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImage = findViewById(R.id.pause);

      if (pauseImage != null)
      {
         pauseImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleText = findViewById(R.id.track_title);

      if (titleText != null)
      {
         titleText.setTextColor(this.toolbarColor);
      }

      TextView currentText = findViewById(R.id.time_current);

      if (currentText != null)
      {
         currentText.setTextColor(this.toolbarColor);
      }

      ImageView prevImage = findViewById(R.id.prev);

      if (prevImage != null)
      {
         prevImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextImage = findViewById(R.id.next);

      if (nextImage != null)
      {
         nextImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleImage = findViewById(R.id.indicator_shuffle);

      if (shuffleImage != null)
      {
         shuffleImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatImage = findViewById(R.id.indicator_repeat);

      if (repeatImage != null)
      {
         repeatImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalText = findViewById(R.id.time_total);

      if (totalText != null)
      {
         totalText.setTextColor(this.toolbarColor);
      }
   }

   /**
    * Last stage of setting a ringtone. The checks run in order: external storage mounted, playlist
    * present, valid index, not a live stream, then telephony or a non-ringtone type. Each failure
    * shows its own long toast. On success, SetRingtoneService receives the item, playlist folder
    * and type, and reports back through the broadcasts SetRingtoneReceiver listens for.
    */
   private void setRingtone(int trackIndex, int type)
   {
      boolean hasStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

      if (hasStorage)
      {
         if (this.playlist != null)
         {
            AudioItem item = (this.playlist.isValidIndex(trackIndex) ?
               this.playlist.getItem(trackIndex) : null);

            if (item != null)
            {
               if (!item.type.isLive())
               {
                  // Only TYPE_RINGTONE needs telephony. For example, a device without a phone can
                  // still set TYPE_NOTIFICATION or TYPE_ALARM, but TYPE_RINGTONE gets the
                  // Wi-Fi-only toast.
                  if (this.hasTelephony() ||
                     (!this.hasTelephony() && type != RingtoneManager.TYPE_RINGTONE))
                  {
                     Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                     serviceIntent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.AUDIO_ITEM", item);
                     serviceIntent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.folder);
                     serviceIntent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_TYPE", type);
                     this.startService(serviceIntent);
                  }
                  else
                  {
                     (Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)).show();
                  }
               }
               else
               {
                  (Toast.makeText(this,
                     this.getString(R.string.unable_to_set_live_stream,
                        this.getRingtoneTypeName(type)), Toast.LENGTH_LONG)).show();
               }
            }
            else
            {
               (Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG)).show();
            }
         }
         else
         {
            (Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)).show();
         }
      }
      else
      {
         (Toast.makeText(this,
            this.getString(R.string.unable_to_set_no_external_storage,
               this.getRingtoneTypeName(type)), Toast.LENGTH_LONG)).show();
      }
   }

   private void setTotalTime(String timeStr)
   {
      if (this.totalTimeView == null)
      {
         this.totalTimeView = findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null)
      {
         this.totalTimeView.setText(timeStr);
      }
   }

   /**
    * Moves this playlist's cursor, hands the list to the service, then sends a play intent
    * carrying the index. The item comes from the adapter, so index is an adapter position. If the
    * service is not bound yet, it binds with the same intent and returns, leaving updateUi to
    * onServiceConnected.
    */
   private void playTrack(int index)
   {
      if (this.playlist != null)
      {
         // The cursor moves even if nothing is played below, for example when the service is not
         // connected.
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

      AudioItem item = (adapter != null ? adapter.getItem(index) : null);

      // Requires both an adapter item at the index and a connected service; otherwise only the
      // cursor moved.
      if (item != null && this.audioService != null)
      {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.trackIndex = 0;
         this.audioService.setAutoPlay(false);

         Intent serviceIntent = new Intent(this.audioService.getPlayAction(),
            null, this, this.audioService.getClass());

         serviceIntent.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX", index);

         this.startService(serviceIntent);

         // Dropping the cached view makes updateUi take the title from the service's now-playing
         // text.
         this.trackTitleView = null;

         // A play request before the bind completes also marks binding, so onStart does not bind a
         // second time.
         if (!this.serviceBound)
         {
            this.serviceBinding = true;

            this.bindService(serviceIntent,
               this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.updateUi();
      }
   }

   private void setCurrentTime(String timeStr)
   {
      if (this.currentTimeView == null)
      {
         this.currentTimeView = findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null)
      {
         this.currentTimeView.setText(timeStr);
      }
   }

   /**
    * Always returns "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps the three RingtoneManager types to display strings used in error toasts. Any other value
    * throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int toType)
   {
      int resId;

      switch (toType)
      {
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + toType);
      }

      return this.getString(resId);
   }

   /**
    * statusText is stored even when the view is missing. It is saved in onSaveInstanceState, and
    * updateUi and the receiver compare it with no_track.
    */
   private void setTrackTitle(String title)
   {
      this.statusText = title;
      if (this.trackTitleView == null)
      {
         this.trackTitleView = findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null)
      {
         this.trackTitleView.setText(title);
      }
   }

   /**
    * Builds a playlist description from the resource path and the saved shuffle and repeat modes,
    * and registers it with the manager before starting the EXPAND service call. The arrays are
    * passed by resource id, and SAVE_AFTER_EXPANDING is true. PLAYLIST_EXPANDED, or an ERROR
    * broadcast with ERROR_EXPANDING, stops the animation started here.
    */
   private void expandPlaylist()
   {
      // Make call to expand the playlist
      Intent serviceIntent = new Intent("com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.action.EXPAND",
         null, this.getApplicationContext(), Audio281423_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

      builder.path = "Audio281423/playlist_767288_245788_281423";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.id = this.getClass().getName();

      // Registered before startService, so the manager already holds this description when the
      // EXPAND intent arrives.
      Audio281423_PlaylistManager.setCurrentPlaylist(builder.build());

      serviceIntent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio281423_track_files);

      serviceIntent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio281423_track_titles);

      serviceIntent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio281423_track_descriptions);

      serviceIntent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio281423_track_types);

      serviceIntent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME",
         "Audio281423_playlist.json");

      // Expanded playlists are written back to the same JSON file that loadPlaylist reads.
      serviceIntent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      this.startService(serviceIntent);

      this.startRefreshAnimation();
   }

   /**
    * Creates the adapter once, and afterwards only swaps its playlist. It restores the scroll
    * position that savePlaybackState stored, then consumes an auto-play or reload request if the
    * service is ready. For example, autoPlayTrack 2 plays when the service is stopped, or paused
    * on a different list; when paused on the same list it does not play, but the request is still
    * cleared.
    */
   void refreshAdapter()
   {
      if (this.recyclerView == null)
      {
         return;
      }

      if (this.recyclerView.getAdapter() == null)
      {
         this.recyclerView.setAdapter(new PlaylistAdapter(
            this, this, this, this.playlist, R.layout.audio_list_row_audio281423));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.setPlaylist(this.playlist);
         }
      }

      // Restore last visible position
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         // Uses the per-activity preferences under "listIndex", the same key that
         // savePlaybackState writes. 0 means the top.
         int visiblePosition = prefs.getInt("listIndex", 0);

         if (this.layoutManager != null)
         {
            this.layoutManager.scrollToPosition(visiblePosition);
         }
      }

      // Without a playlist or a service, both requests wait for the next call, or for
      // onServiceConnected.
      if (this.playlist != null && this.audioService != null)
      {
         if (this.autoPlayTrack >= 0)
         {
            boolean playlistsEqual =
               this.playlist.isSameAs(this.audioService.getPlaylist());

            boolean playNow =
               (this.audioService.isStopped() ||
                  (this.audioService.isPaused() && !playlistsEqual));

            if (playNow)
            {
               // Auto-play track requested
               this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
         }
         else
         {
            // Nothing to do without a reload request; the flag stays false.
            if (!this.pendingReload)
            {
               return;
            }

            boolean playlistsEqual =
               this.playlist.isSameAs(this.audioService.getPlaylist());

            boolean playNow =
               (this.audioService.isStopped() ||
                  (this.audioService.isPaused() && !playlistsEqual));

            if (playNow)
            {
               // Switch to first track in playlist
               this.playTrack(0);
            }
         }
         this.pendingReload = false;
      }
   }

   /**
    * A named file shared by every audio screen, so shuffle and repeat choices carry across
    * screens. The list position and player state use getPreferences instead, which is private to
    * this activity class.
    */
   private SharedPreferences getPrefs()
   {
      return this.getSharedPreferences("com.syvatec.lagusedihbanget.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads REPEAT_MODE with OFF as the default. valueOf throws when the stored name matches no
    * constant. The playlist and service fallbacks apply only when the preferences object is null.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      SharedPreferences prefs = this.getPrefs();
      Playlist.RepeatMode mode = (prefs == null ? null :
         Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
            Playlist.RepeatMode.OFF.name())));
      if (mode == null)
      {
         if (this.playlist != null)
         {
            return this.playlist.repeatMode;
         }
         if (this.audioService != null)
         {
            return this.audioService.getRepeatMode();
         }
         mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   /**
    * Same pattern as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      SharedPreferences prefs = this.getPrefs();
      Playlist.ShuffleMode mode = (prefs == null ? null :
         Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name())));
      if (mode == null)
      {
         if (this.playlist != null)
         {
            return this.playlist.shuffleMode;
         }
         if (this.audioService != null)
         {
            return this.audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
    * player state and current index, in per-activity preferences. Runs in onPause and before a
    * refresh. Nothing is saved until the layout manager exists.
    */
   private void savePlaybackState()
   {
      if (this.layoutManager != null)
      {
         int visiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();

         if (visiblePosition == RecyclerView.NO_POSITION)
         {
            visiblePosition = 0;
         }

         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", visiblePosition);

               if (this.playlist != null)
               {
                  // name() needs a non-null playerState on the playlist.
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True whenever the service holds a list that isSameAs this one, whether or not it is playing.
    * Button routing, progress display and broadcast handling are all gated on it.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return (this.audioService != null && this.playlist != null &&
         this.playlist.isSameAs(this.audioService.getPlaylist()));
   }

   /**
    * Below API 23 (M) there is no write-settings grant to check, so this returns true.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE means
    * no phone.
    */
   private boolean hasTelephony()
   {
      TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);

      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Expands the refresh item's action view when the menu exists; otherwise it records the request
    * in refreshAdapter so onCreateOptionsMenu can start it.
    */
   private void startRefreshAnimation()
   {
      boolean startOnReady;

      if (this.refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         startOnReady = false;
      }
      else
      {
         startOnReady = true;
      }

      this.refreshAnimating = startOnReady;
   }

   /**
    * Restores the zero state of the seek bar and clock, used when playback stops.
    */
   private void resetSeekBar()
   {
      if (this.seekBar == null)
      {
         this.seekBar = this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null)
      {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * Collapses the action view if present and clears any deferred request.
    */
   private void stopRefreshAnimation()
   {
      if (this.refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.refreshAnimating = false;
   }

   /**
    * Redraws the controls. When the service holds this playlist, it enables seeking, sets the
    * duration, position and title from the service, and starts progressUpdater while playing.
    * Otherwise it disables the bar, zeroes the times, shows no_track, stops blinking and redraws
    * the list. Nothing is done when the layout has no seek bar.
    */
   private void updateUi()
   {
      // Bind seekbar to audio service
      this.seekBar = findViewById(R.id.seekbar);

      if (this.seekBar != null)
      {
         if (this.audioService != null && this.isPlayingCurrentPlaylist())
         {
            this.seekBar.setEnabled(true);

            if (this.audioService.hasTrack())
            {
               this.seekBar.setMax(this.audioService.getDuration());

               // The service's text replaces the title only when no view is cached, no status is
               // known, or no_track is showing, so an error or custom status set earlier survives
               // a redraw.
               if (this.trackTitleView == null || this.statusText == null ||
                  this.statusText.equals(this.getString(R.string.no_track)))
               {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int pos = this.audioService.getPosition();

               if (pos != -1)
               {
                  this.seekBar.setProgress(pos);
                  this.setCurrentTime(TimeFormat.format(pos));
               }
               else
               {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int totalTime = this.audioService.getDuration();
               if (totalTime != -1)
               {
                  this.setTotalTime(TimeFormat.format(totalTime));
               }
               else
               {
                  this.setTotalTime("0:00");
               }

               if (this.audioService.isPlaying())
               {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            }
            else
            {
               this.seekBar.setProgress(0);
            }

            // The listener is replaced on every call. A drag seeks the service only while it still
            // plays this list, but the clock follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && Audio281423.this.audioService != null)
                  {
                     if (Audio281423.this.isPlayingCurrentPlaylist())
                     {
                        Audio281423.this.audioService.seekTo(progress);
                     }
                     Audio281423.this.setCurrentTime(TimeFormat.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         // Reached when the service is missing or plays another list.
         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);

         this.updatePlayPauseButtons(false);
         this.setCurrentTime("0:00");
         this.setTotalTime("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.stopBlinking();

         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Registers this.playlist as the manager's current list, then asks the manager to write it to
    * the JSON file. onStop calls it for expandable playlists unless the manager is already saving,
    * and the loaded branch of PlaylistManagerReceiver calls it too.
    */
   private void savePlaylist()
   {
      Intent serviceIntent = new Intent("com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.action.SAVE",
         null, this, Audio281423_PlaylistManager.class);

      serviceIntent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME",
         "Audio281423_playlist.json");

      Audio281423_PlaylistManager.setCurrentPlaylist(this.playlist);

      this.startService(serviceIntent);
   }

   private void startBlinking()
   {
      if (this.blinker != null)
      {
         this.blinker.start();
      }
   }

   /**
    * Does nothing until the time view has been looked up. Otherwise it stops the timer and forces
    * the time visible, whichever phase the blink was in.
    */
   void stopBlinking()
   {
      if (this.blinker != null && this.currentTimeView != null)
      {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void trackScrollReset()
   {
      this.trackInfoScrollY = 0;
   }

   /**
    * Ends a tag lookup the way showTrackInfo does: the pending lookup is cleared and the info
    * opens scrolled to the top.
    */
   void updateTrackInfo()
   {
      this.activeTask = null;
      this.trackInfoItem = null;
      this.trackScrollReset();
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Otherwise the tapped row
    * is played through playTrack.
    */
   @Override
   public final void onItemClick(int position)
   {
      if (position < 0)
      {
         return;
      }

      this.playTrack(position);

      getEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Builds the menu only for valid positions. The header and track info item need a non-null
    * item. Ringtone, notification, alarm and share are added according to their flags, and
    * ringtone also needs telephony.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu contextMenu, int position)
   {
      if (this.playlist != null && this.playlist.isValidIndex(position))
      {
         AudioItem audioItem = this.playlist.getItem(position);

         if (audioItem != null)
         {
            contextMenu.setHeaderTitle(audioItem.title);

            contextMenu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Devices without a phone never see the ringtone item; setRingtone would refuse it
         // anyway.
         if (this.showRingtoneItem && this.hasTelephony())
         {
            contextMenu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.showNotificationItem)
         {
            contextMenu.add(MENU_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.showAlarmItem)
         {
            contextMenu.add(MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.showShareItem)
         {
            contextMenu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      String classType =
         this.getString(R.string.Audio281423_activity_title);
      return classType;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      String classType = "Audio";
      return classType;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Class names of parent screens, read from a resource array for the superclass's navigation.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Reachability is decided by the static checker shared by all instances, with the "material"
    * argument.
    */
   @Override
   protected boolean isParentReachable()
   {
      boolean isReachable =
         parentChecker.isReachable(this, "material");

      return isReachable;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Returns from the write-settings screen. resultCode is ignored, because canWriteSettings is
    * checked again. If the grant now holds and a request is pending, it continues with the storage
    * permission stage; otherwise the pending pair is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode,
      int resultCode, Intent data)
   {
      if (requestCode == REQUEST_WRITE_SETTINGS)
      {
         boolean canWriteSettings = this.canWriteSettings();
         if (canWriteSettings)
         {
            // Both halves must be set; a dialog cancel that cleared them ends the flow here.
            if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1)
            {
               this.requestRingtonePermission(this.pendingPermissionRequest,
                  this.pendingTrackIndex);
            }
         }
         else
         {
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the control bar. Play sends the playlist's current index, 0 without a playlist; pause
    * and stop send actions. Prev and next go to the service when it plays this list; otherwise
    * they only move the local cursor and redraw. Shuffle toggles SEQUENTIAL and SHUFFLE. Repeat
    * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();

         if (id == R.id.play)
         {
            if (this.audioService != null)
            {
               // Send play intent with playlist index of item to play
               this.audioService.setPlaylist(this.playlist);
               this.audioService.trackIndex = 0;
               String action = this.audioService.getPlayAction();
               Intent serviceIntent = new Intent(action,
                  null, this, this.audioService.getClass());
               // getCurrentIndex can be -1 when the playlist has no current track, and that value
               // is sent as is.
               int trackIndex =
                  (this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               serviceIntent.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX", trackIndex);
               serviceIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
               this.startService(serviceIntent);

               getEventName();
               this.getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (this.audioService != null)
            {
               Intent serviceIntent = new Intent(this.audioService.getPauseAction(),
                  null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            }
         }
         else if (id == R.id.stop)
         {
            if (this.audioService != null)
            {
               Intent serviceIntent = new Intent(this.audioService.getStopAction(),
                  null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            }
         }
         else if (id == R.id.prev)
         {
            // Relies on isPlayingCurrentPlaylist checking audioService, since the branch below
            // dereferences it without its own check.
            boolean playing = this.isPlayingCurrentPlaylist();

            if (playing)
            {
               Intent serviceIntent = new Intent(audioService.getPrevAction(),
                  null, this, this.audioService.getClass());
               startService(serviceIntent);
            }
            else
            {
               if (this.playlist != null)
               {
                  this.playlist.previous();

                  RecyclerView.Adapter adapter =
                     this.recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     // Update the UI from the playlist
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  (Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG)).show();
               }
            }
         }
         else if (id == R.id.next)
         {
            boolean playing = this.isPlayingCurrentPlaylist();

            if (playing)
            {
               Intent serviceIntent = new Intent(audioService.getNextAction(),
                  null, this, this.audioService.getClass());
               startService(serviceIntent);
            }
            else
            {
               if (this.playlist != null)
               {
                  this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                  RecyclerView.Adapter adapter =
                     this.recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     // Update the UI from the playlist
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  (Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG)).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // The current mode comes from preferences, so the toggle flips the saved value rather
            // than the service's.
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               // If set to SEQUENTIAL, change to SHUFFLE and display message
               String message = this.getString(R.string.audio_shuffle_is_on);
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            }
            else
            {
               // If set to SHUFFLE, change to SEQUENTIAL and display message
               String message = this.getString(R.string.audio_shuffle_is_off);
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();

            switch (repeatMode)
            {
               case OFF:
               {
                  String message = this.getString(R.string.repeating_current_song);
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                  break;
               }

               case ONE_TRACK:
               {
                  String message = this.getString(R.string.repeating_all_songs);
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                  break;
               }

               case ALL_TRACKS:
               {
                  String message = this.getString(R.string.repeat_is_off);
                  this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                  break;
               }

               default:
               {
                  break;
               }
            }
         }
      }
   }

   /**
    * The item id is the playlist position and the group id is the action. Track info shows the
    * progress dialog, and onPrepareDialog starts the fetch. Handled actions return true. Cases
    * that break fall to the return true after the if, so any recognised group reports itself
    * handled, and only unknown group ids, or an item id of -1, reach super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int playlistPosition = item.getItemId(); // This ID is set in add() calls

      if (playlistPosition != -1)
      {
         int groupId = item.getGroupId();

         // Track info is kept out of the switch and handled in the else branch at the end.
         if (groupId != MENU_ID_TRACK_INFO)
         {
            switch (groupId)
            {
               case MENU_ID_RINGTONE:
               {
                  if (this.showRingtoneItem)
                  {
                     // The ringtone, notification and alarm cases go through two stages: the
                     // write-settings grant first, then storage permission. The request code
                     // carries the chosen type through both.
                     if (this.canWriteSettings())
                     {
                        this.requestRingtonePermission(REQUEST_AUDIO_RINGTONE, playlistPosition);
                        return true;
                     }
                     this.requestWriteSettingsPermission(REQUEST_AUDIO_RINGTONE, playlistPosition);
                     return true;
                  }
                  break;
               }

               case MENU_ID_NOTIFICATION:
               {
                  if (this.showNotificationItem)
                  {
                     if (this.canWriteSettings())
                     {
                        this.requestRingtonePermission(REQUEST_AUDIO_NOTIF, playlistPosition);
                        return true;
                     }
                     this.requestWriteSettingsPermission(REQUEST_AUDIO_NOTIF, playlistPosition);
                     return true;
                  }
                  break;
               }

               case MENU_ID_ALARM:
               {
                  if (this.showAlarmItem)
                  {
                     if (this.canWriteSettings())
                     {
                        this.requestRingtonePermission(REQUEST_AUDIO_ALARM, playlistPosition);
                        return true;
                     }
                     this.requestWriteSettingsPermission(REQUEST_AUDIO_ALARM, playlistPosition);
                     return true;
                  }
                  break;
               }

               case MENU_ID_SHARE:
               {
                  if (this.showShareItem)
                  {
                     Intent shareIntent = null;

                     if (this.playlist != null)
                     {
                        AudioItem audioItem = this.playlist.getItem(playlistPosition);

                        if (audioItem != null)
                        {
                           String shareText = this.buildTrackShareText(audioItem);

                           // Falls back to "listening to" plus the app name when the built text is
                           // empty.
                           if (shareText.length() == 0)
                           {
                              shareText = this.getString(R.string.listening_to,
                                 LocalizedStrings.getAppName(this, this.appNameId));
                           }

                           shareIntent = new Intent(Intent.ACTION_SEND);

                           shareIntent.setType("text/plain");
                           shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                           (Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG)).show();
                        }
                     }
                     else
                     {
                        (Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG)).show();
                     }

                     if (shareIntent != null)
                     {
                        this.startActivity(shareIntent);
                        return true;
                     }
                  }
                  break;
               }

               case MENU_ID_DOWNLOAD_AND_PLAY:
               {
                  if (this.playlist != null)
                  {
                     AudioItem audioItem = this.playlist.getItem(playlistPosition);

                     // Don't attempt to download local files or live streams
                     if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                     {
                        int requestCode = RequestCodes.nextCode();

                        Playlist currentPlaylist = this.playlist;

                        String trackTitle = audioItem.title;

                        // The PLAY intent is addressed to AudioService directly, not through
                        // audioService, and carries the track index, player type 0, the playlist
                        // id, the manager's action prefix and the optional title. The cache
                        // service receives it wrapped in a PendingIntent for use after the
                        // download.
                        Intent autoPlayDownloadIntent =
                           new Intent("com.syvatec.lagusedihbanget.audio.action.PLAY",
                              null, this, AudioService.class);
                        autoPlayDownloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX",
                           playlistPosition);
                        autoPlayDownloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                           autoPlayDownloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_ID",
                              currentPlaylist.id);
                        }
                        autoPlayDownloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_MANAGER_PREFIX",
                           Audio281423_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                           autoPlayDownloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.TITLE", trackTitle);
                        }

                        // Pass a PendingIntent the service can use to load the playlist
                        Intent apmIntent = Audio281423_PlaylistManager.createLoadIntent(this,
                           "Audio281423_playlist.json");
                        // The load intent gets its own fresh request code, so it cannot match the
                        // play PendingIntent created below.
                        autoPlayDownloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, RequestCodes.nextCode(), apmIntent, 0));

                        // A PendingIntent is matched by request code and intent, ignoring extras.
                        // Taking a fresh code from RequestCodes.nextCode() for each track keeps a
                        // later download from replacing this one's TRACK_INDEX, and keeps it apart
                        // from the load intent created above.
                        PendingIntent autoPlayDownloadPendingIntent =
                           PendingIntent.getService(this, requestCode,
                              autoPlayDownloadIntent, 0);

                        if (autoPlayDownloadPendingIntent != null)
                        {
                           // A bound service takes the request through start(url, false, true,
                           // pendingIntent). Otherwise the same request travels as DOWNLOAD action
                           // extras with AUTOPLAY true.
                           if (this.audioCacheService != null)
                           {
                              // Pass the intent to start the download to the service
                              this.audioCacheService
                                 .start(audioItem.url, false, true, autoPlayDownloadPendingIntent);
                           }
                           else
                           {
                              // Cache service is not bound - start it with the download request
                              Intent cacheServiceIntent = new Intent("com.syvatec.lagusedihbanget.AudioCache.action.DOWNLOAD",
                                 null, this.getApplicationContext(), AudioCacheService.class);
                              cacheServiceIntent.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", audioItem.url);
                              cacheServiceIntent.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", true);
                              cacheServiceIntent.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY_INTENT",
                                 autoPlayDownloadPendingIntent);
                              this.startService(cacheServiceIntent);
                           }

                           getEventName();
                           this.getActivityTitleForAnalytics();
                           return true;
                        }

                        (Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG)).show();

                        return true;
                     }
                  }
                  break;
               }

               case MENU_ID_DOWNLOAD:
               {
                  if (this.playlist != null)
                  {
                     AudioItem audioItem = this.playlist.getItem(playlistPosition);

                     // Don't attempt to download local files or live streams
                     if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                     {
                        // Bound services queue directly. Otherwise a DOWNLOAD intent with AUTOPLAY
                        // false starts the service.
                        if (this.audioCacheService != null)
                        {
                           this.audioCacheService
                              .queueDownload(audioItem.url);
                           return true;
                        }

                        // Cache service is not bound - start it with the download request
                        Intent cacheServiceIntent = new Intent("com.syvatec.lagusedihbanget.AudioCache.action.DOWNLOAD",
                           null, this.getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", audioItem.url);
                        cacheServiceIntent.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", false);
                        this.startService(cacheServiceIntent);
                        return true;
                     }
                  }
                  break;
               }

               case MENU_ID_CANCEL_DOWNLOAD:
               {
                  // Cancelling needs a bound cache service; there is no intent fallback.
                  if (this.playlist != null && this.audioCacheService != null)
                  {
                     AudioItem audioItem = this.playlist.getItem(playlistPosition);

                     if (audioItem != null)
                     {
                        // Call the service to cancel the download
                        this.audioCacheService.cancelDownload(audioItem.url);
                        return true;
                     }
                  }
                  break;
               }

               case MENU_ID_PLAY:
               case MENU_ID_PLAY_OPTION:
               {
                  this.playTrack(playlistPosition);

                  getEventName();
                  this.getActivityTitleForAnalytics();
                  return true;
               }

               case MENU_ID_PAUSE_OPTION:
               {
                  // Acts only on the track the service is currently on in this same list, so
                  // pausing a row that is not playing does nothing.
                  if (this.audioService != null && this.playlist != null &&
                     this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                     this.playlist.isCurrent(playlistPosition))
                  {
                     this.audioService.trackIndex = 0;
                     this.audioService.setAutoPlay(false);
                     Intent serviceIntent = new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass());
                     this.startService(serviceIntent);
                     return true;
                  }
                  break;
               }

               case MENU_ID_STOP_OPTION:
               {
                  if (this.audioService != null && this.playlist != null &&
                     this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                     this.playlist.isCurrent(playlistPosition))
                  {
                     this.audioService.trackIndex = 0;
                     this.audioService.setAutoPlay(false);
                     Intent serviceIntent = new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass());
                     this.startService(serviceIntent);
                     return true;
                  }
                  break;
               }

               case MENU_ID_RESET_OPTION:
               {
                  if (this.audioService != null && this.playlist != null)
                  {
                     boolean reset = false;

                     // When the row is the service's current track, playback also seeks to 0;
                     // otherwise only the stored progress is zeroed. In both cases the adapter
                     // redraw shows the reset.
                     if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrent(playlistPosition))
                     {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                        {
                           this.audioCacheService.setProgress(
                              this.playlist.getUri(playlistPosition), 0);
                        }
                        reset = true;
                     }
                     else if (this.audioCacheService != null)
                     {
                        this.audioCacheService.setProgress(
                           this.playlist.getUri(playlistPosition), 0);
                        reset = true;
                     }

                     // A true return needs an adapter; without one, the case breaks and still
                     // reaches the outer true.
                     if (reset)
                     {
                        RecyclerView.Adapter adapter =
                           this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                           // Update the UI from the playlist
                           adapter.notifyDataSetChanged();
                           return true;
                        }
                     }
                  }
                  break;
               }

               case MENU_ID_DELETE:
               {
                  if (this.playlist != null)
                  {
                     AudioItem audioItem = this.playlist.getItem(playlistPosition);
                     if (audioItem != null)
                     {
                        if (this.audioCacheService != null)
                        {
                           // Call the service to delete the download
                           this.audioCacheService.deleteCachedFile(audioItem.url);
                           return true;
                        }

                        // Cache service is not bound - start it with the delete request
                        Intent cacheServiceIntent =
                           new Intent("com.syvatec.lagusedihbanget.AudioCache.action.DELETE",
                              null, this.getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", audioItem.url);
                        this.startService(cacheServiceIntent);
                        return true;
                     }
                  }
                  break;
               }

               default:
               {
                  return super.onContextItemSelected(item);
               }
            }
         }
         else if (this.playlist != null)
         {
            // trackInfoItem is set before showDialog because onPrepareDialog reads it to pick the
            // metadata task.
            AudioItem audioItem = this.playlist.getItem(playlistPosition);

            if (audioItem != null)
            {
               audioItem.type.isLive();
               this.trackInfoItem = audioItem;
               this.showDialog(DIALOG_GETTING_TRACK_INFO);
            }
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Inflates the controls and wires the buttons, sets up the list, restores the saved track info
    * and flags, and reads the auto-play extra. It then picks the playlist source: when the manager
    * is not busy, it loads an expandable list or builds a fixed one from resources; when the
    * manager is busy, it only restores the expandable flag and animation. Theme colors are applied
    * last.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

      this.setToolbarTitle(R.string.Audio281423_activity_title);

      // The controls are inflated from the stub before the button lookups below; otherwise those
      // lookups would find nothing.
      ViewStub controlsStub = this
         .findViewById(R.id.music_controls);

      if (controlsStub != null)
      {
         controlsStub.setLayoutResource(R.layout.music_controls);

         // With NO_ID the inflated view keeps the id from its own layout file instead of taking
         // the stub's id.
         controlsStub.setInflatedId(View.NO_ID);
         View controlsView = controlsStub.inflate();

         if (controlsView == null)
         {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null)
      {
         this.playButton = this.findViewById(R.id.play);
      }
      if (this.playButton != null)
      {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null)
      {
         this.pauseButton = this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null)
      {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = this.findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = this.findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }

      // Get a reference to the RecyclerView
      this.recyclerView = this.findViewById(R.id.recycler);
      // Changes in content do not change the layout size of recyclerView
      this.recyclerView.setHasFixedSize(true);
      // Use a linear layout manager
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);

      // Looked up only once per instance.
      if (this.appNameId == -1)
      {
         this.appNameId = LocalizedStrings.getAppNameId(this);
      }

      // Whether track info was being shown or retrieved before recreation
      boolean trackInfoPending;

      // Every key read here is written in onSaveInstanceState; renaming one side loses the value
      // after a rotation.
      if (savedInstanceState != null)
      {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoPending;
         // A restored lookup item counts as pending track info, even if the info dialog was not
         // yet showing.
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.trackInfoItem != null)
         {
            trackInfoPending = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null)
         {
            this.setTrackTitle(this.statusText);
         }

         this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         trackInfoPending = false;
      }

      Intent intent = this.getIntent();

      if (intent != null)
      {
         // -1 when the extra is absent. Consumed later by onServiceConnected or refreshAdapter.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

         intent.getBooleanExtra("fromNotification", false);
      }

      // Every new instance starts without a reload request.
      this.pendingReload = false;

      // While the manager is busy, its broadcast will deliver the playlist, so no load or build is
      // started here.
      if (!Audio281423_PlaylistManager.isLoading(this))
      {
         this.playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio281423_track_types, R.array.Audio281423_track_files);

         if (this.playlistExpandable)
         {
            // A one-day maximum age for a fresh start, or 0 when track info is being restored.
            this.needRefreshAction = true;

            // Load the saved playlist
            this.loadPlaylist((!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L));
         }
         else
         {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

            builder.path = "Audio281423/playlist_767288_245788_281423";

            Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
               this,
               R.array.Audio281423_track_files,
               R.array.Audio281423_track_titles,
               R.array.Audio281423_track_descriptions,
               R.array.Audio281423_track_types);

            trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            trackBuilder.shuffleMode = this.getShuffleMode();
            trackBuilder.repeatMode = this.getRepeatMode();
            trackBuilder.id = this.getClass().getName();

            this.playlist = trackBuilder.build();

            this.refreshAdapter();
         }
      }
      else
      {
         // After a recreation the flags came from the Bundle; only a fresh start recomputes them.
         if (savedInstanceState == null)
         {
            this.needRefreshAction = this.playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio281423_track_types, R.array.Audio281423_track_files);
         }

         // Check if the saved playlist is currently expanding
         if (Audio281423_PlaylistManager.isExpanding(this))
         {
            this.startRefreshAnimation();
         }
      }

      // Enable external volume control
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.load(this, this.findViewById(R.id.contentAdLayout));

      // Assumes the window service exists; the cast is not null-checked.
      Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         this.displayRotation = display.getRotation();
      }

      // -1 means no swatch yet; onToolbarSwatchReady applies the real color later.
      this.applyThemeColors(-1);
   }

   /**
    * The info dialog gets a freshly inflated view each time it is built, and OK or cancel clears
    * showingTrackInfo. The progress dialog's cancel stops any active task and removes the dialog,
    * so the next request builds it again.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            LayoutInflater factory = LayoutInflater.from(this);

            this.trackInfoView =
               factory.inflate(R.layout.audio_track_info, null);

            return (new AlertDialog.Builder(this))
               .setTitle(R.string.track_info_dialog_title)
               .setView(this.trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int whichButton)
                  {
                     Audio281423.this.showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     Audio281423.this.showingTrackInfo = false;
                  }
               })
               .create();
         }

         case DIALOG_GETTING_TRACK_INFO:
         {
            ProgressDialog loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(this.getString(R.string.getting_track_info));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setOnCancelListener(
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     // With no active task, a cancel only dismisses the dialog and leaves
                     // trackInfoItem as it was.
                     if (Audio281423.this.activeTask != null)
                     {
                        Audio281423.this.activeTask.cancel(true);
                        Audio281423.this.activeTask = null;
                        Audio281423.this.trackInfoItem = null;
                        Audio281423.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  }
               });

            return loadingDialog;
         }

         default:
         {
            return super.onCreateDialog(id);
         }
      }
   }

   /**
    * Keeps share only when showShareAction is set and refresh only when needRefreshAction is set.
    * A refresh requested before the menu existed starts here, once refreshMenuItem is known.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflate the menu; this adds items to the action bar if it is present.
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (this.showShareAction)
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

      if (this.needRefreshAction)
      {
         this.refreshMenuItem = menu.findItem(R.id.refresh);

         if (this.refreshAnimating)
         {
            this.startRefreshAnimation();
         }
      }
      else
      {
         this.refreshMenuItem = null;

         menu.removeItem(R.id.refresh);
      }

      // Calls the superclass overload that takes the inflater and a false flag, not the standard
      // single-argument one.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdLoader.load(this, this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Clears the lookup state and the service reference. onSaveInstanceState runs before onDestroy,
    * so a pending lookup has already been written to the Bundle.
    */
   @Override
   protected void onDestroy()
   {
      // Cancel the active task since the dialog requires the activity
      if (this.activeTask != null)
      {
         this.activeTask.cancel(true);
         this.activeTask = null;
      }

      this.trackInfoItem = null;

      this.audioService = null;

      super.onDestroy();
   }

   /**
    * Refresh saves the scroll state and re-expands the list. The repeat items need a playlist; the
    * shuffle items do not. Share prefers the service's now-playing track. Only items marked
    * handled skip super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Handle item selection
      int id = item.getItemId();
      boolean handled = false;

      Playlist.RepeatMode repeatMode = null;
      Playlist.ShuffleMode shuffleMode = null;

      switch (id)
      {
         // Always reports that there is no current track.
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }

         case R.id.refresh:
         {
            this.savePlaybackState();

            this.expandPlaylist();

            getEventName();
            this.getActivityTitleForAnalytics();

            handled = true;
            break;
         }

         // Without a playlist the repeat choice is dropped and the item falls through to super.
         case R.id.repeat_mode_all:
         {
            if (this.playlist != null)
            {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            }
            break;
         }

         case R.id.repeat_mode_off:
         {
            if (this.playlist != null)
            {
               repeatMode = Playlist.RepeatMode.OFF;
            }
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (this.playlist != null)
            {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
            }
            break;
         }

         case R.id.share:
         {
            String shareText = "";

            // The now-playing title is formatted before the URL is appended. For example, "Song"
            // with a shareable URL gives the formatted "listening to Song" text, a space, then the
            // URL.
            if (this.audioService != null && this.audioService.hasTrack())
            {
               String trackTitle = this.audioService.getNowPlayingText();

               if (trackTitle != null && trackTitle.length() > 0 &&
                  !trackTitle.equals(this.getString(R.string.no_track)))
               {
                  shareText = this.getString(R.string.listening_to, trackTitle);
               }

               AudioItem audioItem = this.audioService.getCurrentItem();

               if (audioItem != null && audioItem.isShareable())
               {
                  if (shareText.length() > 0)
                  {
                     shareText += " ";
                  }
                  shareText += audioItem.url;
               }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
            {
               // Without a service track, the playlist's current item is used through
               // buildTrackShareText.
               shareText = this.buildTrackShareText(this.playlist.getCurrentItem());
            }

            if (shareText.length() == 0)
            {
               shareText = this.getString(R.string.listening_to,
                  LocalizedStrings.getAppName(this, this.appNameId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            this.startActivity(shareIntent);

            handled = true;

            break;
         }

         case R.id.shuffle_mode_off:
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
         }

         case R.id.shuffle_mode_on:
         {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
         }

         case R.id.stop:
         {
            if (this.audioService != null)
            {
               Intent serviceIntent = new Intent(this.audioService.getStopAction(),
                  null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            }

            handled = true;
            break;
         }

         default:
         {
            break;
         }
      }

      // Repeat is applied first, and only when no repeat item was chosen is shuffle checked.
      if (repeatMode != null)
      {
         this.setRepeatMode(repeatMode, null);

         handled = true;
      }
      else if (shuffleMode != null)
      {
         // The shuffle items are still passed on to the superclass
         this.setShuffleMode(shuffleMode, null);
      }

      return (handled ? true : super.onOptionsItemSelected(item));
   }

   /**
    * Saves the list position and player state each time the activity leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      this.savePlaybackState();

      this.retainingInstance = false;
   }

   /**
    * For the info dialog, it fills every section and hides the empty ones. For the progress
    * dialog, it picks the metadata source from the pending item: a remote task for live streams
    * unless the URL equals lastBadHtml, an asset task for local files, and a stream task
    * otherwise. It runs on every showDialog, including after recreation with a restored item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Filled only while showingTrackInfo is set and the view exists; otherwise the dialog keeps
      // its inflated defaults.
      if (id == DIALOG_TRACK_INFO)
      {
         if (this.showingTrackInfo && this.trackInfoView != null)
         {
            TextView titleText =
               this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               String titleStr = this.getString(R.string.track_has_no_title);

               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
               {
                  titleStr = this.trackInfoTitle;
               }

               titleText.setText(titleStr);
            }

            View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistUnderline = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText =
               this.trackInfoView.findViewById(R.id.artist_text);

            // The artist, album, year, stream and description sections all follow the same
            // pattern: heading, underline and text visible together, or all three gone.
            boolean showArtist =
               (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0);

            if (showArtist)
            {
               if (artistHeader != null)
               {
                  artistHeader.setVisibility(View.VISIBLE);
               }

               if (artistUnderline != null)
               {
                  artistUnderline.setVisibility(View.VISIBLE);
               }

               if (artistText != null)
               {
                  artistText.setText(this.trackInfoArtist);

                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeader != null)
               {
                  artistHeader.setVisibility(View.GONE);
               }

               if (artistUnderline != null)
               {
                  artistUnderline.setVisibility(View.GONE);
               }

               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
            View albumUnderline = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText =
               this.trackInfoView.findViewById(R.id.album_text);

            boolean showAlbum =
               (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0);

            if (showAlbum)
            {
               if (albumHeader != null)
               {
                  albumHeader.setVisibility(View.VISIBLE);
               }

               if (albumUnderline != null)
               {
                  albumUnderline.setVisibility(View.VISIBLE);
               }

               if (albumText != null)
               {
                  albumText.setText(this.trackInfoAlbum);

                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeader != null)
               {
                  albumHeader.setVisibility(View.GONE);
               }

               if (albumUnderline != null)
               {
                  albumUnderline.setVisibility(View.GONE);
               }

               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
            View yearUnderline = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText =
               this.trackInfoView.findViewById(R.id.year_text);

            boolean showYear =
               (this.trackInfoYear != null && this.trackInfoYear.length() > 0);

            if (showYear)
            {
               if (yearHeader != null)
               {
                  yearHeader.setVisibility(View.VISIBLE);
               }

               if (yearUnderline != null)
               {
                  yearUnderline.setVisibility(View.VISIBLE);
               }

               if (yearText != null)
               {
                  yearText.setText(this.trackInfoYear);

                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeader != null)
               {
                  yearHeader.setVisibility(View.GONE);
               }

               if (yearUnderline != null)
               {
                  yearUnderline.setVisibility(View.GONE);
               }

               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastUnderline = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
               this.trackInfoView.findViewById(R.id.shoutcast_text);

            boolean showShoutcastData =
               (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0);

            if (showShoutcastData)
            {
               if (shoutcastHeader != null)
               {
                  shoutcastHeader.setVisibility(View.VISIBLE);
               }

               if (shoutcastUnderline != null)
               {
                  shoutcastUnderline.setVisibility(View.VISIBLE);
               }

               if (shoutcastText != null)
               {
                  shoutcastText.setText(this.trackInfoShoutcast);

                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeader != null)
               {
                  shoutcastHeader.setVisibility(View.GONE);
               }

               if (shoutcastUnderline != null)
               {
                  shoutcastUnderline.setVisibility(View.GONE);
               }

               if (shoutcastText != null)
               {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeader = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionUnderline = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText =
               this.trackInfoView.findViewById(R.id.description_text);

            boolean showDescription =
               (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0);

            if (showDescription)
            {
               if (descriptionHeader != null)
               {
                  descriptionHeader.setVisibility(View.VISIBLE);
               }

               if (descriptionUnderline != null)
               {
                  descriptionUnderline.setVisibility(View.VISIBLE);
               }

               if (descriptionText != null)
               {
                  descriptionText.setText(this.trackInfoDescription);

                  descriptionText.setVisibility(View.VISIBLE);

                  final ScrollView scrollView =
                     this.trackInfoView.findViewById(R.id.scrollview);

                  // Posted to the ScrollView's queue so the restore runs after the current pass,
                  // when the new description is in place.
                  if (scrollView != null)
                  {
                     scrollView.post(
                        new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              scrollView.scrollTo(0, Audio281423.this.trackInfoScrollY);
                           }
                        });
                  }
               }
            }
            else
            {
               if (descriptionHeader != null)
               {
                  descriptionHeader.setVisibility(View.GONE);
               }

               if (descriptionUnderline != null)
               {
                  descriptionUnderline.setVisibility(View.GONE);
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
         // Captured into a final local so the callbacks below can hold it.
         final AudioItem item = this.trackInfoItem;

         if (item != null)
         {
            if (item.type.isLive())
            {
               // A URL equal to lastBadHtml gets no second fetch; empty metadata is shown at once.
               if (this.isNewHtml(item.url))
               {
                  this.trackInfoItem = item;
                  // Start the task to get the stream metadata
                  RemoteMetadataTask.TrackCallback metadataListener = new Audio281423_RemoteTrackCallback(this, item);

                  RemoteMetadataTask rmt = new RemoteMetadataTask(metadataListener);
                  this.activeTask = rmt;
                  rmt.execute(item.url);
               }
               else
               {
                  this.showTrackInfo(item, TrackMetadata.empty());
               }
            }
            else
            {
               this.trackInfoItem = item;
               // Start the task to get the metadata
               TrackInfoCallback metadataListener = new Audio281423_TrackInfoCallback(this, item);

               // Local items are read from app assets through a file descriptor. openFd throws
               // IOException when the path is missing, and that falls to the handler below.
               if (item.isLocal())
               {
                  AssetMetadataTask amt = new AssetMetadataTask(metadataListener);
                  this.activeTask = amt;
                  try
                  {
                     String url = item.url;
                     // A dialog restored before the playlist has loaded uses this screen's folder.
                     String audioFolder = this.playlist != null ? this.playlist.folder : "Audio281423/playlist_767288_245788_281423";
                     // Folder "Music" and url "a.mp3" give "Music/a.mp3". A dialog restored before
                     // the playlist has loaded again uses this screen's folder.
                     String path = (audioFolder != null && !"".equals(audioFolder) ?
                        audioFolder + "/" + url : url);

                     AssetFileDescriptor afd = this.getAssets().openFd(path);
                     amt.execute(afd);
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();

                     this.activeTask = null;
                     this.trackInfoItem = null;
                     // Title and description are shown, posted rather than run inside onPrepareDialog.
                     if (this.uiHandler != null)
                     {
                        this.uiHandler.post(new Audio281423_TrackInfoFallback(this, item));
                     }
                  }
               }
               else
               {
                  // Non-local, non-live items are read from their URL by the stream task.
                  StreamMetadataTask smt = new StreamMetadataTask(metadataListener);
                  this.activeTask = smt;
                  smt.execute(item.url);
               }
            }
         }
         else
         {
            // With no pending item, for example after recreation, the loading dialog is removed and a
            // toast says the info is unavailable.
            if (this.uiHandler != null)
            {
               this.uiHandler.post(new Audio281423_TrackInfoUnavailable(this));
            }
         }
      }
   }

   /**
    * Checks the submenu item that matches the stored mode. SEQUENTIAL maps to shuffle off and
    * anything else to on. Repeat defaults to off for OFF and unknown modes.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null)
      {
         SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
         if (shuffleSubMenu != null)
         {
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            MenuItem item = shuffleSubMenu.findItem(resId);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu repeatSubMenu = repeatItem.getSubMenu();
         if (repeatSubMenu != null)
         {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();

            int resId = R.id.repeat_mode_off;

            switch (repeatMode)
            {
               case ONE_TRACK:
               {
                  resId = R.id.repeat_mode_single;
                  break;
               }

               case ALL_TRACKS:
               {
                  resId = R.id.repeat_mode_all;
                  break;
               }

               default:
               {
                  break;
               }
            }

            MenuItem item = repeatSubMenu.findItem(resId);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * A grant calls setRingtone with the stored index for the code's ringtone type. A denial or
    * empty result does nothing. Unknown codes go to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case REQUEST_AUDIO_RINGTONE:
            {
               if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
               {
                  this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               }
               break;
            }

         case REQUEST_AUDIO_NOTIF:
            {
               if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
               {
                  this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
            }

         case REQUEST_AUDIO_ALARM:
            {
               if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
               {
                  this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               }
               break;
            }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // Cleared for every code, including those passed to super.
      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Only for expandable playlists. EXPANDED status expands again. SAVED reloads the file,
    * accepting a copy up to one day old. Any other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart(); // Always call the superclass method first

      // Check if need to get playlist
      if (this.playlistExpandable)
      {
         AdLoader.resume();

         PlaylistStatus playlistStatus =
            Audio281423_PlaylistManager.readStatus(this);

         // Unknown statuses, including loading or error states, leave the current list untouched.
         switch (playlistStatus)
         {
            case EXPANDED:
            {
               this.expandPlaylist();
               break;
            }

            case SAVED:
            {
               this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
               break;
            }

            default:
            {
               break;
            }
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * onPause sets the flag back to false, so it marks only the configuration change in progress.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Flag that the activity is being recreated for a configuration change
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes every key that onCreate reads back. The lookup item is saved only while a fetch is
    * pending, and the scroll offset only while the info dialog is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (this.trackInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

      // The scroll offset is taken from the live view, since trackInfoScrollY is not updated while
      // the user scrolls.
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
         View scrollview = this.trackInfoView.findViewById(R.id.scrollview);

         if (scrollview != null)
         {
            this.trackInfoScrollY = scrollview.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds AudioService and AudioCacheService unless already bound or binding, registers the three
    * local receivers, then draws the UI. This mirrors onStop, which undoes each step.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // Read on every start, so a preference change takes effect when the activity is next shown.
      this.playerType = PodcastPreferences.getPlayerType(this);

      // The START action with player type 0 is sent only through bindService here; playback starts
      // later through play intents.
      if (!this.serviceBound && !this.serviceBinding)
      {
         // Start the service
         this.serviceBinding = true;
         Intent serviceIntent = new Intent("com.syvatec.lagusedihbanget.audio.action.START",
            null, this, AudioService.class);
         serviceIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
         this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // bindService's return value becomes the flag, so a failed bind is retried on the next
      // start.
      if (!this.cacheServiceBound)
      {
         Intent cacheIntent = new Intent("com.syvatec.lagusedihbanget.AudioCache.action.START",
            null, this, AudioCacheService.class);
         this.cacheServiceBound = this.bindService(cacheIntent, this.cacheServiceConnection,
            Context.BIND_AUTO_CREATE);
      }

      // Listens for state, position, now-playing, track and error broadcasts from the audio
      // service.
      if (this.audioServiceReceiver == null)
      {
         IntentFilter audioServiceFilter =
            new IntentFilter("com.syvatec.lagusedihbanget.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.syvatec.lagusedihbanget.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.syvatec.lagusedihbanget.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.syvatec.lagusedihbanget.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.syvatec.lagusedihbanget.broadcast.ERROR");
         audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null)
         {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver,
               audioServiceFilter);
         }
      }

      if (this.setRingtoneReceiver == null)
      {
         IntentFilter setRingtoneFilter =
            new IntentFilter("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_SET");
         setRingtoneFilter.addAction("com.syvatec.lagusedihbanget.SetRingtoneService.ERROR");
         setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null)
         {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver,
               setRingtoneFilter);
         }
      }

      if (this.playlistManagerReceiver == null)
      {
         IntentFilter playlistManagerFilter =
            new IntentFilter("com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistManagerFilter.addAction("com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistManagerFilter.addAction("com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistManagerFilter.addAction("com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistManagerFilter.addAction("com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.broadcast.ERROR");
         playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null)
         {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
               playlistManagerFilter);
         }
      }

      // Drawn before any connection arrives, so the controls start in the no-track state until
      // onServiceConnected redraws them.
      this.updateUi();
   }

   /**
    * Saves an expandable list, cancels the sync task, unbinds both services, unregisters the
    * receivers, drops cached views and stops the refresh animation.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Skipped while the manager is saving, to avoid starting a second save.
      if (this.playlistExpandable && !Audio281423_PlaylistManager.isSaving(this))
      {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null)
      {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinds even when the bind is still pending, because bindService was already called.
      if (this.serviceBound || this.serviceBinding)
      {
         // Unbind from the service
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if (this.cacheServiceBound)
      {
         this.unbindService(this.cacheServiceConnection);
         this.cacheServiceBound = false;
      }

      if (this.audioServiceReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Nulling these makes updateUi and the setters look the views up again after a restart.
      this.trackTitleView = null;
      this.seekBar = null;

      this.stopRefreshAnimation();
   }

   /**
    * A swatchColor of -1 leaves the controls background alone. swatchBodyTextColor goes to
    * applyThemeColors, where -1 selects the theme-based color.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor)
   {
      if (swatchColor != -1)
      {
         this.barColor = swatchColor;

         LinearLayout llMusic =
            this.findViewById(R.id.music_controls);
         if (llMusic != null)
         {
            llMusic
               .setBackgroundColor(this.barColor);
         }
      }

      // Runs even without a swatch, so the theme colors are still applied.
      this.applyThemeColors(swatchBodyTextColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Supplies the layout that the superclass inflates; music_controls and recycler must exist in
    * it for onCreate.
    */
   @Override
   protected void setContentView()
   {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Recognises the success and error actions from SetRingtoneService, but takes no action on
    * either.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.syvatec.lagusedihbanget.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Adopts playlists delivered by the manager. LOADED takes the manager's list with the saved
    * modes, syncs it with the service, redraws, saves it back, and re-hands it to the service if
    * that service was on this list. EXPANDED does the same without the save, redraw and blink, and
    * stops the refresh animation. NOT_LOADED starts an expansion, and ERROR stops the animation
    * only for ERROR_EXPANDING.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before this.playlist is replaced, so it compares against the previous list.
            // A service with no list also counts as playing this one.
            boolean wasPlaying =
               (Audio281423.this.audioService != null &&
                  (Audio281423.this.audioService.getPlaylist() == null ||
                     Audio281423.this.audioService.getPlaylist().isSameAs(Audio281423.this.playlist)));

            Playlist.RepeatMode repeatMode = Audio281423.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio281423.this.getShuffleMode();

            Playlist currentPlaylist = Audio281423_PlaylistManager
               .getCurrentPlaylist();

            if (currentPlaylist != null)
            {
               Audio281423.this.playlist = currentPlaylist;
               Audio281423.this.playlist.repeatMode = repeatMode;
               Audio281423.this.playlist.shuffleMode = shuffleMode;

               Audio281423.this.syncWithServicePlaylist(Audio281423.this.playlist);

               Audio281423.this.refreshAdapter();

               Audio281423.this.updateShuffleIcon(Audio281423.this.getShuffleMode());

               Audio281423.this.updateRepeatIcon(Audio281423.this.getRepeatMode());

               // The adopted list is written back to the JSON file right after it is loaded.
               Audio281423.this.savePlaylist();

               // The service gets the new object even if syncWithServicePlaylist returned early
               // for a non-matching list, because the old list matched.
               if (wasPlaying)
               {
                  // Reset playlist for service
                  Audio281423.this.audioService.setPlaylist(Audio281423.this.playlist);
                  Audio281423.this.audioService.trackIndex = 0;
               }

               Audio281423.this.updateUi();

               if (Audio281423.this.audioService != null && Audio281423.this.isPlayingCurrentPlaylist() &&
                  Audio281423.this.audioService.getState() == AudioService.PlayerState.Paused)
               {
                  Audio281423.this.startBlinking();
               }
            }
         }
         else if ("com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved playlist or it expired
            Audio281423.this.expandPlaylist();
         }
         else if ("com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean wasPlaying =
               (Audio281423.this.audioService != null &&
                  (Audio281423.this.audioService.getPlaylist() == null ||
                     Audio281423.this.audioService.getPlaylist().isSameAs(Audio281423.this.playlist)));

            Playlist.RepeatMode repeatMode = Audio281423.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio281423.this.getShuffleMode();

            Playlist currentPlaylist = Audio281423_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
               Audio281423.this.playlist = currentPlaylist;
               Audio281423.this.playlist.repeatMode = repeatMode;
               Audio281423.this.playlist.shuffleMode = shuffleMode;

               Audio281423.this.syncWithServicePlaylist(Audio281423.this.playlist);

               Audio281423.this.refreshAdapter();

               Audio281423.this.updateShuffleIcon(Audio281423.this.getShuffleMode());

               Audio281423.this.updateRepeatIcon(Audio281423.this.getRepeatMode());

               if (wasPlaying)
               {
                  // Reset playlist for service
                  Audio281423.this.audioService.setPlaylist(Audio281423.this.playlist);
                  Audio281423.this.audioService.trackIndex = 0;
               }
            }

            // Stopped even when the manager returned no playlist.
            Audio281423.this.stopRefreshAnimation();
         }
         else if ("com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.syvatec.lagusedihbanget.Audio281423.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String stateName =
               intent.getStringExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.STATUS");

            if (stateName != null)
            {
               // valueOf throws when the status name matches no PlaylistStatus constant.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateName);

               switch (playlistStatus)
               {
                  case ERROR_EXPANDING:
                  {
                     Audio281423.this.stopRefreshAnimation();
                     break;
                  }

                  case ERROR_LOADING:
                  case ERROR_SAVING:
                  default:
                  {
                     break;
                  }
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver
      extends
         BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   // Handles playback state changes
   public class AudioServiceReceiver
      extends
         BroadcastReceiver
   {
      /**
       * Acts only while the service holds this screen's playlist, so broadcasts about another
       * screen's playback leave these controls alone. Each state change ends by redrawing the
       * list.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!Audio281423.this.isPlayingCurrentPlaylist())
         {
            return;
         }

         if ("com.syvatec.lagusedihbanget.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.STATE");
            intent.getIntExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);

            // The STATE extra must be present and name a PlayerState constant; valueOf throws
            // otherwise.
            AudioService.PlayerState state =
               AudioService.PlayerState.valueOf(stateName);

            switch (state)
            {
               case Preparing:
               {
                  if (Audio281423.this.audioService != null)
                  {
                     Audio281423.this.setTrackTitle(Audio281423.this.audioService.getNowPlayingText());
                  }

                  Audio281423.this.updatePlayPauseButtons(true);

                  Audio281423.this.stopBlinking();

                  if (Audio281423.this.seekBar != null)
                  {
                     Audio281423.this.seekBar.setProgress(0);
                  }

                  Audio281423.this.setCurrentTime("0:00");

                  break;
               }

               // A stop blanks the title unless no_track is showing, so a stopped player shows an
               // empty title rather than the old track.
               case Stopped:
               {
                  Audio281423.this.resetSeekBar();
                  Audio281423.this.updatePlayPauseButtons(false);
                  Audio281423.this.stopBlinking();

                  if (Audio281423.this.statusText != null &&
                     !Audio281423.this.statusText.equals(Audio281423.this.getString(R.string.no_track)))
                  {
                     Audio281423.this.setTrackTitle("");
                  }
                  break;
               }

               // updateUi restarts progressUpdater, which stopped rescheduling itself when
               // playback paused.
               case Playing:
               {
                  Audio281423.this.updateUi();
                  Audio281423.this.updatePlayPauseButtons(true);

                  Audio281423.this.stopBlinking();

                  break;
               }

               // A paused player flashes the time through the blinker until a state change stops
               // it.
               case Paused:
               {
                  Audio281423.this.updatePlayPauseButtons(false);

                  Audio281423.this.startBlinking();

                  break;
               }

               default:
               {
                  break;
               }
            }

            // Redrawn after every state change so rows show the new play state.
            RecyclerView.Adapter adapter =
               Audio281423.this.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.syvatec.lagusedihbanget.broadcast.POSITION_CHANGED".equals(action))
         {
            if (Audio281423.this.seekBar != null)
            {
               // Defaults to 0 when the extra is missing.
               int pos = intent.getIntExtra("com.syvatec.lagusedihbanget.extra.SEEK_POSITION", 0);

               Audio281423.this.seekBar.setProgress(pos);

               Audio281423.this.setCurrentTime(TimeFormat.format(pos));
            }
         }
         else if ("com.syvatec.lagusedihbanget.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText =
               intent.getStringExtra("com.syvatec.lagusedihbanget.extra.NOW_PLAYING_TEXT");

            // An empty text becomes no_track. A stopped service replaces real text with an empty
            // string unless no_track is already showing, matching the Stopped case above.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = Audio281423.this.getString(R.string.no_track);
            }
            else if (Audio281423.this.audioService != null &&
                    Audio281423.this.audioService.getState() == AudioService.PlayerState.Stopped &&
                    Audio281423.this.statusText != null &&
                    !Audio281423.this.statusText.equals(Audio281423.this.getString(R.string.no_track)))
            {
               nowPlayingText = "";
            }

            Audio281423.this.setTrackTitle(nowPlayingText);
         }
         else if ("com.syvatec.lagusedihbanget.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.syvatec.lagusedihbanget.broadcast.ERROR".equals(action))
         {
            // Errors replace the title; a missing message leaves it unchanged.
            String errorMessage =
               intent.getStringExtra("com.syvatec.lagusedihbanget.extra.ERROR_MESSAGE");

            if (errorMessage != null)
            {
               Audio281423.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Reconciles the cache service's records with the playlist on a background thread. Downloaded
    * items have their keep flag set or cleared according to whether the file is kept and exists.
    * With a service, stale QUEUED items are re-queued when auto-queue is on, and stale PLAYING or
    * STREAMING items become STOPPED. The current item is marked STREAMING, PLAYING or PAUSED. It
    * returns whether anything changed.
    */
   final class CacheSyncTask
      extends
         AsyncTask
   {
      /**
       * Must be assigned before execute(); every step reads the activity's playlist and services
       * through it.
       */
      Audio281423 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean changed = false;

         if (this.activity.playlist != null && this.activity.audioCacheService != null)
         {
            final boolean keepDownloads = CacheSettings.keepDownloads();
            final boolean autoQueue = CacheSettings.autoQueue();

            if (this.activity.audioService != null)
            {
               boolean sameList =
                  this.activity.playlist.isSameAs(
                     this.activity.audioService.getPlaylist());

               // With a different list, items are compared against AudioItem.empty() instead of
               // the playing item.
               AudioItem playingItem = sameList ?
                  this.activity.audioService.getCurrentItem() : AudioItem.empty();

               int size = this.activity.playlist.size();

               for (int i = 0; i < size && !this.isCancelled(); i++)
               {
                  AudioItem item = this.activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String trackUri = item.url;

                     boolean isPlayingItem = item.matches(playingItem);

                     // Only downloaded items have their flag or state examined; all others only
                     // get the current-track marking below.
                     if (this.activity.audioCacheService.isDownloaded(trackUri))
                     {
                        CacheItem ci = this.activity.audioCacheService.getItem(trackUri);

                        // A flagged item whose file is not kept or is missing loses its flag; a
                        // kept file leaves the item unchanged.
                        if (ci.flagged)
                        {
                           boolean cacheFileExists =
                              (keepDownloads &&
                                 this.activity.audioCacheService != null &&
                                 ci.fileName != null &&
                                 ci.fileName.length() > 0 &&
                                 (new File(this.activity.audioCacheService.getFilePath(ci.fileName))).exists());

                           if (!cacheFileExists)
                           {
                              // Cache file does not exist; clear flag to allow deletion
                              this.activity.audioCacheService.setFlag(trackUri, false);
                              changed = true;
                           }
                        }
                        else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // A finished download is flagged when its file is kept, or reset to
                           // NONE otherwise. Either way the item counts as changed.
                           boolean cacheFileExists =
                              (keepDownloads &&
                                 this.activity.audioCacheService != null &&
                                 ci.fileName != null &&
                                 ci.fileName.length() > 0 &&
                                 (new File(this.activity.audioCacheService.getFilePath(ci.fileName))).exists());

                           if (cacheFileExists)
                           {
                              this.activity.audioCacheService.setFlag(trackUri, true);
                           }
                           else
                           {
                              // Cache file is not being kept or does not exist
                              this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = ci.state;

                        // state is read from the CacheItem fetched above, before the setFlag and
                        // setStatus calls.
                        if (autoQueue && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isCacheable() && !item.type.isLive())
                           {
                              // Queue track for download
                              this.activity.audioCacheService.queueDownload(item.url);
                           }
                        }
                        else
                        if (state == CacheItem.CacheState.PLAYING ||
                                   state == CacheItem.CacheState.STREAMING)
                        {
                           // A record still marked as playing for a track that is not current
                           // becomes STOPPED.
                           if (!sameList || !isPlayingItem)
                           {
                              // Item is not being played; set to STOPPED
                              this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // Runs for every item, downloaded or not, so even a streamed track gets a
                     // cache state.
                     if (sameList && isPlayingItem)
                     {
                        CacheItem.CacheState state = null;

                        if (this.activity.audioService.isPlaying())
                        {
                           if (this.activity.audioService.isStreaming())
                           {
                              state = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              state = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else if (this.activity.audioService.isPaused())
                        {
                           state = CacheItem.CacheState.PAUSED;
                        }

                        // A stopped service leaves the current item's state untouched and does not
                        // count as a change.
                        if (state == null)
                        {
                           continue;
                        }

                        this.activity.audioCacheService.setStatus(trackUri, state);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Audio service is not yet ready; just do download checks
               int size = this.activity.playlist.size();

               // Without the audio service only the file checks run, and states like QUEUED and
               // PLAYING are left alone.
               for (int i = 0; i < size && !this.isCancelled(); i++)
               {
                  AudioItem item = this.activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String trackUri = item.url;

                     if (this.activity.audioCacheService.isDownloaded(trackUri))
                     {
                        CacheItem ci = this.activity.audioCacheService.getItem(trackUri);

                        if (ci.flagged)
                        {
                           boolean cacheFileExists =
                              (keepDownloads &&
                                 this.activity.audioCacheService != null &&
                                 ci.fileName != null &&
                                 ci.fileName.length() > 0 &&
                                 (new File(this.activity.audioCacheService.getFilePath(ci.fileName))).exists());

                           // Kept files with their flag already set are skipped without counting
                           // as a change.
                           if (cacheFileExists)
                           {
                              continue;
                           }

                           // Cache file does not exist; clear flag to allow deletion
                           this.activity.audioCacheService.setFlag(trackUri, false);
                        }
                        else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean cacheFileExists =
                              (keepDownloads &&
                                 this.activity.audioCacheService != null &&
                                 ci.fileName != null &&
                                 ci.fileName.length() > 0 &&
                                 (new File(this.activity.audioCacheService.getFilePath(ci.fileName))).exists());

                           if (cacheFileExists)
                           {
                              this.activity.audioCacheService.setFlag(trackUri, true);
                           }
                           else
                           {
                              // Cache file is not being kept or does not exist
                              this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                           }
                        }
                        else
                        {
                           // Downloaded items in any other state are skipped.
                           continue;
                        }

                        changed = true;
                     }
                  }
               }
            }
         }

         return Boolean.valueOf(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Runs on the UI thread after doInBackground, with its Boolean result.
       */
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean)result;

         // The list is redrawn only when the task was not cancelled and something changed.
         if (!this.isCancelled() && changed && this.activity.recyclerView != null)
         {
            // Updates the UI
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
