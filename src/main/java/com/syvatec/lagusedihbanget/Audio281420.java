/*
 * Runs one audio playlist screen: it lists the tracks in a RecyclerView and mirrors a bound
 * AudioService in a seek bar, time labels, a title and play/pause buttons. It sends playback,
 * download, ringtone and share requests from buttons, menus and per-track context menus. The
 * playlist is built straight from array resources or, when expandable, comes from
 * Audio281420_PlaylistManager, whose load and expand results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers three
 * receivers, and onStop unbinds them, unregisters the receivers and drops cached views. Repeat and
 * shuffle modes are stored in a shared preferences file and copied into both this screen's
 * playlist and the service's playlist. Track info is fetched by a background task that starts when
 * progress dialog 3 is prepared, and the result is shown in dialog 2 when a callback reports back.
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
 * Activity showing an audio playlist with player controls.
 */
public class Audio281420 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Shared by all instances. isParentReachable asks it whether the parent screen can be reached,
    * passing this activity and "material".
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Obtained once in onCreate. onStart registers the three receivers with it and onStop
    * unregisters them, so both methods must use this same instance.
    */
   private LocalBroadcastManager broadcastManager;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private View trackInfoView;
   private MenuItem refreshItem;
   /**
    * String resource id for the app name, resolved lazily in onCreate and used for the last-resort
    * share text. -1 means it has not been resolved yet.
    */
   int appNameId        = -1;
   private int toolbarSwatch;
   private static boolean defaultEnabled = true;

   /**
    * Text last written to the title by setTrackTitle. It survives recreation under "StatusText"
    * and lets other methods test whether the title currently reads no_track.
    */
   private String statusText;
   /**
    * True when the refresh animation was requested before the options menu, and so refreshItem,
    * existed. onCreateOptionsMenu starts the animation when the menu is built.
    */
   private boolean progressPending;
   /**
    * Whether the options menu keeps its refresh item. It is set for expandable playlists and saved
    * across recreation.
    */
   private boolean needRefresh;
   /**
    * Whether the playlist is built by the playlist manager instead of straight from resources.
    * onRestart and onStop talk to the manager only when this is set.
    */
   private boolean playlistExpandable;
   /**
    * Request to start track 0 once both the playlist and the service are ready. It is consumed by
    * the service connection or by refreshPlaylistView.
    */
   private boolean autoPlayPending;
   /**
    * Set when the instance is kept across a configuration change and cleared again in onPause.
    */
   private boolean retainingConfig;
   /**
    * The ringtone request held while a permission dialog or the settings screen is open. The type
    * is 1 to 3, the same code as the context menu group; -1 in both fields means nothing is
    * pending.
    */
   private int pendingRingtoneType        = -1;
   private int pendingTrackIndex          = -1;
   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType playerType          = PlayerType.STREAM;
   /**
    * Set to null when the cache service disconnects.
    */
   private AudioCacheController cacheController;

   /**
    * The list this screen shows. It can be replaced by the manager's loaded or expanded playlist,
    * or by the service's own instance when both describe the same list.
    */
   private Playlist playlist;
   /**
    * Set by playerConnection and cleared only in onDestroy, so it can outlive the binding.
    */
   private AudioService service;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver serviceReceiver;
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private Toast toast              = null;
   /**
    * Tint for the playback controls and the text. applyThemeColors replaces it with the toolbar
    * theme's primary color or with a fixed swatch.
    */
   private int themeColor           = 0xdfffffff;
   /**
    * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
    * it from themeColor.
    */
   private int accentColor          = 0xdfffffff;
   /**
    * serviceBound is set once the player connection is up. bindRequested is set as soon as
    * bindService is called, so onStart never binds twice and onStop still unbinds when the
    * connection never arrived.
    */
   private boolean serviceBound     = false;
   private boolean bindRequested    = false;
   /**
    * Switches for the context menu entries. Each one is checked both when the menu is built and
    * when an entry is chosen.
    */
   private boolean ringtoneMenuEnabled = false;
   private boolean notificationMenuEnabled = false;
   private boolean alarmMenuEnabled = false;
   private boolean shareMenuEnabled = false;
   /**
    * When false, onCreateOptionsMenu removes the share item.
    */
   private boolean shareOptionShown = false;
   /**
    * The visibility that the blink runnable applies to the elapsed-time label on its next tick. It
    * flips on every tick.
    */
   private boolean blinkVisible     = false;
   /**
    * Bound to the looper of the thread that constructs the activity. Track info results are posted
    * through it, so the dialog work runs on that thread.
    */
   private final Handler handler    = new Handler();

   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView currentTimeView, totalTimeView, titleView;

   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Track index from the "AutoPlayTrack" intent extra, or -1 when there is none. It is played
    * once the service and playlist are both ready and then reset to -1.
    */
   private int autoPlayTrack = -1;
   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation = -1;

   /**
    * Content and scroll offset of the track info dialog. These fields are written to the instance
    * state bundle so dialog 2 can be rebuilt after recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * isNewHtml compares URLs against this value, so a live stream with this URL skips the remote
    * lookup. It is saved under "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * The item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
    * and cleared once a result arrives.
    */
   AudioItem trackInfoItem;
   boolean showingTrackInfo;
   /**
    * The lookup running for dialog 3. Cancelling that dialog or destroying the activity stops it.
    */
   TrackInfoTask trackInfoTask;

   /**
    * Runs when the player service binds. It syncs the seek bar, decides which playlist object both
    * sides use and consumes any pending auto-play request.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // Casts the object referenced by the binder to AudioService. The steps below check the
         // result for null.
         Audio281420.this.service = (AudioService)((ServiceBinder)binder).reference.get();
         serviceBound = true;
         bindSeekBar();

         // If the service is paused on this screen's list, the elapsed time starts blinking right
         // away instead of waiting for the next state broadcast.
         if (Audio281420.this.service != null && isPlayingCurrentPlaylist()
               && Audio281420.this.service.getState() == AudioService.PlayerState.Paused) {
            startBlinking();
         }
         if (playlist != null && Audio281420.this.service != null) {
            Playlist activePlaylist = Audio281420.this.service.getPlaylist();
            // A service with no tracks adopts this playlist, so play and seek requests have a list
            // to act on.
            if (activePlaylist == null || activePlaylist.size() == 0) {
               Audio281420.this.service.setPlaylist(playlist);
               Audio281420.this.service.trackIndex = 0;
               Audio281420.this.service.setAutoPlay(false);
            } else if (playlist.isSameAs(activePlaylist)) {
               // When both sides hold the same list, the activity switches to the service's
               // instance so they share one object, including its current index, and the adapter
               // is pointed at it.
               playlist = activePlaylist;
               Audio281420.this.service.trackIndex = 0;
               Audio281420.this.service.setAutoPlay(false);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  ((PlaylistAdapter)adapter).setPlaylist(activePlaylist);
               }
            }
            // A track requested by the launching intent wins over a plain auto-play request. Each
            // request is cleared after use, so it plays only once.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   /**
    * When the cache service binds, it selects the shared file "audio_cache.dat", calls
    * mergeAndDelete with this screen's own cache file name, and starts a TrackCacheTask to
    * reconcile cache entries with the playlist.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         cacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
         cacheBound = true;
         cacheService.selectFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio281420_cache.dat");
         // The task reads the playlist and both services through this reference, so the reference
         // must be set before execute().
         trackCacheTask = new TrackCacheTask();
         trackCacheTask.activity = Audio281420.this;
         trackCacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         cacheController = null;
      }
   };

   // blinks the elapsed time while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      // Each BlinkTimer tick toggles the elapsed-time label between visible and invisible. Ticks
      // do nothing until that label has been looked up.
      @Override
      public final void run() {
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Brings the seek bar, time labels, title and buttons in line with the service. When this
    * screen's list is playing it fills in the duration and position and hooks up dragging.
    * Otherwise it resets everything to zero, shows the no_track title and stops blinking.
    */
   private void bindSeekBar() {
      // Looked up on every call because onStop clears the cached seek bar.
      seekBar = this.findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (service != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (service.hasTrack()) {
               // The bar's range is the track duration, so progress values are in the same units
               // as service positions and seekTo arguments.
               seekBar.setMax(service.getDuration());
               // The now-playing text replaces the title only when the view is not cached yet
               // (playTrack and onStop clear it), nothing has been set, or the title reads
               // no_track. Otherwise an error or status text already shown stays.
               if (titleView == null || statusText == null ||
                     statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(service.getNowPlayingText());
               }
               int position = service.getPosition();
               // A position of -1 means the service has none yet. The bar then sits at 0 and the
               // label reads 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormat.format(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = service.getDuration();
               if (duration != -1) {
                  setTotalTime(TimeFormat.format(duration));
               } else {
                  setTotalTime("0:00");
               }
               // Starts the once-a-second progress loop. progressUpdater reposts itself only while
               // the service keeps playing.
               if (service.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek. Progress set by code, from the updater or from
                  // broadcasts, also calls this listener and must not send a seek back to the
                  // service.
                  if (fromUser) {
                     if (service != null) {
                        // Dragging while another list is playing updates only the label, not the
                        // service.
                        if (isPlayingCurrentPlaylist()) {
                           service.seekTo(progress);
                        }
                        Audio281420.this.setCurrentTime(TimeFormat.format(progress));
                     }
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            updatePlayPauseButtons(service.isPlaying());
         } else {
            // With no service, or with another list playing, the player is shown idle and the rows
            // are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
    * gives "Song (A, 1999)"; with only an album it gives "Song (Album)". A shareable item gets a
    * space and its URL appended. Without a title only the URL is used, and a null item gives an
    * empty name. The result always goes through the listening_to format string.
    */
   private String formatNowPlaying(AudioItem item) {
      String nowPlaying = "";
      if (item != null) {
         String name = item.title;
         if (name != null && name.length() > 0) {
            String extraInfo = name;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
               extraInfo = name + " (";
               if (hasArtist) {
                  extraInfo += artist;
                  if (hasAlbum) {
                     extraInfo += ", " + album;
                  }
                  if (hasYear) {
                     extraInfo += ", " + year;
                  }
               } else {
                  if (hasAlbum) {
                     extraInfo += album;
                     if (hasYear) {
                        extraInfo += ", " + year;
                     }
                  } else if (hasYear) {
                     extraInfo += year;
                  }
               }
               extraInfo += ")";
            }
            if (item.isShareable()) {
               if (extraInfo.length() > 0) {
                  extraInfo += " ";
               }
               extraInfo += item.url;
            }
            nowPlaying = extraInfo;
         } else {
            String uri = item.url;
            if (uri != null && uri.length() > 0) {
               nowPlaying = item.url;
            }
         }
      }
      return getString(R.string.listening_to, nowPlaying);
   }

   /**
    * Shows exactly one of play and pause. Pause is shown only when the caller reports playback and
    * the service is playing this screen's list. Each button is looked up lazily and skipped if the
    * layout has none.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean shouldNowBePlaying = (isPlaying && isPlayingCurrentPlaylist());
      if (playButton == null) {
         playButton = this.findViewById(R.id.play);
      }
      if (playButton != null) {
         if (shouldNowBePlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = this.findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (shouldNowBePlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Looks the label up on first use and does nothing if the layout lacks it. setTotalTime works
    * the same way.
    */
   private void setCurrentTime(String time) {
      if (currentTimeView == null) {
         currentTimeView = this.findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTime(String time) {
      if (totalTimeView == null) {
         totalTimeView = this.findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   /**
    * Records the text in statusText even when the view is missing, so later checks and the saved
    * state see what was meant to be shown.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (titleView == null) {
         titleView = this.findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * Puts the bar at 0 and the label at 0:00 without touching the total time or the title. It is
    * used when the service reports Stopped.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * The gate for all UI sync. It is true only when a service is bound, a playlist exists and
    * isSameAs reports the service's list as this one. Broadcasts and seek drags are ignored when
    * it is false.
    */
   private boolean isPlayingCurrentPlaylist() {
      return ((service != null) && (playlist != null) && playlist.isSameAs(service.getPlaylist()));
   }

   /**
    * WRITE_SETTINGS needs the user's approval only from API 23 on. Older releases always count as
    * allowed.
    */
   private boolean canWriteSettings() {
      boolean canWriteSettings = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWriteSettings = Settings.System.canWrite(this);
      }
      return canWriteSettings;
   }

   /**
    * True only when the cache service is bound, the name is non-empty and the path that service
    * builds for the name exists on disk.
    */
   private boolean isCachedFilePresent(String fileName) {
      return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
   }

   /**
    * A null URL is never new. While lastBadHtml is null, every non-null URL counts as new.
    */
   private boolean isNewHtml(String url) {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * Row tap. Negative positions are ignored and any other position starts that track.
    */
   @Override
   public final void onItemClick(int position) {
      if (position >= 0) {
         playTrack(position);
         getEventAction();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Every entry uses the track position as its item id, so onContextItemSelected reads the track
    * from getItemId(). The group id picks the action: 6 track info, 1 ringtone, 2 notification, 3
    * alarm, 4 share. An invalid position adds nothing, and the ringtone entry also requires a
    * telephony radio.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Dispatches on the group id, with the item id holding the track position. Groups 1 to 3 first
    * make sure WRITE_SETTINGS is granted and then the storage permission before a sound is set.
    * Handled groups return true, and unknown groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int position = item.getItemId();
      if (position != -1) {
         Intent intent = null;
         int groupId = item.getGroupId();
         switch (groupId) {
            case 1:
               // ringtone
               if (ringtoneMenuEnabled) {
                  // The group number is passed on unchanged as the ringtone type code, and that
                  // code later doubles as the permission request code.
                  if (canWriteSettings()) {
                     checkPermissionAndSetRingtone(1, position);
                  } else {
                     requestWriteSettingsPermission(1, position);
                  }
               }
               break;
            case 2:
               // notification
               if (notificationMenuEnabled) {
                  if (canWriteSettings()) {
                     checkPermissionAndSetRingtone(2, position);
                  } else {
                     requestWriteSettingsPermission(2, position);
                  }
               }
               break;
            case 3:
               // alarm
               if (alarmMenuEnabled) {
                  if (canWriteSettings()) {
                     checkPermissionAndSetRingtone(3, position);
                  } else {
                     requestWriteSettingsPermission(3, position);
                  }
               }
               break;
            case 4:
               // share
               if (shareMenuEnabled) {
                  // resId stays 0 only when an intent was built, so the toast branch always has a
                  // real message.
                  int resId = 0;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        String message = formatNowPlaying(audioItem);
                        if (message.length() == 0) {
                           message = getString(R.string.listening_to, LocalizedStrings.getAppName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                     } else {
                        resId = R.string.error_could_not_get_selected_item;
                     }
                  } else {
                     resId = R.string.error_no_playlist;
                  }
                  if (intent != null) {
                     startActivity(intent);
                  } else {
                     Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                  }
                  return true;
               }
               break;
            case 6:
               // get track info
               if (playlist != null) {
                  // Opening dialog 3 is what starts the lookup: onPrepareDialog(3) reads
                  // trackInfoItem and launches the matching metadata task.
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     audioItem.type.isLive();
                     trackInfoItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            case PlaylistAdapter.GROUP_PLAY:
            case 15:
               // play track
               playTrack(position);
               getEventAction();
               getActivityTitleForAnalytics();
               break;
            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
               // download and play
               if (playlist != null) {
                  AudioItem streamItem = playlist.getItem(position);
                  if (streamItem != null && streamItem.isCacheable() && !streamItem.type.isLive()) {
                     // Download-and-play builds a PLAY intent carrying the track index, player
                     // type 0, the playlist id, the manager prefix, the title and a pending LOAD
                     // intent for Audio281420_playlist.json. It wraps that intent in a
                     // PendingIntent and hands it to the cache service with the URL. Live and
                     // non-cacheable items are skipped.
                     int requestCode = RequestCodes.nextCode();
                     Playlist thePlaylist = playlist;
                     String title = streamItem.title;
                     Intent downloadIntent = new Intent("com.syvatec.lagusedihbanget.audio.action.PLAY", null, this, AudioService.class);
                     downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX", position);
                     downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
                     if (thePlaylist != null) {
                        downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_ID", thePlaylist.id);
                     }
                     downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_MANAGER_PREFIX", Audio281420_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty()) {
                        downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.TITLE", title);
                     }
                     Intent loadIntent = Audio281420_PlaylistManager.createLoadIntent(this, "Audio281420_playlist.json");
                     // Each PendingIntent gets its own request code from RequestCodes.nextCode().
                     downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
                     PendingIntent pi = PendingIntent.getService(this, requestCode, downloadIntent, 0);
                     if (pi != null) {
                        // With the cache service bound the request goes straight to it. Otherwise
                        // the same request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                        // pending intent, which also starts the service.
                        if (cacheService != null) {
                           cacheService.start(streamItem.url, false, true, pi);
                        } else {
                           downloadIntent = new Intent("com.syvatec.lagusedihbanget.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", streamItem.url);
                           downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY_INTENT", pi);
                           startService(downloadIntent);
                        }
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                     getEventAction();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            case PlaylistAdapter.GROUP_DOWNLOAD:
               // queue download
               if (playlist != null) {
                  AudioItem streamItem = playlist.getItem(position);
                  if (streamItem != null && streamItem.isCacheable() && !streamItem.type.isLive()) {
                     // Queue only: the same bound-or-intent split as above, but with AUTOPLAY
                     // false and no pending intent.
                     if (cacheService != null) {
                        cacheService.queueDownload(streamItem.url);
                     } else {
                        Intent downloadIntent = new Intent("com.syvatec.lagusedihbanget.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", streamItem.url);
                        downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
               // cancel download
               if (playlist != null && cacheService != null) {
                  // Cancelling needs a bound cache service. Without one the request is dropped.
                  AudioItem streamItem = playlist.getItem(position);
                  if (streamItem != null) {
                     cacheService.cancelDownload(streamItem.url);
                  }
               }
               break;
            case PlaylistAdapter.GROUP_DELETE_DOWNLOAD:
               // delete downloaded file from cache
               if (playlist != null) {
                  AudioItem streamItem = playlist.getItem(position);
                  if (streamItem != null) {
                     // Deleting goes to the bound cache service, or otherwise is sent as a DELETE
                     // intent with the item's URL.
                     if (cacheService != null) {
                        cacheService.deleteCachedFile(streamItem.url);
                     } else {
                        Intent downloadIntent = new Intent("com.syvatec.lagusedihbanget.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", streamItem.url);
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            case PlaylistAdapter.GROUP_PAUSE:
               // pause
               if (service != null && playlist != null) {
                  // Pause and stop act only when the service is playing this list and the chosen
                  // row is the playlist's current track. Otherwise the case falls through to
                  // return true without doing anything.
                  boolean isPlayingPlaylist = playlist.isSameAs(service.getPlaylist());
                  boolean isInPlaylist = playlist.isCurrent(position);
                  if (isPlayingPlaylist && isInPlaylist) {
                     service.trackIndex = 0;
                     service.setAutoPlay(false);
                     intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                     startService(intent);
                     return true;
                  }
               }
               break;
            case PlaylistAdapter.GROUP_STOP:
               // stop
               if (service != null && playlist != null) {
                  boolean isPlayingPlaylist = playlist.isSameAs(service.getPlaylist());
                  boolean isInPlaylist = playlist.isCurrent(position);
                  if (isPlayingPlaylist && isInPlaylist) {
                     service.trackIndex = 0;
                     service.setAutoPlay(false);
                     intent = new Intent(service.getStopAction(), null, this, service.getClass());
                     startService(intent);
                     return true;
                  }
               }
               break;
            case PlaylistAdapter.GROUP_RESET_POSITION:
               // reset playback position
               if (service != null && playlist != null) {
                  boolean isPlayingPlaylist = playlist.isSameAs(service.getPlaylist());
                  boolean isInPlaylist = playlist.isCurrent(position);
                  // For the current track of the playing list, the service also seeks to 0. Any
                  // track's stored progress in the cache is set to 0 when the cache service is
                  // bound. The rows are redrawn only if something changed.
                  boolean changed = false;
                  if (isPlayingPlaylist && isInPlaylist) {
                     service.trackIndex = 0;
                     service.setAutoPlay(false);
                     service.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                     }
                     changed = true;
                  } else {
                     if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                     }
                  }
                  if (changed) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Always returns "audio_event".
    */
   private static String getEventAction() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Second gate for ringtones, which needs WRITE_EXTERNAL_STORAGE. Without it, the method either
    * explains and then asks or asks directly, using ringtoneType as the request code so
    * onRequestPermissionsResult can map it back. Type 1 maps to TYPE_RINGTONE, 2 to
    * TYPE_NOTIFICATION and 3 to TYPE_ALARM. With the permission it sets the sound at once and
    * clears the pending request.
    */
   private void checkPermissionAndSetRingtone(int ringtoneType, int trackIndex) {
      // Stored first because the permission answer arrives later in a separate callback.
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio281420.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // Declining or dismissing the explanation drops the pending request.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
         }

      } else {
         switch (ringtoneType) {
            case 1:
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRingtoneType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * After the explanation, opens the system page where the user can grant WRITE_SETTINGS for this
    * package. The result comes back to onActivityResult with request code 50, which resumes the
    * stored request.
    */
   private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = trackIndex;
      showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.syvatec.lagusedihbanget"));
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialogInterface) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * One listener serves both buttons and tells them apart by the which argument. Dismissing with
    * back or an outside touch goes to cListener instead.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener pListener, DialogInterface.OnCancelListener cListener) {
      new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, pListener).
            setNegativeButton(android.R.string.cancel, pListener).
            setOnCancelListener(cListener).create().show();
   }

   /**
    * Request codes 1 to 3 are the ringtone types passed to requestPermissions, and any other code
    * goes to the superclass. The pending request is cleared in every case, whether granted or not.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * item is not live and, for TYPE_RINGTONE, a telephony radio is present. The first failing
    * check shows its own toast. When all pass, SetRingtoneService is started with the item, the
    * playlist folder and the type.
    */
   private void setRingtone(int trackIndex, int ringtoneType) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
               if (!audioItem.type.isLive()) {
                  boolean isPhone = hasTelephony();
                  if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  } else {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps RingtoneManager types to labels for the toasts. Any other value throws, so callers must
    * pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
    */
   private String getRingtoneTypeLabel(int type) {
      int labelId;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(labelId);
   }

   /**
    * Marks the track as current in the playlist. If the adapter has an item at that index and a
    * service exists, it hands the playlist to the service and sends a PLAY intent with
    * TRACK_INDEX. With no service nothing plays; only the playlist's current index changes.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      AudioItem audioItem = (adapter != null) ? ((PlaylistAdapter)adapter).getItem(trackIndex) : null;
      if (audioItem != null && service != null) {
         service.setPlaylist(playlist);
         service.trackIndex = 0;
         service.setAutoPlay(false);
         Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
         intent.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         // Clearing titleView makes the next setTrackTitle look the view up again.
         titleView = null;
         // If not yet bound, it binds with the same intent, and playerConnection then refreshes
         // the UI. An already bound screen refreshes the seek bar at once.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            bindSeekBar();
         }
      }
   }

   /**
    * fixedSwatch -1 means taking the primary color of the toolbar theme; any other value is used
    * as the color itself. accentColor is the theme's secondary color derived from themeColor, or
    * themeColor when no toolbar theme is set. Controls, title and times get themeColor, and the
    * shuffle and repeat indicators get accentColor.
    */
   private void applyThemeColors(int fixedSwatch) {
      if (fixedSwatch == -1) {
         int themeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            themeColor = ThemeUtils.getPrimaryColor(
                  ThemeUtils.getThemedContext(this, themeId));
         }
      } else {
         themeColor = fixedSwatch;
      }
      accentColor = themeColor;
      int themeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         accentColor = ThemeUtils.getSecondaryColor(
               ThemeUtils.getThemedContext(this, themeId), themeColor);
      }

      ImageView imageView = findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      // set colors for player display
      TextView textView = findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(themeColor);
      }
      textView = findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(themeColor);
      }

      imageView = findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      textView = findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(themeColor);
      }
   }

   /**
    * Called once the toolbar swatch is known. A swatch of -1 leaves the control strip background
    * unchanged. The fixed swatch is passed on to applyThemeColors.
    */
   @Override
   protected void onToolbarSwatchReady(int swatch, int fixedSwatch) {
      if (swatch != -1) {
         toolbarSwatch = swatch;
         LinearLayout musicControls = findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarSwatch);
         }
      }
      applyThemeColors(fixedSwatch);
   }

   /**
    * Moves the bar and label to the service position, then reposts itself after 1000 ms while the
    * service reports playing. When playback stops, the loop ends by itself.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (service != null) {
            if (seekBar != null) {
               int position = service.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormat.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (service.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Inflates the control strip, wires the buttons and list, restores saved state and then gets
    * the playlist. A non-expandable playlist is built at once from array resources. An expandable
    * one is requested from the playlist manager, or, if the manager is already loading or
    * expanding, left to its broadcasts.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio281420_activity_title);
      ViewStub stub = findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID); // don't change stub id
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Every control click goes to onClick, which dispatches on the view id.
      if (playButton == null) {
         playButton = this.findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = this.findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton imageButton = findViewById(R.id.prev);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = findViewById(R.id.next);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = findViewById(R.id.indicator_repeat);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameId == -1) {
         appNameId = LocalizedStrings.getAppNameId(this);
      }

      boolean restoringTrackInfo = false;

      // These keys must match onSaveInstanceState exactly. The track info fields let
      // onPrepareDialog rebuild dialog 2 after recreation.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // restoringTrackInfo is also set when a lookup was in flight, which shows as a saved
         // trackInfoItem.
         restoringTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            restoringTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // If the manager is busy, its LOADED or EXPANDED broadcast will deliver the playlist, so no
      // new request is sent.
      boolean loading = Audio281420_PlaylistManager.isLoadingOrExpanding(this);
      if (!loading) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio281420_track_types, R.array.Audio281420_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            // The load request passes a one-day maximum age, or 0 while a track info dialog is
            // shown or being restored.
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         } else {
            // Builds the playlist from four parallel resource arrays: files, titles, descriptions
            // and track types.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Audio281420/playlist_767288_245788_281420";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                  R.array.Audio281420_track_files,
                  R.array.Audio281420_track_titles,
                  R.array.Audio281420_track_descriptions,
                  R.array.Audio281420_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            // The class name serves as the playlist id, the same id that expandPlaylist uses.
            resourceBuilder.id = getClass().getName();
            playlist = resourceBuilder.build();
            refreshPlaylistView();
         }
      } else {
         // A recreated instance keeps the saved playlistExpandable and needRefresh values. Only a
         // new instance computes them here.
         if (savedInstanceState == null) { //  this is a new instance
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio281420_track_types, R.array.Audio281420_track_files);
            needRefresh = playlistExpandable;
         }
         if (Audio281420_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }
      // The hardware volume keys control the music stream while this screen is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.load(this, findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // -1 takes the colors from the toolbar theme. onToolbarSwatchReady can apply a fixed swatch
      // later.
      applyThemeColors(-1);
   }

   /**
    * Turns player broadcasts into UI updates, but only for the list this screen shows.
    * STATE_CHANGED switches on the player state and then redraws the rows. POSITION_CHANGED moves
    * the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingCurrentPlaylist()) {
            return;
         }
         if ("com.syvatec.lagusedihbanget.broadcast.STATE_CHANGED".equals(action)) { // from audio service
            String stateExtra = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.STATE");
            intent.getIntExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlayerState.valueOf(stateExtra)) {
               // Preparing already shows pause and resets the progress, so the UI reacts before
               // playback begins.
               case Preparing:
                  if (service != null) {
                     setTrackTitle(service.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               // Stopped blanks the title unless it already reads no_track.
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  // Playing rebinds the seek bar, which also restarts the progress loop.
                  bindSeekBar();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               // Paused shows the play button again and starts the elapsed time blinking.
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }
            // refresh list status indicators
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.syvatec.lagusedihbanget.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int position = intent.getIntExtra("com.syvatec.lagusedihbanget.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormat.format(position));
            }
         } else if ("com.syvatec.lagusedihbanget.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track. While the service is stopped, non-empty text is replaced
            // by "" unless the title already reads no_track.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else if (service != null && service.getState() == AudioService.PlayerState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  text = "";
               }
            }
            setTrackTitle(text);
         } else if ("com.syvatec.lagusedihbanget.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.syvatec.lagusedihbanget.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.ERROR_MESSAGE");
            if (error != null) {
               setTrackTitle(error);
            }
         }
      }
   }

   /**
    * Runs in the background after the cache service binds. It brings cache entries for this
    * playlist in line with the keep-downloads setting and with what the player is doing, and
    * returns whether any entry changed. Its loops stop early once the task is cancelled, which
    * onStop does.
    */
   final class TrackCacheTask extends AsyncTask {
      /**
       * Set by the creator before execute(), since the task has no constructor that takes it.
       */
      Audio281420 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed = false;
         if (activity.playlist != null && activity.cacheService != null) {
            boolean keepDownloads = CacheSettings.keepDownloads();
            boolean autoQueue = CacheSettings.autoQueue();
            // With a player bound, the item it plays is used to mark rows as playing, streaming,
            // paused or stopped. When it plays another list, an empty item is used and matches
            // nothing.
            if (activity.service != null) {
               boolean playing = activity.playlist.isSameAs(activity.service.getPlaylist());
               AudioItem item = playing ? activity.service.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String uri = audioItem.url;
                     boolean sameAsNowPlaying = audioItem.matches(item);
                     if (activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // A flagged entry stays flagged only while keepDownloads is on and its
                        // file still exists. Otherwise the flag is cleared.
                        if (cacheItem.flagged) {
                           if (!(keepDownloads && activity.isCachedFilePresent(cacheItem.fileName))) {
                              activity.cacheService.setFlag(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.cacheService.setFlag(uri, true);
                           } else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With autoQueue set, tracks still in QUEUED are sent to the download
                        // queue again. Live and non-cacheable items are never queued.
                        if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                              activity.cacheService.queueDownload(audioItem.url);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                              && (!playing || !sameAsNowPlaying)) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The now-playing row takes its state from the player: STREAMING or PLAYING
                     // while playing, PAUSED while paused. Other player states leave the row
                     // alone.
                     if (playing && sameAsNowPlaying) {
                        if (activity.service.isPlaying()) {
                           activity.cacheService.setStatus(uri, activity.service.isStreaming()
                                 ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                           changed = true;
                        } else if (activity.service.isPaused()) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a player only the flag and DOWNLOADED rules apply, and no playback state
               // is touched.
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String uri = audioItem.url;
                     if (activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.flagged) {
                           if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                              continue;
                           }
                           activity.cacheService.setFlag(uri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.cacheService.setFlag(uri, true);
                           } else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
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
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object retValue) {
         Boolean changed = (Boolean)retValue;
         // A cancelled task or an unchanged cache leaves the list as it is.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Keeps one Toast object and gives it new text each time, so quick taps on shuffle or repeat
    * reuse it. Null or empty text shows nothing.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * OFF shows the plain repeat icon in accentColor. ONE_TRACK shows the repeat-one icon and
    * ALL_TRACKS the plain icon, both in themeColor, so an active mode stands out by color.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView imageView = this.findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         int color = accentColor;
         switch (repeatMode) {
            case OFF:
               color = accentColor;
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               break;
            case ONE_TRACK:
               color = themeColor;
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               break;
            case ALL_TRACKS:
               color = themeColor;
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the service and the playlist, redraws the icon and stores the enum name
    * under REPEAT_MODE, which getRepeatMode reads back. A non-empty displayText is shown as a
    * toast; menu callers pass null.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
      if (service != null) {
         service.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (displayText != null && displayText.length() > 0) {
         showToast(displayText);
      }
   }

   /**
    * SEQUENTIAL shows the shuffle icon in accentColor. SHUFFLE keeps the current icon and tints it
    * themeColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         int color = accentColor;
         switch (shuffleMode) {
            case SEQUENTIAL:
               color = accentColor;
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               break;
            case SHUFFLE:
               color = themeColor;
               break;
            default:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sets the mode on this screen's playlist and on the service's playlist, and reshuffles each
    * one when shuffle turns on. The service's list is shuffled separately only when it is not the
    * identical object, so a shared list is shuffled once. The mode is saved under PLAYLIST_MODE.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist thePlaylist = (service != null) ? service.getPlaylist() : null;
      if (thePlaylist != null) {
         thePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist == null || !thePlaylist.isIdentical(playlist)) {
               thePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (displayText != null && displayText.length() > 0) {
         showToast(displayText);
      }
   }

   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Hands a newly loaded playlist to the service without losing its place. If the service holds a
    * different object describing the same list, the current index is kept when it still points at
    * the playing item; otherwise the playing item is searched for in the new list. The player
    * state is copied over and the new list replaces the service's. A service playing an unrelated
    * list is left alone.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (service != null && newPlaylist != null) {
         Playlist servicePlaylist = service.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.update();
            if (!servicePlaylist.equals(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               // Example: the service list's index is -1 and the service plays item X, found at
               // position 2 of the new list, so 2 becomes current. If X is found neither as an
               // item nor by URL, index stays -1 and the new list's current index is left
               // unchanged.
               if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                     service.getCurrentItem())) {
                  AudioItem currentItem = service.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOf(currentItem.url);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playerState = service.getState();
         }
         service.setPlaylist(newPlaylist);
         service.trackIndex = 0;
      }
   }

   /**
    * Reacts to playlist manager broadcasts. LOADED and EXPANDED adopt the manager's current
    * playlist, apply the stored modes, sync it with the service and redraw the list. NOT_LOADED
    * starts an expansion, and an expansion error stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // True only when a service is bound and it holds either no list or the same list as
            // this screen. It is computed before playlist is replaced.
            boolean samePlaylist = !(service == null || (service.getPlaylist() != null &&
                  !service.getPlaylist().isSameAs(playlist)));
            // The modes come from preferences rather than from the loaded playlist, so the user's
            // last choice wins.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist thePlaylist = Audio281420_PlaylistManager.getCurrentPlaylist();
            if (thePlaylist != null) {
               playlist = thePlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateModeIndicators();
               savePlaylist();
               if (samePlaylist) {
                  service.setPlaylist(playlist);
                  service.trackIndex = 0;
               }
               bindSeekBar();
               if (service != null && isPlayingCurrentPlaylist() && service.getState() == AudioService.PlayerState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so an expansion is started instead.
            expandPlaylist();
         } else if ("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean samePlaylist = !(service == null || (service.getPlaylist() != null &&
                  !service.getPlaylist().isSameAs(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist thePlaylist = Audio281420_PlaylistManager.getCurrentPlaylist();
            if (thePlaylist != null) {
               playlist = thePlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateModeIndicators();
               if (samePlaylist) {
                  service.setPlaylist(playlist);
                  service.trackIndex = 0;
               }
            }
            // The refresh animation stops even if the manager had no playlist to hand over.
            stopRefreshAnimation();
         } else if ("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.STATUS");
            if (error != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(error);
               switch (status) {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;
                  // Only an expansion error stops the animation; load and save errors change
                  // nothing here.
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Before each display, checks the submenu entries that match the stored modes: shuffle_mode_off
    * for SEQUENTIAL and shuffle_mode_on otherwise, and repeat_mode_all, repeat_mode_single or
    * repeat_mode_off for the repeat mode.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            int shuffleItemId = R.id.shuffle_mode_on;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleItemId = R.id.shuffle_mode_off;
            }
            MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
            if (shuffleItem != null) {
               shuffleItem.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int repeatModeMenuItem = R.id.repeat_mode_off;
            switch (mode) {
               case ALL_TRACKS:
                  repeatModeMenuItem = R.id.repeat_mode_all;
                  break;
               case ONE_TRACK:
                  repeatModeMenuItem = R.id.repeat_mode_single;
                  break;
               default:
                  break;
            }
            MenuItem repeatItem = subMenu.findItem(repeatModeMenuItem);
            if (repeatItem != null) {
               repeatItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Uses a fixed file name that does not depend on this class. getPreferences, used for the list
    * position, is specific to the activity.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.syvatec.lagusedihbanget.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads the stored name, OFF when absent, and converts it with valueOf, which throws for an
    * unknown name rather than returning null. The playlist, service and OFF fallbacks are reached
    * only if getPrefs yields null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (service != null) {
            mode = service.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Works like getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the stored default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(
               prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (service != null) {
            mode = service.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Removes the share item unless shareOptionShown is set, and removes the refresh item unless
    * needRefresh is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareOptionShown){
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // refreshItem is kept so the animation can be started and stopped later. A request recorded
      // before the menu existed is honored here.
      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            startRefreshAnimation();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Reloads the content ad after the superclass handles the delayed load.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.load(this, findViewById(R.id.contentAdLayout));
   }

   /**
    * Stores the list scroll position and playback state each time the screen leaves the
    * foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaylistState();
      retainingConfig = false;
   }

   /**
    * When the screen comes back, an expandable playlist is refreshed according to the manager's
    * last status. EXPANDED starts a new expansion and SAVED a load with a one-day maximum age; any
    * other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdLoader.resume();
         PlaylistStatus status = Audio281420_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Marks that the instance is being kept across a configuration change. onPause clears the flag
    * again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Binds the player with a START intent using player type 0 unless a bind is already requested.
    * It then binds the cache service and registers each of the three receivers once. The final
    * bindSeekBar sets the controls from whatever service is known before the new connection
    * reports.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent startIntent = new Intent("com.syvatec.lagusedihbanget.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
         bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent("com.syvatec.lagusedihbanget.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }
      // set up a broadcast receiver if not already set
      if (null == serviceReceiver) {
         IntentFilter filter = new IntentFilter("com.syvatec.lagusedihbanget.broadcast.STATE_CHANGED");
         filter.addAction("com.syvatec.lagusedihbanget.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.syvatec.lagusedihbanget.broadcast.POSITION_CHANGED");
         filter.addAction("com.syvatec.lagusedihbanget.broadcast.TRACK_CHANGED");
         filter.addAction("com.syvatec.lagusedihbanget.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         serviceReceiver = new Audio281420.AudioServiceReceiver();
         if (serviceReceiver != null) {
            broadcastManager.registerReceiver(serviceReceiver, filter);
         }
      }
      if (null == ringtoneReceiver) {
         IntentFilter filter = new IntentFilter("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.syvatec.lagusedihbanget.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new Audio281420.SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (null == playlistReceiver) {
         IntentFilter filterPlaylist = new IntentFilter("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filterPlaylist.addAction("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filterPlaylist.addAction("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filterPlaylist.addAction("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filterPlaylist.addAction("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.broadcast.ERROR");
         filterPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new Audio281420.PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filterPlaylist);
         }
      }
      bindSeekBar();
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_SET".equals(action)) { // from ringtone service
         } else if ("com.syvatec.lagusedihbanget.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Undoes onStart. It saves an expandable playlist unless the manager is saving or expanding,
    * cancels the cache task, unbinds both services, unregisters the receivers and drops the cached
    * title and seek bar so they are looked up again.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable) {
         if (!Audio281420_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }
      if (trackCacheTask != null) {
         trackCacheTask.cancel(true);
         trackCacheTask = null;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheService = null;
      }
      // bindRequested alone is enough to unbind, because bindService was already called even if
      // the connection never arrived.
      if (serviceBound || bindRequested) {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (serviceReceiver != null) {
         broadcastManager.unregisterReceiver(serviceReceiver);
         serviceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      titleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   /**
    * The keys mirror those read in onCreate. The dialog's scroll offset is captured only while
    * dialog 2 is showing and its view exists.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && (trackInfoView != null)) {
         View v = trackInfoView.findViewById(R.id.scrollview);
         if (v != null) {
            trackInfoScrollY = v.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Stores the first fully visible row, or 0 when no row is fully visible, together with the
    * playlist's player state and current index in this activity's own preferences.
    * refreshPlaylistView scrolls back to listIndex.
    */
   private void savePlaylistState() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private void startBlinking() {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * Stopping also forces the label visible, since a tick may have left it hidden. Nothing happens
    * before the label has been looked up.
    */
   void stopBlinking() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      progressPending = false;
   }

   /**
    * The refresh item is expanded as an action view while the manager works. If the menu is not
    * built yet, progressPending records the request for onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         progressPending = false;
      } else {
         progressPending = true;
      }
   }

   /**
    * Publishes a playlist with only this screen's path, modes and id set as the manager's current
    * list. It then asks the manager to expand that list from the four resource arrays and save the
    * result to Audio281420_playlist.json. The result arrives as PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio281420_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Audio281420/playlist_767288_245788_281420";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Audio281420_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILES_RES_ID", R.array.Audio281420_track_files);
      intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio281420_track_titles);
      intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio281420_track_descriptions);
      intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio281420_track_types);
      intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", "Audio281420_playlist.json");
      intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Handles the items that the menu and its submenus offer. Items left with processed false are
    * passed to the superclass, whose result is returned.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean processed = false;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      switch (item.getItemId()) {
         case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            processed = true;
            getEventAction();
            getActivityTitleForAnalytics();
            break;
         // The shuffle cases leave processed false, so the superclass also gets the item and its
         // return value decides the result.
         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
         // Repeat changes need a loaded playlist. Without one they fall through to the superclass.
         case R.id.repeat_mode_all:
            if (playlist != null) {
               processed = true;
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               processed = true;
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               processed = true;
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
            }
            break;
         // goto_current_track only shows the no_current_track message.
         case R.id.goto_current_track:
            processed = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.stop:
            if (service != null) {
               Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
               startService(intent);
            }
            processed = true;
            break;
         case R.id.share: {
            processed = true;
            String message = "";
            // Share prefers the service's now-playing text and then the playlist's current item.
            // As a last resort it uses the app's name (string resource appNameId).
            if (service != null && service.hasTrack()) {
               String nowPlaying = service.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 &&
                     !nowPlaying.equals(getString(R.string.no_track))) {
                  message = getString(R.string.listening_to, nowPlaying);
               }
               AudioItem currentItem = service.getCurrentItem();
               if (currentItem != null && currentItem.isShareable()) {
                  if (message.length() > 0) {
                     message += " ";
                  }
                  message += currentItem.url;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem nowPlaying = playlist.getCurrentItem();
               message = formatNowPlaying(nowPlaying);
            }
            if (message.length() == 0) {
               message = getString(R.string.listening_to, LocalizedStrings.getAppName(this, appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            break;
         }
      }
      if (!processed) {
         if (!super.onOptionsItemSelected(item)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Creates the adapter on the first call and afterwards only swaps in the new playlist, then
    * scrolls to the row saved by savePlaylistState. If both a playlist and a service exist, it
    * also handles a pending auto-play request.
    */
   void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter == null) {
         adapter = new PlaylistAdapter(this, this, this, playlist,
               R.layout.audio_list_row_audio281420);
         recyclerView.setAdapter(adapter);
      } else {
         RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
         if (theAdapter != null) {
            ((PlaylistAdapter)theAdapter).setPlaylist(playlist);
         }
      }
      // restore position within list
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      // see if something should be playing
      if (playlist != null && service != null) {
         // A requested track is played only when isStopped() is true or the service is paused on
         // another list. The request is cleared either way.
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(service.getPlaylist());
            if (service.isStopped() || (service.isPaused() && !samePlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSameAs(service.getPlaylist());
            if (service.isStopped() || (service.isPaused() && !samePlaylist)) {
               playTrack(0);
            }
         } else {
            return;
         }
         autoPlayPending = false;
      }
   }

   /**
    * Asks the manager to load the saved playlist file, with maxAgeMillis passed through as
    * MAX_AGE_MILLISECS. The outcome reaches PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.action.LOAD", null, this,
            Audio281420_PlaylistManager.class);
      intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", "Audio281420_playlist.json");
      intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * The playlist reaches the manager through a static setter rather than the intent, so it must
    * be set before the service starts.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.syvatec.lagusedihbanget.Audio281420.PlaylistManager.action.SAVE", null, this,
            Audio281420_PlaylistManager.class);
      intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", "Audio281420_playlist.json");
      Audio281420_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio281420_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   private TrackCacheTask trackCacheTask;

   /**
    * Dispatches control clicks by view id. Null views and unknown ids do nothing.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (service != null) {
               // Play hands this screen's playlist to the service and starts from its current
               // index, or 0 without a playlist, with player type 0.
               service.setPlaylist(playlist);
               service.trackIndex = 0;
               Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
               intent.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX",
                     (playlist != null ? playlist.getCurrentIndex() : 0));
               intent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventAction();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (service != null) {
               Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (service != null) {
               Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
               startService(intent);
            }
         } else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this list. Otherwise only the
            // playlist's cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(service.getPrevAction(), null, this, service.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               String displayText = getString(R.string.audio_shuffle_is_on);
               setShuffleMode(shuffleMode, displayText);
            } else {
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               String displayText = getString(R.string.audio_shuffle_is_off);
               setShuffleMode(shuffleMode, displayText);
            }
         } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
               case OFF:
                  mode = Playlist.RepeatMode.ONE_TRACK;
                  setRepeatMode(mode, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  mode = Playlist.RepeatMode.ALL_TRACKS;
                  setRepeatMode(mode, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  mode = Playlist.RepeatMode.OFF;
                  setRepeatMode(mode, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Assumes telephony unless the TelephonyManager reports PHONE_TYPE_NONE. A missing manager also
    * counts as telephony.
    */
   private boolean hasTelephony() {
      boolean hasTelephony = true;
      TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      if (telMgr != null) {
         if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
         }
      }
      return hasTelephony;
   }

   /**
    * Cancels any running track info lookup and clears the item and service references before the
    * superclass teardown.
    */
   @Override
   protected void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      service = null;
      super.onDestroy();
   }

   /**
    * Completes a remote lookup. It clears the task state, then through the handler closes progress
    * dialog 3, fills the dialog fields and opens dialog 2. With metadata, the song title follows
    * the item's title after a blank line, and the status, listener counts and bitrate form the
    * shoutcast section. Artist, album and year are always blank here.
    */
   void showTrackInfo(final AudioItem audioItem, final TrackMetadata info) {
      trackInfoTask = null;
      trackInfoItem = null; // no longer needed
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               String shoutcastInfo = "";
               if (info != null && info != TrackMetadata.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  trackInfoTitle = (info.getSongTitle().length() > 0) ?
                        audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() :
                        audioItem.title;
                  // An online value of 0 selects the offline status; any other value selects
                  // online.
                  shoutcastInfo = getString(info.online == 0 ?
                        R.string.metadata_status_offline : R.string.metadata_status_online);
                  shoutcastInfo += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                  shoutcastInfo += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                  shoutcastInfo += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                  shoutcastInfo += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  trackInfoTitle = audioItem.title;
               }
               trackInfoShoutcast = shoutcastInfo;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               // The scroll offset resets so a new result opens at the top.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(audioItem.url);
            }
         });
      }
   }

   /**
    * Clears the lookup state without showing anything.
    */
   void updateTrackInfo() {
      trackInfoTask = null;
      trackInfoItem = null;
      trackInfoScrollY = 0;
   }

   /**
    * Code 50 returns from the write-settings screen. If the permission is now granted and a
    * request is pending, the flow continues with the storage permission check; otherwise the
    * request is dropped. Every code still reaches the superclass.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode){
         case 50:
            if (canWriteSettings()) {
               if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                  checkPermissionAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
               }
            } else {
               pendingRingtoneType = -1;
               pendingTrackIndex = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Passes a remote metadata result to showTrackInfo, together with the item it was created for.
    */
   private class RemoteInfoCallback implements RemoteMetadataTask.TrackCallback {
      AudioItem audioItem;

      RemoteInfoCallback(AudioItem audioItem) {
         super();
         this.audioItem = audioItem;
      }

      @Override
      public void onTrackLoaded(TrackMetadata info) {
         showTrackInfo(audioItem, info);
      }
   }

   /**
    * Receives tag data read for a track and shows it in dialog 2. A null result keeps the item's
    * own title and leaves artist, album and year blank, and an empty title also falls back to the
    * item's title.
    */
   private class AssetMetadataCallback implements TrackInfoCallback {
      AudioItem audioItem;

      AssetMetadataCallback(AudioItem audioItem) {
         super();
         this.audioItem = audioItem;
      }

      @Override
      public void onTrackInfo(final TrackInfo info) {
         // The values are copied into final locals so the posted runnable can read them.
         final String title = (info != null) ? info.title : null, artist = (info != null) ? info.artist : "", album = (info != null) ? info.album : "", year = (info != null) ? info.year : "";
         trackInfoTask = null;
         trackInfoItem = null;
         if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(3);
                  trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                  trackInfoShoutcast = "";
                  trackInfoArtist = artist;
                  trackInfoAlbum = album;
                  trackInfoYear = year;
                  trackInfoDescription = audioItem.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
               }
            });
         }
      }
   }

   /**
    * Dialog 2 is the track info box built around audio_track_info. Closing it with OK or cancel
    * clears showingTrackInfo so it is not restored after recreation. Dialog 3 is an indeterminate
    * progress box whose cancel stops the running lookup, and other ids go to the superclass.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case 2: // track info
            LayoutInflater inflater = LayoutInflater.from(this);
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
            // views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                  setTitle(R.string.track_info_dialog_title).
                  setView(trackInfoView).
                  setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                     }
                  }).
                  setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  }).create();
            break;
         case 3: // progress while fetching track info
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            dialog = pd;
            break;
      }
      if (dialog == null) {
         dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   /**
    * Runs before each showing. For dialog 2 it fills the title, or track_has_no_title, and shows
    * artist, album, year, shoutcast and description, each with its heading and line, only when the
    * value is non-empty. For dialog 3 it starts the lookup for trackInfoItem.
    */
   @Override
   protected void onPrepareDialog (int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (showingTrackInfo && (trackInfoView != null)) {
            TextView tv;
            tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
               tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                     trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the pending layout pass. It restores the
                  // offset saved across recreation, or 0 for a new result.
                  final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                  if (scroller != null) {
                     scroller.post(new Runnable() {
                        @Override
                        public void run() {
                           scroller.scrollTo(0, trackInfoScrollY);
                        }
                     });

                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // Live streams use RemoteMetadataTask on the URL, local items read their asset file with
         // AssetMetadataTask, and other items use StreamMetadataTask on the URL. Each task is
         // stored in trackInfoTask so that cancelling the dialog or destroying the activity can
         // stop it.
         final AudioItem audioItem = trackInfoItem;
         if (audioItem != null) {
            if (audioItem.type.isLive()) {
               // For live streams a remote lookup runs only when the URI differs from lastBadHtml.
               // Otherwise empty metadata is shown at once.
               if (isNewHtml(audioItem.url)) {
                  trackInfoItem = audioItem;
                  RemoteMetadataTask.TrackCallback callback = new Audio281420_RemoteTrackCallback(this, audioItem);
                  RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                  trackInfoTask = remoteTask;
                  remoteTask.execute(new String[] {audioItem.url});
               } else {
                  showTrackInfo(audioItem, TrackMetadata.empty());
               }
            } else {
               trackInfoItem = audioItem;
               TrackInfoCallback callback = new Audio281420_TrackInfoCallback(this, audioItem);
               if (audioItem.isLocal()) {
                  AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                  trackInfoTask = assetTask;
                  try {
                     String uri = audioItem.url;
                     // Asset paths are relative to the playlist folder. For example, folder
                     // "music" and URI "a.mp3" open "music/a.mp3". An empty or null folder uses
                     // the URI as it is. A dialog restored before the playlist has loaded again
                     // uses this screen's folder.
                     String folder = playlist != null ? playlist.folder : "Audio281420/playlist_767288_245788_281420";
                     if (folder != null && !"".equals(folder)) {
                        uri = folder + "/" + uri;
                     }
                     // If the asset cannot be opened, the exception path clears the lookup state
                     // and posts the fallback runnable instead of starting the task.
                     assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (handler != null) {
                        handler.post(new Audio281420_TrackInfoFallback(this, audioItem));
                     }
                  }
               } else {
                  StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                  trackInfoTask = streamTask;
                  streamTask.execute(new String[] {audioItem.url});
               }
            }
         } else if (handler != null) {
            // When dialog 3 is prepared without an item, the unavailable runnable is posted
            // instead of starting a lookup.
            handler.post(new Audio281420_TrackInfoUnavailable(this));
         }
      }
   }
}
