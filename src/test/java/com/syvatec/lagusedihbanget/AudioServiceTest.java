/*
 * Tests AudioService as the screens drive it. Each test binds the service with a START intent,
 * hands it a playlist and sends play, pause, stop, previous and next through onStartCommand,
 * idling the main looper so posted work and simulated playback time run. Robolectric's shadow
 * MediaPlayer plays the tracks, using the duration and preparation delay registered for each data
 * source. Local broadcasts are recorded in order: tests read the last reported state, the
 * now-playing text and the error message from them.
 */
package com.syvatec.lagusedihbanget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioService as the screens do: bound with START, then the play, pause, stop, previous
 * and next intents; the shadow player stands in for the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Base URL of the remote tracks. The shadow player's media info is registered under these
     * URLs.
     */
    private static final String SERVER = "http://localhost:8765/";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Every local broadcast the service sends, in order. lastState and last read the latest of a
     * kind.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.syvatec.lagusedihbanget.broadcast.STATE_CHANGED");
        filter.addAction("com.syvatec.lagusedihbanget.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.syvatec.lagusedihbanget.broadcast.POSITION_CHANGED");
        filter.addAction("com.syvatec.lagusedihbanget.broadcast.TRACK_CHANGED");
        filter.addAction("com.syvatec.lagusedihbanget.broadcast.ERROR");
        // With the default category listed, broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create runs on the controller. The service is then reached through the binder
        // returned for the START intent, as a screen would reach it.
        controller = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent("com.syvatec.lagusedihbanget.audio.action.START", null, app, AudioService.class);
        start.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).reference.get();
    }

    private static AudioItem remote(String name, int duration) {
        // MediaInfo takes the duration and a preparation delay, both in ms. A delay of 0 means the
        // track is prepared as soon as the player asks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + name), new ShadowMediaPlayer.MediaInfo(duration, 0));
        return new AudioItem(name, SERVER + name, "", AudioItem.TrackType.REMOTE);
    }

    /** Four remote tracks of 10 s each, handed over as the screens do before a start. */
    private Playlist remotePlaylist() {
        Playlist playlist = new Playlist(Arrays.asList(remote("a.mp3", 10000), remote("b.mp3", 10000),
                remote("c.mp3", 10000), remote("d.mp3", 10000)));
        // The playlist id is set before the playlist is handed over, as the screens do.
        playlist.id = "com.syvatec.lagusedihbanget.Audio281420";
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // TRACK_INDEX is added only for indices of 0 or more; a negative argument sends the action
        // with no index.
        if (trackIndex >= 0) {
            intent.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // onStartCommand is called directly with start id 1. Idling the looper then runs the work
        // the service posted.
        ShadowLooper.idleMainLooper();
    }

    private void idle(int millis) {
        // Moves the main looper's clock forward, so the shadow player advances playback by the
        // same time.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if ("com.syvatec.lagusedihbanget.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                // The value from the latest STATE_CHANGED broadcast wins. The result is null when
                // there was none.
                state = intent.getStringExtra("com.syvatec.lagusedihbanget.extra.STATE");
            }
        }
        return state;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private String playing() {
        return service.getCurrentItem().title;
    }

    @Test
    public void playsALocalTrackFromTheAssets() throws Exception {
        // The local track is opened from the assets, so its media info is keyed on the asset's
        // file descriptor: 5000 ms long with a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd("Audio281420/playlist_767288_245788_281420/tone_a4.wav")),
                new ShadowMediaPlayer.MediaInfo(5000, 100));
        Playlist playlist = new Playlist(Arrays.asList(new AudioItem("Tone", "tone_a4.wav", "", AudioItem.TrackType.LOCAL)));
        // The local item's URL is a file name within this assets folder.
        playlist.folder = "Audio281420/playlist_767288_245788_281420";
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // The 100 ms preparation delay has not passed yet, so the latest reported state is still
        // Preparing.
        assertEquals("Preparing", lastState());
        assertEquals("Tone", last("com.syvatec.lagusedihbanget.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.syvatec.lagusedihbanget.extra.NOW_PLAYING_TEXT"));
        // After 100 ms the track is prepared and plays. The playlist's own state follows.
        idle(100);
        assertEquals("Playing", lastState());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertFalse(service.isStreaming());
        assertEquals(5000, service.getDuration());
        // 1000 ms of idling gives position 1000 exactly, since the shadow player follows the
        // looper's clock.
        idle(1000);
        assertEquals(1000, service.getPosition());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        remotePlaylist();
        // Plays for 2000 ms and pauses. Three more seconds of idling leave the position at 2000.
        send(service.getPlayAction(), 1);
        idle(2000);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        idle(3000);
        assertEquals(2000, service.getPosition());
        // Sending play with the paused track's index resumes it: after another 1000 ms the
        // position is 3000, not 1000.
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        idle(1000);
        assertEquals(3000, service.getPosition());
    }

    @Test
    public void stopEndsPlaybackAndTheNotification() {
        remotePlaylist();
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After stop there is no track, the position reads -1, the service has left the foreground
        // and the now-playing text is empty.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals("", last("com.syvatec.lagusedihbanget.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.syvatec.lagusedihbanget.extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = remotePlaylist();
        // Starts at c (index 2). Next moves to d, and a second next at the end of the list stays
        // on d.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals("d.mp3", playing());
        send(service.getNextAction(), -1);
        assertEquals("d.mp3", playing());
        assertEquals(3, playlist.getCurrentIndex());

        // With ONE_TRACK, prev and next still move between tracks.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPrevAction(), -1);
        assertEquals("c.mp3", playing());
        send(service.getNextAction(), -1);
        assertEquals("d.mp3", playing());

        // With ALL_TRACKS the list wraps both ways: d to a on next, a to d on prev.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals("a.mp3", playing());
        send(service.getPrevAction(), -1);
        assertEquals("d.mp3", playing());
        assertEquals("Playing", lastState());
    }

    @Test
    public void nextFollowsTheShuffledOrder() {
        Playlist playlist = remotePlaylist();
        // The expected order is taken from the same playlist before playing: three MANUAL advances
        // from index 0 after a single shuffle.
        playlist.setCurrentIndex(0);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            expected.add(playlist.getCurrentIndex());
        }
        // Play with index 0 puts the index back at the start. The service's next must then follow
        // the order computed above, so starting play does not reshuffle it.
        send(service.getPlayAction(), 0);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), -1);
            played.add(playlist.indexOf(service.getCurrentItem()));
        }
        assertEquals(expected, played);
        // Prev after three nexts goes back to the second track of that order.
        send(service.getPrevAction(), -1);
        assertEquals(expected.get(1).intValue(), playlist.indexOf(service.getCurrentItem()));
    }

    @Test
    public void theEndOfATrackRepeatsOrAdvancesAndTheLastOneStops() {
        Playlist playlist = remotePlaylist();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // Each track lasts 10000 ms. With ONE_TRACK, the end of c starts c again and playback goes
        // on.
        idle(10000);
        assertEquals("c.mp3", playing());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, the end of c moves on to d.
        idle(10000);
        assertEquals("d.mp3", playing());
        assertEquals("Playing", lastState());
        // The end of d, the last track, stops playback. The index stays on d.
        idle(10000);
        assertEquals("Stopped", lastState());
        assertFalse(service.hasTrack());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void playerErrorsStopWithAMessage() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The shadow player raises an error 500 ms into the track. Idling 1000 ms passes it, the
        // service stops, and the error text names the track's title.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "broken.mp3"), info);
        Playlist playlist = new Playlist(Arrays.asList(new AudioItem("Broken", SERVER + "broken.mp3", "", AudioItem.TrackType.REMOTE),
                new AudioItem("Unknown", SERVER + "unknown.mp3", "", AudioItem.TrackType.LIVE)));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        idle(1000);
        assertEquals("Stopped", lastState());
        assertEquals(app.getString(R.string.audio_player_error, "Broken"), last("com.syvatec.lagusedihbanget.broadcast.ERROR")
                .getStringExtra("com.syvatec.lagusedihbanget.extra.ERROR_MESSAGE"));

        // A source the player cannot open fails at once.
        broadcasts.clear();
        // No media info is registered for unknown.mp3. This play also ends Stopped with an error
        // naming its title.
        send(service.getPlayAction(), 1);
        assertEquals("Stopped", lastState());
        assertEquals(app.getString(R.string.audio_player_error, "Unknown"), last("com.syvatec.lagusedihbanget.broadcast.ERROR")
                .getStringExtra("com.syvatec.lagusedihbanget.extra.ERROR_MESSAGE"));
    }

    /**
     * The intent the screens hand to AudioCacheService, fired after the download: the service
     * loads the playlist through the manager and plays the downloaded file.
     */
    @Test
    public void downloadAndPlayLoadsThePlaylistAndPlaysTheCachedFile() throws Exception {
        AudioItem item = new AudioItem("Remote", SERVER + "remote.mp3", "", AudioItem.TrackType.REMOTE);
        AudioCacheMap cache = new AudioCacheMap(null);
        // The cache names and flags the file as downloaded, and an empty file is created at the
        // resolved path so it exists.
        cache.setFileName(item.url, cache.makeFileName(item.url));
        cache.setDownloaded(item.url, true);
        File file = new File(cache.getPath(item.url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // Registered under audio_cache.dat, so the service finds the cached file for this URL.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // The cached file is given 7000 ms, so the duration tells a play from the file apart from
        // a stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(7000, 0));

        Intent play = new Intent("com.syvatec.lagusedihbanget.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.syvatec.lagusedihbanget.extra.TRACK_INDEX", 1);
        play.putExtra("com.syvatec.lagusedihbanget.extra.PLAYER_TYPE", 0);
        // The extras give the service what it needs without a playlist: the playlist id, the
        // manager's action prefix, a title, and a pending load intent.
        play.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_ID", "com.syvatec.lagusedihbanget.Audio281420");
        play.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_MANAGER_PREFIX", Audio281420_PlaylistManager.getActionPrefix());
        play.putExtra("com.syvatec.lagusedihbanget.extra.TITLE", "Remote");
        Intent load = Audio281420_PlaylistManager.createLoadIntent(app, "Audio281420_playlist.json");
        play.putExtra("com.syvatec.lagusedihbanget.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // Sending the pending intent only records a started service. The test passes it to
        // onStartCommand itself.
        PendingIntent.getService(app, 2, play, 0).send();
        ShadowLooper.idleMainLooper();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // With no playlist loaded, the service starts the load intent instead of playing, and its
        // playlist stays null.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertNull(service.getPlaylist());

        // The loaded playlist has the cached item at index 1, the TRACK_INDEX of the play intent.
        Playlist loaded = new Playlist(Arrays.asList(remote("other.mp3", 1000), item));
        loaded.id = "com.syvatec.lagusedihbanget.Audio281420";
        // onPlaylistLoaded is static. After idling, the service has taken the loaded playlist and
        // plays the cached file: not streaming, 7000 ms long.
        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();
        assertEquals(loaded, service.getPlaylist());
        assertEquals("Playing", lastState());
        assertFalse(service.isStreaming());
        assertEquals(7000, service.getDuration());
    }
}
