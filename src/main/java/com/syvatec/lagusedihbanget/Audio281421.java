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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.media.AudioManager;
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so playlist rows route taps into playTrackAt and long-presses into
 * onCreateContextMenu.
 */
public class Audio281421 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour applied to the music controls bar, taken from the toolbar swatch when
     * onToolbarSwatchReady receives one other than -1.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText", and several paths compare it with the no_track string to decide whether
     * a fresh now-playing text may overwrite it.
     */
    private String currentTitle;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; it may be null at
     * any point, so the code that uses it checks it first.
     */
    private AudioService playerService;
    private AudioServiceReceiver playerReceiver;
    /**
     * True once bindService for the cache service succeeds in onStart; onStop uses it to decide
     * whether to unbind, and the connection's disconnect callback clears it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation started after the cache service connects; onStop cancels it before
     * the bindings it reads are released.
     */
    private Audio281421.CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog, inflated once when dialog 2 is created and reused by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved while the dialog shows and reapplied by
     * a posted scroll once the description is filled in; reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * The six track info strings are written by fillTrackInfo, saved in the bundle and restored in
     * onCreate, so a recreated dialog 2 can be refilled without fetching again; an empty or null
     * optional string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched behind dialog 3; saved as "GettingTrackInfo", and its
     * presence after recreation counts as restoring track info in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task for pendingItem; cancelling the progress dialog or destroying the
     * activity cancels it and clears this field.
     */
    TrackInfoTask pendingTask;
    /**
     * URL compared in isNewHtml; a live track whose URL equals it skips the remote lookup and
     * shows empty metadata. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list comes through the playlist manager service rather than straight from
     * resources; decides whether onStop saves and onRestart reloads or expands.
     */
    private boolean playlistExpandable;
    /**
     * When set with no autoPlayTrack waiting, the next service connection or refreshAdapter starts
     * track 0; both paths clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been built yet or the item was removed
     * because refreshNeeded was false.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while track info dialog 2 is meant to be visible; cleared by its OK button or cancel,
     * saved in the bundle, and used in onCreate to choose the playlist load age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name used in share text, looked up once in onCreate; -1 means not yet
     * resolved.
     */
    int appNameId;
    /**
     * The context-menu action (1 ringtone, 2 notification sound, 3 alarm) waiting for a permission
     * or settings grant, together with the track index in pendingTrackIndex; -1 in either means
     * nothing is pending, and each exit of the permission flow resets both.
     */
    private int permissionRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a quick run of mode changes replaces the shown text
     * instead of queueing many toasts.
     */
    private Toast toast;
    /**
     * activeColor tints the play, pause, previous and next buttons, the time and title text, and
     * an enabled mode indicator; inactiveColor tints a disabled mode indicator. Both are
     * recomputed by applyThemeColors.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * playerBound is set only in onServiceConnected; bindPending marks a bindService call whose
     * connection has not yet arrived. onStop unbinds when either is set, so a bind that never
     * completed is still released, and onStart checks both to avoid binding twice.
     */
    private boolean playerBound;
    private boolean bindPending;
    /**
     * Each of these four flags gates both the matching context menu entry in onCreateContextMenu
     * and its handler in onContextItemSelected.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Pins the share item to the toolbar with its own icon when true; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareVisible;
    /**
     * Flipped on every blinker tick; the label is shown on a tick that finds it true and hidden on
     * a tick that finds it false.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; metadata
     * results and their fallbacks are delivered through it before they touch the dialogs.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index passed in the "AutoPlayTrack" intent extra; -1 means none. The service
     * connection or refreshAdapter consumes it once and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * Each connection object is created once per activity so the same instance passed to
     * bindService can later be given to unbindService, which Android requires.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blinks the elapsed-time label while playback is paused; startBlinking and stopBlinking drive
     * it.
     */
    private BlinkTimer blinker;
    /**
     * Updates the seek bar and elapsed time once, then posts itself again one second later while
     * the service is playing.
     */
    private Runnable progressTicker;

    /**
     * Only fills in defaults and builds the callbacks; no view or service exists yet, so the
     * callbacks test views and the service for null before using them.
     */
    public Audio281421() {
        this.appNameId = -1;
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.playerBound = false;
        this.bindPending = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = false;
        this.shareVisible = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder is expected to be a ServiceBinder whose reference yields the service;
                // if the reference is empty, playerService stays null and the blocks below that
                // test it are skipped.
                Audio281421.this.playerService = (AudioService) ((ServiceBinder) binder).reference.get();
                Audio281421.this.playerBound = true;
                // Refreshes the controls before reconciling playlists, so the seek bar, time
                // labels and buttons show the service's state as soon as it is known.
                Audio281421.this.refreshPlayerUi();
                // A service that was left paused on this screen's playlist restarts the blinking
                // label that AudioServiceReceiver would otherwise only start on a Paused
                // broadcast.
                if (Audio281421.this.playerService != null && Audio281421.this.isPlayingCurrentPlaylist()
                        && Audio281421.this.playerService.getState() == AudioService.PlayerState.Paused) {
                    Audio281421.this.startBlinking();
                }

                // Reconciles playlists: if the service already holds a non-empty playlist that
                // isSameAs ours, the activity adopts the service's instance so both share one
                // current index and state; if the service holds nothing or an empty list, ours is
                // handed to it. A non-empty but different service playlist is left alone.
                if (Audio281421.this.playlist != null && Audio281421.this.playerService != null) {
                    Playlist servicePlaylist = Audio281421.this.playerService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio281421.this.playlist.isSameAs(servicePlaylist)) {
                            Audio281421.this.playlist = servicePlaylist;
                            // trackIndex is reset and auto-play switched off whenever a playlist
                            // is handed over or adopted, so binding alone never starts playback.
                            Audio281421.this.playerService.trackIndex = 0;
                            Audio281421.this.playerService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio281421.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio281421.this.playerService.setPlaylist(Audio281421.this.playlist);
                        Audio281421.this.playerService.trackIndex = 0;
                        Audio281421.this.playerService.setAutoPlay(false);
                    }

                    // An explicit track from the launching intent wins over autoPlayPending; both
                    // are cleared so the start happens only once per request. Example:
                    // AutoPlayTrack 2 plays index 2 and leaves autoPlayTrack at -1.
                    if (Audio281421.this.autoPlayTrack >= 0) {
                        Audio281421.this.playTrackAt(Audio281421.this.autoPlayTrack);
                        Audio281421.this.autoPlayTrack = -1;
                        Audio281421.this.autoPlayPending = false;
                    } else if (Audio281421.this.autoPlayPending) {
                        Audio281421.this.playTrackAt(0);
                        Audio281421.this.autoPlayPending = false;
                    }
                }

                // Indicators are updated after reconciling because getShuffleMode and
                // getRepeatMode can fall back to the service when no preferences are available.
                Audio281421.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; playerService keeps its old reference, so code that
                // tests it for null still sees a service object.
                Audio281421.this.playerBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                Audio281421.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
                Audio281421.this.cacheBound = true;
                // These cache file calls run before the sync task starts, so the task sees the
                // cache entries they leave behind.
                Audio281421.this.cacheService.selectFile("audio_cache.dat");
                Audio281421.this.cacheService.mergeAndDelete("Audio281421_cache.dat");
                // The task is an inner instance but reads everything through its own activity
                // field, which must be set before execute.
                Audio281421.this.cacheTask = Audio281421.this.new CacheSyncTask();
                Audio281421.this.cacheTask.activity = Audio281421.this;
                Audio281421.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // cacheController is dropped together with the binding, so nothing keeps a cache
                // controller from a dead connection.
                Audio281421.this.cacheBound = false;
                Audio281421.this.cacheController = null;
            }
        };
        // Toggles the current time label while playback is paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // currentTimeView is found lazily by setCurrentTimeText, so ticks before the first
                // time update change nothing and do not flip blinkVisible.
                if (Audio281421.this.currentTimeView != null) {
                    if (Audio281421.this.blinkVisible) {
                        Audio281421.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio281421.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio281421.this.blinkVisible = !Audio281421.this.blinkVisible;
                }
            }
        });
        this.progressTicker = new Runnable() {
            @Override
            public final void run() {
                if (Audio281421.this.playerService != null) {
                    if (Audio281421.this.seekBar != null) {
                        int position = Audio281421.this.playerService.getPosition();
                        // A position of -1 from the service is shown as "0:00"; the raw -1 still
                        // goes to setProgress, which a ProgressBar clamps into its range.
                        if (position != -1) {
                            Audio281421.this.seekBar.setProgress(position);
                            Audio281421.this.setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            Audio281421.this.seekBar.setProgress(position);
                            Audio281421.this.setCurrentTimeText("0:00");
                        }

                        // The chain stops by itself once the service is no longer playing, and a
                        // seekBar nulled by onStop ends it as well.
                        if (Audio281421.this.playerService.isPlaying()) {
                            Audio281421.this.seekBar.postDelayed(Audio281421.this.progressTicker, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Inflates the controls, reads the saved state and launch extras, then obtains the playlist
     * either synchronously from resources or asynchronously through the playlist manager, whose
     * broadcast later fills the list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The broadcast manager must exist before onStart registers the receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.syvatec.lagusedihbanget.R.string.Audio281421_activity_title);
        // The controls live in a ViewStub; NO_ID as inflated id leaves the inflated root with the
        // id from its own layout, which onToolbarSwatchReady later looks up as music_controls. If
        // inflation yields nothing the stub is hidden.
        ViewStub stub = this.findViewById(com.syvatec.lagusedihbanget.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.syvatec.lagusedihbanget.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields; updatePlayPauseButtons repeats the lookup if they
        // were not found here.
        if (this.playButton == null) {
            this.playButton = this.findViewById(com.syvatec.lagusedihbanget.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(com.syvatec.lagusedihbanget.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are looked up here only to attach onClick; the
        // indicators are found again by id whenever they are recoloured.
        ImageButton button = this.findViewById(com.syvatec.lagusedihbanget.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(com.syvatec.lagusedihbanget.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(com.syvatec.lagusedihbanget.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(com.syvatec.lagusedihbanget.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view must exist in the layout: it is used here and later dereferenced
        // without a null check.
        this.recyclerView = this.findViewById(com.syvatec.lagusedihbanget.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = LocalizedStrings.getAppNameId(this);
        }

        // Becomes true when the track info dialog was showing or a fetch was in progress before
        // recreation; it only affects the max age chosen for the playlist load below.
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The bundle keys read here must match those written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // Restoring the title text puts it into the title view before any service is bound.
            this.currentTitle = bundle.getString("StatusText");
            if (this.currentTitle != null) {
                this.setTrackTitle(this.currentTitle);
            }

            // Restores the menu-related flags, so the refresh item and its animation come back
            // after a configuration change.
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent; consumed later by the service connection or
            // refreshAdapter.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is already expanding, for example after recreation during a refresh, no
        // new request is made; the result arrives later as a PLAYLIST_EXPANDED broadcast.
        if (!Audio281421_PlaylistManager.isExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.syvatec.lagusedihbanget.R.array.Audio281421_track_types, com.syvatec.lagusedihbanget.R.array.Audio281421_track_files);
            // An expandable playlist is loaded asynchronously. A normal start accepts a saved
            // playlist up to DateUtils.DAY_IN_MILLIS old (86,400,000 ms); when the track info
            // dialog is being restored the age passed is 0 instead.
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built right away from the four resource arrays, carrying the
                // stored shuffle and repeat modes and this class name as its id, and shown through
                // refreshAdapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio281421/playlist_767288_245788_281421";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, com.syvatec.lagusedihbanget.R.array.Audio281421_track_files, com.syvatec.lagusedihbanget.R.array.Audio281421_track_titles, com.syvatec.lagusedihbanget.R.array.Audio281421_track_descriptions, com.syvatec.lagusedihbanget.R.array.Audio281421_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh launch during an expansion the flags are recomputed here; after
            // recreation they already came from the bundle.
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, com.syvatec.lagusedihbanget.R.array.Audio281421_track_types, com.syvatec.lagusedihbanget.R.array.Audio281421_track_files);
            }

            // The refresh animation shows while the manager works and stops when PLAYLIST_EXPANDED
            // or an expansion error arrives.
            if (Audio281421_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys change media volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, this.findViewById(com.syvatec.lagusedihbanget.R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means no colour was supplied, so applyThemeColors derives the colours from the
        // toolbar theme; onToolbarSwatchReady repeats the call with a real colour later.
        this.applyThemeColors(-1);
    }

    /**
     * A swatch of -1 leaves the controls background unchanged, but the colours are still reapplied
     * from the given colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout layout = this.findViewById(com.syvatec.lagusedihbanget.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColors(color);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.syvatec.lagusedihbanget.R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, this.findViewById(com.syvatec.lagusedihbanget.R.id.contentAdLayout));
    }

    /**
     * Builds the options menu from the current flags: share becomes a toolbar action or is
     * removed, and the refresh item is kept only when refreshNeeded. A refresh animation requested
     * before this point is started now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.syvatec.lagusedihbanget.R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(com.syvatec.lagusedihbanget.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.syvatec.lagusedihbanget.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.syvatec.lagusedihbanget.R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(com.syvatec.lagusedihbanget.R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.syvatec.lagusedihbanget.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Completes the storage permission step started by handlePermissionAndSetRingtone. Request
     * codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the same types getRingtoneTypeLabel names
     * ringtone, notification sound and alarm sound. A result value of 0 is
     * PackageManager.PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared on every path, granted or not, including codes handed to the
        // superclass.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and the track is not live, and, for a ringtone (type 1), that the device can make
     * calls; the first failure shows a toast and stops. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type and does the work.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(com.syvatec.lagusedihbanget.R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.isPhoneDevice() && ringtoneType == 1) {
                        Toast.makeText(this, com.syvatec.lagusedihbanget.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, com.syvatec.lagusedihbanget.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.syvatec.lagusedihbanget.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.syvatec.lagusedihbanget.R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the age limit in
     * milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.action.LOAD", null, this, Audio281421_PlaylistManager.class);
        intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", "Audio281421_playlist.json");
        intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Managed dialogs: id 2 shows track info and id 3 is the indeterminate progress shown while
     * fetching it. Android creates each once and calls onPrepareDialog before every showing, which
     * is where the contents and the fetch are set up.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.syvatec.lagusedihbanget.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(com.syvatec.lagusedihbanget.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo so the dialog is not reopened
                        // after recreation.
                        Audio281421.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio281421.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(com.syvatec.lagusedihbanget.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the fetch drops the task and item and removes dialog 3, so
                        // the next showDialog(3) creates it anew and onPrepareDialog starts a
                        // fresh fetch.
                        if (Audio281421.this.pendingTask != null) {
                            Audio281421.this.pendingTask.cancel(true);
                            Audio281421.this.pendingTask = null;
                            Audio281421.this.pendingItem = null;
                            Audio281421.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.syvatec.lagusedihbanget.R.string.Audio281421_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.syvatec.lagusedihbanget.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The same listener serves both buttons; it receives DialogInterface.BUTTON_POSITIVE (-1) or
     * BUTTON_NEGATIVE (-2) as which, and the callers switch on those values.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of the ringtone flow when system settings cannot yet be written: stores the
     * pending request, then, on OK, opens the system screen that grants write-settings access to
     * this package, expecting request code 50 back in onActivityResult. Cancel or the negative
     * button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(com.syvatec.lagusedihbanget.R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio281421.this.permissionRequestCode = -1;
                        Audio281421.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.syvatec.lagusedihbanget"));
                        Audio281421.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio281421.this.permissionRequestCode = -1;
                        Audio281421.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio281421.this.permissionRequestCode = -1;
                Audio281421.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Back from the write-settings screen (request 50): if access is now granted and a request is
     * still pending, the flow moves on to the storage permission step; otherwise the pending
     * request is dropped. Other request codes go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.handlePermissionAndSetRingtone(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the ringtone flow. Without WRITE_EXTERNAL_STORAGE it either explains first or
     * asks at once, with the context-menu code (1, 2 or 3) as request code so
     * onRequestPermissionsResult can finish; with the permission it sets the sound immediately.
     * Example: alarm (code 3) on track 5 with storage granted calls setAsRingtone(5, 4).
     */
    private void handlePermissionAndSetRingtone(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0, PackageManager.PERMISSION_GRANTED, when the permission is
        // held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(com.syvatec.lagusedihbanget.R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio281421.this.permissionRequestCode = -1;
                                Audio281421.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The stored request code is used, since the dialog answer arrives
                                // after this method has returned.
                                ActivityCompat.requestPermissions(Audio281421.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio281421.this.permissionRequestCode);
                                return;
                            default:
                                Audio281421.this.permissionRequestCode = -1;
                                Audio281421.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio281421.this.permissionRequestCode = -1;
                        Audio281421.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, 4);
            }

            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Ignores null or empty messages. The single Toast is created lazily with duration 0,
     * Toast.LENGTH_SHORT, and each call only swaps its text before showing it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Resolves activeColor and inactiveColor and tints the controls. With color -1 the primary
     * colour of the toolbar theme is used; if the theme attribute is 0, activeColor keeps its
     * previous value. inactiveColor defaults to activeColor and becomes the theme's secondary
     * colour when a theme is set.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrValue(this, com.syvatec.lagusedihbanget.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrValue(this, com.syvatec.lagusedihbanget.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        ImageView imageView = this.findViewById(com.syvatec.lagusedihbanget.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = this.findViewById(com.syvatec.lagusedihbanget.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = this.findViewById(com.syvatec.lagusedihbanget.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }

        TextView currentTimeText = this.findViewById(com.syvatec.lagusedihbanget.R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }

        imageView = this.findViewById(com.syvatec.lagusedihbanget.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(com.syvatec.lagusedihbanget.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Mode indicators get inactiveColor here; updateShuffleIndicator and updateRepeatIndicator
        // later recolour them to match the actual modes.
        imageView = this.findViewById(com.syvatec.lagusedihbanget.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(com.syvatec.lagusedihbanget.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = this.findViewById(com.syvatec.lagusedihbanget.R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * playerType is reread each start. The player binding uses action START with player type 0,
     * and bindPending blocks a second bind before the connection callback arrives. cacheBound
     * takes the return value of bindService, so a failed bind is tried again on the next start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.playerBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.syvatec.lagusedihbanget.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent("com.syvatec.lagusedihbanget.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls it, so registrations stay paired across start and stop.
        IntentFilter filter;
        if (this.playerReceiver == null) {
            filter = new IntentFilter("com.syvatec.lagusedihbanget.broadcast.STATE_CHANGED");
            filter.addAction("com.syvatec.lagusedihbanget.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syvatec.lagusedihbanget.broadcast.POSITION_CHANGED");
            filter.addAction("com.syvatec.lagusedihbanget.broadcast.TRACK_CHANGED");
            filter.addAction("com.syvatec.lagusedihbanget.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playerReceiver = new AudioServiceReceiver();
            if (this.playerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playerReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syvatec.lagusedihbanget.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs before the services connect, so the controls first show the "no track" state and
        // are refreshed again in onServiceConnected.
        this.refreshPlayerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll row current for the next refreshAdapter.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task
     * before the cache service it reads is unbound, unbinds both services, unregisters the
     * receivers, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio281421_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.playerBound || this.bindPending) {
            this.unbindService(this.playbackConnection);
            this.playerBound = false;
            this.bindPending = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.playerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playerReceiver);
            this.playerReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling seekBar ends the progressTicker chain, and nulling titleView makes the next
        // refreshPlayerUi reload the title from the service.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The metadata task is cancelled before the activity goes, and pendingItem is cleared so
     * nothing refers to the finished fetch.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.playerService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, using 0 when none is (RecyclerView.NO_POSITION), plus
     * the playlist's player state and current index, in this activity's private preferences;
     * refreshAdapter reads "listIndex" back to restore the scroll. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known, a playlist exists, and the service's playlist isSameAs
     * this one; most control paths use it to choose between commanding the service and moving the
     * local cursor.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.playerService != null && this.playlist != null && this.playlist.isSameAs(this.playerService.getPlaylist());
    }

    /**
     * The scroll offset is measured only while the track info dialog is showing; the other keys
     * are written every time and read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.currentTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * On return to a stopped screen with an expandable playlist: if the manager reports EXPANDED
     * the expansion is run again, and if SAVED the saved file is reloaded with a one-day age
     * limit. Other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio281421_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Checks the radio item matching the stored shuffle mode and the one matching the stored
     * repeat mode each time the menu is about to show; OFF and any unlisted mode check
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.syvatec.lagusedihbanget.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.syvatec.lagusedihbanget.R.id.shuffle_mode_off : com.syvatec.lagusedihbanget.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.syvatec.lagusedihbanget.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = com.syvatec.lagusedihbanget.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.syvatec.lagusedihbanget.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.syvatec.lagusedihbanget.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Unhandled items, and the two shuffle items, also go to the superclass; the shuffle items
     * change the mode first but report false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.syvatec.lagusedihbanget.R.id.goto_current_track:
                Toast.makeText(this, com.syvatec.lagusedihbanget.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before the list is replaced by the expanded playlist.
            case com.syvatec.lagusedihbanget.R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat changes from the menu need a playlist and show no toast, unlike the repeat
            // indicator button.
            case com.syvatec.lagusedihbanget.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.syvatec.lagusedihbanget.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.syvatec.lagusedihbanget.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text plus the current item's URL when
            // shareable; without a service track it falls back to formatNowPlaying of the
            // playlist's current item, and if still empty to listening_to with the app name.
            // Example: now playing "Song" with a shareable URL "u" gives the listening_to text for
            // "Song" followed by " u".
            case com.syvatec.lagusedihbanget.R.id.share:
                String shareText = "";
                if (this.playerService != null && this.playerService.hasTrack()) {
                    String nowPlaying = this.playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(com.syvatec.lagusedihbanget.R.string.no_track))) {
                        shareText = this.getString(com.syvatec.lagusedihbanget.R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.formatNowPlaying(this.playlist.getCurrentItem());
                }

                String text = shareText.length() == 0 ? this.getString(com.syvatec.lagusedihbanget.R.string.listening_to, new Object[]{LocalizedStrings.getAppName(this, this.appNameId)}) : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case com.syvatec.lagusedihbanget.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.syvatec.lagusedihbanget.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the service's own stop action whenever a service is known, whichever
            // playlist it plays.
            case com.syvatec.lagusedihbanget.R.id.stop:
                if (this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts a full expansion: an empty playlist with this screen's path, modes and id is placed
     * in the manager's static slot, and the service receives the four resource array ids and the
     * file name, with the instruction to save after expanding. The refresh animation runs until
     * the result broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio281421_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio281421/playlist_767288_245788_281421";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio281421_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILES_RES_ID", com.syvatec.lagusedihbanget.R.array.Audio281421_track_files);
        intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.TITLES_RES_ID", com.syvatec.lagusedihbanget.R.array.Audio281421_track_titles);
        intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.syvatec.lagusedihbanget.R.array.Audio281421_track_descriptions);
        intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.syvatec.lagusedihbanget.R.array.Audio281421_track_types);
        intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", "Audio281421_playlist.json");
        intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    // Starts the refresh animation now, or remembers to start it once the menu item exists.
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            // Expands the item's action view; clearing progressPending keeps onCreateOptionsMenu
            // from starting it a second time.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Clears progressPending even when no item exists, so a menu built later does not start a
     * stale animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    /**
     * For dialog 2 it fills the title and the optional sections from the saved track info strings;
     * for dialog 3 it starts fetching metadata for pendingItem, choosing a remote, asset or stream
     * task by the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(com.syvatec.lagusedihbanget.R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.artist_text);
                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, divider and text only when its string is non-empty, and hides all
                // three otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll to trackInfoScrollY is posted so it runs after the filled
                        // description has been laid out and has a height to scroll within.
                        final ScrollView scrollView = this.trackInfoView.findViewById(com.syvatec.lagusedihbanget.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio281421.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 without pendingItem posts a track-info-unavailable runnable instead of
            // fetching.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live tracks use the remote task unless their URL equals lastBadHtml, in which
                // case the dialog is shown at once with empty metadata.
                if (item.type.isLive()) {
                    if (this.isNewHtml(item.url)) {
                        this.pendingItem = item;
                        RemoteMetadataTask.TrackCallback remoteListener = new Audio281421_RemoteTrackCallback(this, item);
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(remoteListener);
                        this.pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                        return;
                    }

                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoCallback listener = new Audio281421_TrackInfoCallback(this, item);
                // Local tracks are read from the app's assets. Example: folder
                // "Audio281421/playlist_767288_245788_281421" and url "a.mp3" open
                // "Audio281421/playlist_767288_245788_281421/a.mp3"; with an empty folder the url
                // alone is used.
                if (item.isLocal()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        String url = item.url;
                        // A dialog restored before the playlist has loaded again uses this screen's
                        // folder.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio281421/playlist_767288_245788_281421";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio281421_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                // Any other non-live track is read from its URL by the stream task.
                StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                this.pendingTask = streamTask;
                streamTask.execute(new String[]{item.url});
                return;
            }

            if (this.handler != null) {
                this.handler.post(new Audio281421_TrackInfoUnavailable(this));
            }
        }
    }

    /**
     * Builds the menu for one row: the group id names the action and the item id carries the row
     * index. Track info (group 6) appears whenever the item exists; ringtone (1) also needs a
     * phone-capable device, and notification (2), alarm (3) and share (4) need their flags.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.syvatec.lagusedihbanget.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.syvatec.lagusedihbanget.R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.isPhoneDevice()) {
                menu.add(1, index, 0, com.syvatec.lagusedihbanget.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, index, 0, com.syvatec.lagusedihbanget.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, index, 0, com.syvatec.lagusedihbanget.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, index, 0, com.syvatec.lagusedihbanget.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index and goes straight to the superclass.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // The group id selects the action and the item id carries the track index, as added in
            // onCreateContextMenu. Group 6 is track info.
            if (groupId != 6) {
                Intent intent;
                AudioItem track;
                switch (groupId) {
                    case 1:
                        // Groups 1 to 3 start the ringtone flow: straight to the storage
                        // permission step when settings may already be written, otherwise through
                        // the write-settings request first.
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.handlePermissionAndSetRingtone(1, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.handlePermissionAndSetRingtone(2, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.handlePermissionAndSetRingtone(3, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Sharing one row uses formatNowPlaying of that track; a missing playlist or
                    // track shows an error toast and no share starts.
                    case 4:
                        if (this.shareAllowed) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String nowPlaying = this.formatNowPlaying(track);
                                    String text = nowPlaying.length() == 0 ? this.getString(com.syvatec.lagusedihbanget.R.string.listening_to, new Object[]{LocalizedStrings.getAppName(this, this.appNameId)}) : nowPlaying;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, com.syvatec.lagusedihbanget.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.syvatec.lagusedihbanget.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    // Group 11 downloads the track and plays it when done: the PLAY intent for the
                    // service is wrapped in a PendingIntent, with a second PendingIntent that
                    // reloads the saved playlist, each under a fresh request code so they are not
                    // matched with existing PendingIntents. Live or non-cacheable tracks are
                    // skipped.
                    case 11:
                        if (this.playlist != null) {
                            track = this.playlist.getItem(itemId);
                            if (track != null && track.isCacheable() && !track.type.isLive()) {
                                int requestCode = RequestCodes.nextCode();
                                Playlist currentPlaylist = this.playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.syvatec.lagusedihbanget.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_MANAGER_PREFIX", Audio281421_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.syvatec.lagusedihbanget.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio281421_PlaylistManager.createLoadIntent(this, "Audio281421_playlist.json");
                                playIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // With the cache service bound the download starts directly;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                                    // service and passes the PendingIntent along.
                                    if (this.cacheService != null) {
                                        this.cacheService.start(track.url, false, true, autoplayIntent);
                                    } else {
                                        intent = new Intent("com.syvatec.lagusedihbanget.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", track.url);
                                        intent.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", true);
                                        intent.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(intent);
                                    }

                                    getAnalyticsEvent();
                                    this.getActivityTitleForAnalytics();
                                    return true;
                                }

                                Toast.makeText(this, com.syvatec.lagusedihbanget.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Group 12 only queues a download, without autoplay, for cacheable non-live
                    // tracks; group 13 cancels one and needs a bound cache service.
                    case 12:
                        if (this.playlist != null) {
                            track = this.playlist.getItem(itemId);
                            if (track != null && track.isCacheable() && !track.type.isLive()) {
                                if (this.cacheService != null) {
                                    this.cacheService.queueDownload(track.url);
                                    return true;
                                }

                                intent = new Intent("com.syvatec.lagusedihbanget.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", track.url);
                                intent.putExtra("com.syvatec.lagusedihbanget.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        if (this.playlist != null && this.cacheService != null) {
                            track = this.playlist.getItem(itemId);
                            if (track != null) {
                                this.cacheService.cancelDownload(track.url);
                                return true;
                            }
                        }
                        break;
                    // Groups 14 and 15 both simply play the row.
                    case 14:
                    case 15:
                        this.playTrackAt(itemId);
                        getAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop (16, 17) act only when the service is playing this playlist
                    // and the row is its current track.
                    case 16:
                        if (this.playerService != null && this.playlist != null && this.playlist.isSameAs(this.playerService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.playerService.trackIndex = 0;
                            this.playerService.setAutoPlay(false);
                            this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (this.playerService != null && this.playlist != null && this.playlist.isSameAs(this.playerService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.playerService.trackIndex = 0;
                            this.playerService.setAutoPlay(false);
                            this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                            return true;
                        }
                        break;
                    // Group 18 resets the saved listening progress to 0 in the cache service; for
                    // the current track of this playlist it also seeks the player to 0. The list
                    // is redrawn only when something changed.
                    case 18:
                        if (this.playerService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(this.playerService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                this.playerService.trackIndex = 0;
                                this.playerService.setAutoPlay(false);
                                this.playerService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached file, directly when the cache service is bound
                    // and through a DELETE intent otherwise.
                    case 19:
                        if (this.playlist != null) {
                            track = this.playlist.getItem(itemId);
                            if (track != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(track.url);
                                    return true;
                                }

                                intent = new Intent("com.syvatec.lagusedihbanget.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syvatec.lagusedihbanget.extra.FROM_URI", track.url);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLive();
                    this.pendingItem = track;
                    this.showDialog(3);
                }
            }

            // Every recognised group lands here, even when its condition failed, so the event
            // counts as handled.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        this.playTrackAt(index);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the whole playlist to the service and starts at the playlist's
                // current index, or 0 when there is no playlist.
                case com.syvatec.lagusedihbanget.R.id.play:
                    if (this.playerService != null) {
                        this.playerService.setPlaylist(this.playlist);
                        this.playerService.trackIndex = 0;
                        Intent playIntent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                        playIntent.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
                        this.startService(playIntent);
                        getAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case com.syvatec.lagusedihbanget.R.id.pause:
                    if (this.playerService != null) {
                        this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                    }
                    break;
                case com.syvatec.lagusedihbanget.R.id.stop:
                    if (this.playerService != null) {
                        this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                    }
                    break;
                // Previous and next command the service only when it is playing this playlist;
                // otherwise they move this playlist's own cursor and redraw the rows, so the
                // choice takes effect at the next play.
                case com.syvatec.lagusedihbanget.R.id.prev:
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.playerService.getPrevAction(), null, this, this.playerService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.syvatec.lagusedihbanget.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.syvatec.lagusedihbanget.R.id.next:
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.syvatec.lagusedihbanget.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; the repeat
                // indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each time with
                // a toast.
                case com.syvatec.lagusedihbanget.R.id.indicator_shuffle:
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.syvatec.lagusedihbanget.R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.syvatec.lagusedihbanget.R.string.audio_shuffle_is_off));
                    }
                    break;
                case com.syvatec.lagusedihbanget.R.id.indicator_repeat:
                    switch (this.getRepeatMode()) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.syvatec.lagusedihbanget.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.syvatec.lagusedihbanget.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.syvatec.lagusedihbanget.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist, reshuffling it for SHUFFLE, and to the service's
     * playlist, which is reshuffled only when isIdentical reports it differs from this one, so the
     * shuffle above is not repeated on a matching list. The mode is then shown, stored under
     * "PLAYLIST_MODE" and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.playerService != null) {
            servicePlaylist = this.playerService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameAsOwn = this.playlist != null && servicePlaylist.isIdentical(this.playlist);
                if (!sameAsOwn) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the playlist, updates the indicator, stores it under
     * "REPEAT_MODE" and shows the message if any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.playerService != null) {
            this.playerService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * A named preferences file, unlike the activity-private file used by savePlaylistState; it
     * holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.syvatec.lagusedihbanget.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With preferences available the stored name, defaulting to SEQUENTIAL, decides; valueOf
     * throws IllegalArgumentException for a name that is not a ShuffleMode constant. The playlist,
     * then the service, then SEQUENTIAL are consulted only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.playerService != null) {
                return this.playerService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * SEQUENTIAL resets the icon and uses inactiveColor; SHUFFLE keeps the icon and uses
     * activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = this.findViewById(com.syvatec.lagusedihbanget.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(com.syvatec.lagusedihbanget.R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(com.syvatec.lagusedihbanget.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }

            if (this.playerService != null) {
                return this.playerService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
     * are told apart by colour, inactiveColor for OFF and activeColor for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = this.findViewById(com.syvatec.lagusedihbanget.R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(com.syvatec.lagusedihbanget.R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(com.syvatec.lagusedihbanget.R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(com.syvatec.lagusedihbanget.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, com.syvatec.lagusedihbanget.R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(com.syvatec.lagusedihbanget.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Brings the controls in line with the service. When the service plays this playlist the seek
     * bar is enabled, sized to the duration, positioned and ticking while playing, and the title
     * is filled if missing; otherwise the controls are reset to the no-track state and the rows
     * are redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = this.findViewById(com.syvatec.lagusedihbanget.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.playerService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.playerService.hasTrack()) {
                    this.seekBar.setMax(this.playerService.getDuration());
                    // The title is replaced only when the view was dropped, no title was set, or
                    // the title is still no_track, so a message such as an error shown by
                    // AudioServiceReceiver stays.
                    if (this.titleView == null || this.currentTitle == null || this.currentTitle.equals(this.getString(com.syvatec.lagusedihbanget.R.string.no_track))) {
                        this.setTrackTitle(this.playerService.getNowPlayingText());
                    }

                    int position = this.playerService.getPosition();
                    String positionText;
                    // A position or duration of -1 from the service is shown as "0:00", with
                    // progress 0.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTimeText(positionText);
                    int duration = this.playerService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.playerService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek the player, and only while it is playing this playlist; the
                // elapsed label follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio281421.this.playerService != null) {
                            if (Audio281421.this.isPlayingCurrentPlaylist()) {
                                Audio281421.this.playerService.seekTo(progress);
                            }

                            Audio281421.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.playerService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(com.syvatec.lagusedihbanget.R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible when both exist: pause while playback runs on this
     * playlist, play otherwise. Buttons not yet found are looked up again each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(com.syvatec.lagusedihbanget.R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(com.syvatec.lagusedihbanget.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Only stops when the time label is known, and makes it visible again so a blink never leaves
     * it hidden.
     */
    void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if onStop dropped it, then zeroes the bar and the elapsed label.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(com.syvatec.lagusedihbanget.R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Attaches or updates the list adapter, restores the saved scroll row, then consumes any
     * pending auto-play.
     */
    void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed three times, as it also implements the adapter's item-click
            // and context-menu listeners.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.syvatec.lagusedihbanget.R.layout.audio_list_row_audio281421));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.playerService != null) {
            boolean sameContents;
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist. Example: autoPlayTrack 3 with the service paused on another playlist plays
            // track 3; paused on this playlist it does not, yet autoPlayTrack is still reset.
            if (this.autoPlayTrack >= 0) {
                sameContents = this.playlist.isSameAs(this.playerService.getPlaylist());
                if (this.playerService.isStopped() || this.playerService.isPaused() && !sameContents) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }

                sameContents = this.playlist.isSameAs(this.playerService.getPlaylist());
                if (this.playerService.isStopped() || this.playerService.isPaused() && !sameContents) {
                    this.playTrackAt(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * The text is stored even when no title view exists, so it is saved and restored under
     * "StatusText".
     */
    private void setTrackTitle(String title) {
        this.currentTitle = title;
        if (this.titleView == null) {
            this.titleView = this.findViewById(com.syvatec.lagusedihbanget.R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(com.syvatec.lagusedihbanget.R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(com.syvatec.lagusedihbanget.R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Puts this playlist in the manager's static slot and asks the service to write it to the same
     * file that loads and expansions use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.action.SAVE", null, this, Audio281421_PlaylistManager.class);
        intent.putExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.FILENAME", "Audio281421_playlist.json");
        Audio281421_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; Playlist.update() runs before the
        // comparison.
        if (this.playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.update();
                // When the service holds a playlist not equal to this.playlist but one that
                // isSameAs the new list, the service's current track is located in the new list:
                // its current index is kept if that entry still matches the playing item,
                // otherwise the item is searched by value and then by URL. Example: URL X at index
                // 4 in the old list and index 2 in the new one sets the new current index to 2. An
                // unrelated service playlist is left untouched.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.playerService.getCurrentItem())) {
                        AudioItem currentItem = this.playerService.getCurrentItem();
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

                // The new list takes over the service's player state before the service receives
                // it; when the service had no playlist, the new one is handed over directly.
                newPlaylist.playerState = this.playerService.getState();
            }

            this.playerService.setPlaylist(newPlaylist);
            this.playerService.trackIndex = 0;
        }
    }

    /**
     * Moves this playlist to the index, then, only if the adapter has a row there and the service
     * is known, hands the playlist to the service and sends PLAY with the index. The title view is
     * dropped so refreshPlayerUi reloads the title; when not bound, the same intent is also used
     * to bind.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.trackIndex = 0;
            this.playerService.setAutoPlay(false);
            Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            intent.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.titleView = null;
            if (!this.playerBound) {
                this.bindPending = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlayerUi();
        }
    }

    /**
     * Before Android 6.0 (M) no separate grant is needed, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Builds the track info strings from the item and optional stream metadata; a null or empty
     * metadata object leaves only the item title and description. Example: title "Radio" and song
     * "Song" give "Radio", two line separators, then "Song"; the stream section lists status,
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
     * cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.online != 0 ? com.syvatec.lagusedihbanget.R.string.metadata_status_online : com.syvatec.lagusedihbanget.R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(com.syvatec.lagusedihbanget.R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(this.getString(com.syvatec.lagusedihbanget.R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(this.getString(com.syvatec.lagusedihbanget.R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(this.getString(com.syvatec.lagusedihbanget.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state and resets the dialog scroll.
     */
    void updateTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * The dialog work is posted to the handler: the progress dialog is removed, the strings
     * filled, the scroll reset, and dialog 2 shown. The fetch state is cleared at once, so a
     * cancel in the meantime finds no task.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio281421.this.removeDialog(3);
                    Audio281421.this.fillTrackInfo(item, metadata);
                    Audio281421.this.trackInfoScrollY = 0;
                    Audio281421.this.showingTrackInfo = true;
                    Audio281421.this.showDialog(2);
                    Audio281421.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * False for a null URL and for the URL recorded in lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound and a non-empty cached name resolves to an
     * existing file.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Maps types 1, 2 and 4 to the ringtone, notification sound and alarm sound labels and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    labelId = com.syvatec.lagusedihbanget.R.string.ringtone;
                    break;
                case 2:
                    labelId = com.syvatec.lagusedihbanget.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            labelId = com.syvatec.lagusedihbanget.R.string.alarm_sound;
        }

        return this.getString(labelId);
    }

    /**
     * For example title "T", artist "A", year "Y" and URL "u" give "T (A, Y) u". With no
     * title, only the URL is used. The result always goes through the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Artist, album and year appear inside parentheses in that order, joined by ", "
                // when more than one exists.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                // Shareable items get their URL appended after a space; others give the title
                // alone.
                if (item.isShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    text = title;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return this.getString(com.syvatec.lagusedihbanget.R.string.listening_to, new Object[]{text});
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syvatec.lagusedihbanget.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces this one,
     * takes the stored modes, is reconciled with the service, shown, and given to the service when
     * the service held this playlist or none. If nothing was loaded, an expansion is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when the service exists and holds no playlist or
                // one that isSameAs the current one, so the later setPlaylist never runs on a null
                // service.
                if (Audio281421.this.playerService == null
                        || Audio281421.this.playerService.getPlaylist() != null && !Audio281421.this.playerService.getPlaylist().isSameAs(Audio281421.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio281421.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio281421.this.getShuffleMode();
                Playlist loaded = Audio281421_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio281421.this.playlist = loaded;
                    // The stored modes override whatever the loaded playlist carried.
                    Audio281421.this.playlist.repeatMode = repeatMode;
                    Audio281421.this.playlist.shuffleMode = shuffleMode;
                    Audio281421.this.syncServicePlaylist(Audio281421.this.playlist);
                    Audio281421.this.refreshAdapter();
                    Audio281421.this.updateModeIndicators();
                    Audio281421.this.savePlaylist();
                    if (updateService) {
                        Audio281421.this.playerService.setPlaylist(Audio281421.this.playlist);
                        Audio281421.this.playerService.trackIndex = 0;
                    }

                    Audio281421.this.refreshPlayerUi();
                    if (Audio281421.this.playerService != null && Audio281421.this.isPlayingCurrentPlaylist()
                            && Audio281421.this.playerService.getState() == AudioService.PlayerState.Paused) {
                        Audio281421.this.startBlinking();
                    }
                }
                return;
            }

            // A failed load falls back to expanding from the resource arrays.
            if ("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio281421.this.expandPlaylist();
                return;
            }

            // Same steps as a load, without savePlaylist since the expansion was asked to save
            // afterwards; the refresh animation ends even when no playlist came back.
            if ("com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio281421.this.playerService == null
                        || Audio281421.this.playerService.getPlaylist() != null && !Audio281421.this.playerService.getPlaylist().isSameAs(Audio281421.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio281421.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio281421.this.getShuffleMode();
                Playlist expanded = Audio281421_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio281421.this.playlist = expanded;
                    Audio281421.this.playlist.repeatMode = repeatMode;
                    Audio281421.this.playlist.shuffleMode = shuffleMode;
                    Audio281421.this.syncServicePlaylist(Audio281421.this.playlist);
                    Audio281421.this.refreshAdapter();
                    Audio281421.this.updateModeIndicators();
                    if (updateService) {
                        Audio281421.this.playerService.setPlaylist(Audio281421.this.playlist);
                        Audio281421.this.playerService.trackIndex = 0;
                    }
                }

                Audio281421.this.stopRefreshAnimation();
                return;
            }

            if (!"com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syvatec.lagusedihbanget.Audio281421.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status naming ERROR_EXPANDING stops the refresh animation; valueOf throws
                // IllegalArgumentException for a name outside PlaylistStatus.
                String status = intent.getStringExtra("com.syvatec.lagusedihbanget.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio281421.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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

    /**
     * Applies player broadcasts to the controls, ignoring each one unless the service is playing
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio281421.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.syvatec.lagusedihbanget.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.STATE");
                intent.getIntExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState, as valueOf throws for anything else.
                // Preparing shows the title and pause button and zeroes the time; Stopped resets
                // progress and blanks a real title; Playing refreshes everything; Paused shows
                // play and starts the blink.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio281421.this.playerService != null) {
                            Audio281421.this.setTrackTitle(Audio281421.this.playerService.getNowPlayingText());
                        }

                        Audio281421.this.updatePlayPauseButtons(true);
                        Audio281421.this.stopBlinking();
                        if (Audio281421.this.seekBar != null) {
                            Audio281421.this.seekBar.setProgress(0);
                        }

                        Audio281421.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio281421.this.resetProgress();
                        Audio281421.this.updatePlayPauseButtons(false);
                        Audio281421.this.stopBlinking();
                        if (Audio281421.this.currentTitle != null && !Audio281421.this.currentTitle.equals(Audio281421.this.getString(com.syvatec.lagusedihbanget.R.string.no_track))) {
                            Audio281421.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio281421.this.refreshPlayerUi();
                        Audio281421.this.updatePlayPauseButtons(true);
                        Audio281421.this.stopBlinking();
                        break;
                    case Paused:
                        Audio281421.this.updatePlayPauseButtons(false);
                        Audio281421.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change.
                RecyclerView.Adapter adapter = Audio281421.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.syvatec.lagusedihbanget.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio281421.this.seekBar != null) {
                    int position = intent.getIntExtra("com.syvatec.lagusedihbanget.extra.SEEK_POSITION", 0);
                    Audio281421.this.seekBar.setProgress(position);
                    Audio281421.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }

            // An empty or missing text shows no_track; a real text is blanked while the service is
            // stopped and a real title is already shown.
            if ("com.syvatec.lagusedihbanget.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio281421.this.playerService != null && Audio281421.this.playerService.getState() == AudioService.PlayerState.Stopped
                            && Audio281421.this.currentTitle != null
                            && !Audio281421.this.currentTitle.equals(Audio281421.this.getString(com.syvatec.lagusedihbanget.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio281421.this.getString(com.syvatec.lagusedihbanget.R.string.no_track);
                }

                Audio281421.this.setTrackTitle(nowPlaying);
                return;
            }

            // Errors replace the title with the message text.
            if (!"com.syvatec.lagusedihbanget.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syvatec.lagusedihbanget.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio281421.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        Audio281421 activity;

        /**
         * Runs on a background thread and reads the activity's playlist and services directly. For
         * each track it reconciles the downloaded flag with the keep setting and the file's
         * presence, resets stale PLAYING or STREAMING states to STOPPED unless the track is
         * current, and marks the current track PLAYING, STREAMING or PAUSED. Without a player
         * service only the flag step runs. The result tells whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean keepDownloads = CacheSettings.keepDownloads();
                boolean autoQueue = CacheSettings.autoQueue();
                if (this.activity.playerService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.playerService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? this.activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each track, so a cancel from onStop ends the
                    // loop within one iteration.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.matches(currentItem);
                            if (this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A flagged download is unflagged unless downloads are kept and
                                // its file exists; an unflagged DOWNLOADED entry is flagged when
                                // kept and present, and reset to NONE otherwise.
                                if (cacheItem.flagged) {
                                    if (!(keepDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are only requeued when autoQueue is on. Live
                                // or non-downloadable tracks are never queued.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLive()) {
                                        this.activity.cacheService.queueDownload(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // A current track that is neither playing nor paused keeps its state.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.playerService.isPlaying()) {
                                    if (this.activity.playerService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.playerService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, the same flag rules apply and no playback states are
                    // touched.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (keepDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
