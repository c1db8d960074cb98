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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: a local track from the assets under the
 * playlist's folder, a remote track from its cached file when the current cache map holds it, any
 * other track from its URL. Screens bind it (START) and drive it with the play, pause, stop,
 * previous and next actions; it reports back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The index a play action without TRACK_INDEX starts at. The screens reset it to 0 before
     * every start and send the index they want in the extra.
     */
    public int trackIndex;

    /**
     * The running service, for the managers' static hooks. Set and cleared on the main thread.
     */
    private static AudioService instance;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    private boolean autoPlay;
    private boolean foreground;
    private int playerType;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * A download-and-play request for a playlist this service does not hold: it waits for that
     * playlist to arrive through onPlaylistLoaded, and is dropped when its manager reports that
     * the load ended otherwise.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver managerReceiver;

    public static void onPlaylistLoaded(Playlist playlist) {
        takeOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        takeOver(playlist);
    }

    /**
     * Called on a manager's worker thread: the playlist is handed to the service on the main
     * thread.
     */
    private static void takeOver(final Playlist newPlaylist) {
        if (newPlaylist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.takePlaylist(newPlaylist);
                    }
                }
            });
        }
    }

    /**
     * A pending download-and-play request for this playlist starts its track. Otherwise a list
     * that passes isSameAs with the one held replaces it, keeping the track that plays current.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            int index = pendingTrackIndex;
            clearPending();
            setPlaylist(newPlaylist);
            play(index);
        } else if (playlist != null && playlist != newPlaylist && playlist.isSameAs(newPlaylist)) {
            if (currentItem != null) {
                int index = newPlaylist.indexOf(currentItem);
                if (index == -1) {
                    index = newPlaylist.indexOf(currentItem.url);
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(chan);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                int index = intent.getIntExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX", trackIndex);
                String playlistId = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_ID");
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    loadAndPlay(intent, playlistId, index);
                } else {
                    play(index);
                }
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPrevAction())) {
                if (playlist != null) {
                    playlist.previous();
                    skipTo(playlist.getCurrentIndex());
                }
            } else if (action.equals(getNextAction())) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    skipTo(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        clearPending();
        if (player != null) {
            player.release();
            player = null;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.syvatec.lagusedihbanget.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.syvatec.lagusedihbanget.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.syvatec.lagusedihbanget.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.syvatec.lagusedihbanget.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.syvatec.lagusedihbanget.audio.action.NEXT";
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto-play on, a stopped service starts the new list at its current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            if (autoPlay && state == PlayerState.Stopped) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean hasTrack() {
        return state != PlayerState.Stopped && currentItem != null;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the current track comes from the network rather than the assets or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            int duration = player.getDuration();
            return (duration > 0) ? duration : -1;
        }
        return -1;
    }

    public int getPosition() {
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public void seekTo(int position) {
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(position);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The track already loaded resumes when paused and goes on when playing or preparing; any
     * other track starts.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        if (state != PlayerState.Stopped && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Previous and next play the track stepped to, unless the player is stopped: then only the
     * current row moves, and the screens redraw it on the state broadcast.
     */
    private void skipTo(int index) {
        if (state == PlayerState.Stopped) {
            broadcast(new Intent("com.syvatec.lagusedihbanget.broadcast.TRACK_CHANGED"));
            setState(PlayerState.Stopped);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentItem = item;
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.url;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            player.reset();
        }
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        setState(PlayerState.Preparing);
        broadcast(new Intent("com.syvatec.lagusedihbanget.broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
        startForeground(R.id.audio_player_notification, buildNotification());
        foreground = true;
        try {
            if (item.isLocal()) {
                streaming = false;
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                afd.close();
            } else {
                String cachedFile = getCachedFile(item.url);
                streaming = (cachedFile == null);
                player.setDataSource(streaming ? item.url : cachedFile);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * The file of a remote track when the current cache map (the file every screen selects,
     * audio_cache.dat) holds it as downloaded and it is on disk; null otherwise.
     */
    private String getCachedFile(String url) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(url)) {
            String path = cache.getPath(url);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (state != PlayerState.Stopped) {
            player.reset();
            endPlayback();
            nowPlayingText = "";
            broadcastNowPlayingText();
        }
    }

    /**
     * Leaves the foreground and stops the started service; a bound screen keeps it alive.
     */
    private void endPlayback() {
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Stops and reports the error; the now-playing text is kept, so the screens show the message.
     */
    private void fail() {
        player.reset();
        endPlayback();
        Intent intent = new Intent("com.syvatec.lagusedihbanget.broadcast.ERROR");
        intent.putExtra("com.syvatec.lagusedihbanget.extra.ERROR_MESSAGE", getString(R.string.audio_player_error, nowPlayingText));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * Repeat one plays the track again; otherwise the playlist advances by its repeat and shuffle
     * rules, and playback stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(playlist.getCurrentIndex());
        } else if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent("com.syvatec.lagusedihbanget.broadcast.POSITION_CHANGED");
        intent.putExtra("com.syvatec.lagusedihbanget.extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.syvatec.lagusedihbanget.broadcast.STATE_CHANGED");
        intent.putExtra("com.syvatec.lagusedihbanget.extra.STATE", newState.name());
        intent.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.syvatec.lagusedihbanget.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.syvatec.lagusedihbanget.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tapping the notification opens the screen that owns the playlist (its id is the screen's
     * class name).
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null && playlist.id.length() > 0) {
            Intent intent = new Intent().setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * Asks the playlist's manager to load it (PLAYLIST_LOAD_INTENT); the track starts when the
     * playlist arrives through onPlaylistLoaded.
     */
    private void loadAndPlay(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_MANAGER_PREFIX");
        if (loadIntent == null) {
            return;
        }
        clearPending();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    clearPending();
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPending();
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }
}
