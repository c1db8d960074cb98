/*
 * End-to-end Robolectric tests of the Audio281420 screen, driven through ScreenDriver with its
 * real AudioService and AudioCacheService. Each test launches the screen afresh; its rows are a
 * bundled track, a track on the local content server and a live stream. Tests tap rows, buttons,
 * menu and context items, then wait with driver.until for background work before checking the
 * player, the strip's text, the info dialog and the cache. Teardown finishes the app, closes any
 * server a test opened and clears the static cache maps, so no state carries into the next test.
 */
package com.syvatec.lagusedihbanget;

import static com.syvatec.lagusedihbanget.ScreenDriver.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio281420 as a user drives it, with its real services (ScreenDriver). */
@RunWith(RobolectricTestRunner.class)
public class Audio281420Test {
    /**
     * The remote row's URL; the cache service keys that row's item, file and state on it.
     */
    static final String REMOTE = "http://localhost:8765/track1.wav";
    /**
     * Adapter positions of the three playlist rows.
     */
    static final int LOCAL_ROW = 0, REMOTE_ROW = 1, LIVE_ROW = 2;

    private ScreenDriver driver;
    private Audio281420 screen;
    private AudioService player;
    /**
     * Whatever a test starts on the content port; closed in teardown.
     */
    private AutoCloseable server;

    @Before
    public void launch() {
        driver = new ScreenDriver();
        screen = driver.launch("Audio281420");
        player = driver.service(AudioService.class);
    }

    @After
    public void stopServer() throws Exception {
        // The app ends with the test, so its receivers hear nothing of the next one.
        driver.finish();
        if (server != null) {
            server.close();
        }
        // The cache maps are static, and Robolectric keeps the classes between tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio281420_cache.dat", null);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioCacheService cache() {
        return driver.service(AudioCacheService.class);
    }

    /** The info dialog (2) once the lookup is done; its text views by id. */
    private Dialog infoDialog() {
        // The lookup runs in the background, so this waits until the screen marks the dialog as
        // showing.
        assertTrue(driver.until(() -> screen.showingTrackInfo));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromTheLauncherWithTitleTracksAndPlayerStrip() {
        String seen = ScreenDriver.visibleText(screen);
        assertTrue(seen, seen.contains(screen.getString(R.string.Audio281420_activity_title)));
        assertTrue(seen, seen.contains("A4 Tone") && seen.contains("Remote Tone") && seen.contains("Live Tone"));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void tappingARowPlaysItAndTheStripFollows() {
        driver.tapRow(screen, LOCAL_ROW);
        assertTrue(player.isPlaying());
        assertEquals("A4 Tone", text(R.id.track_title));
        // The track lasts at least two seconds but under three, since the format drops the part
        // under a second.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(screen.findViewById(R.id.pause).isShown());
        // One second of simulated time moves the current time to 0:01.
        driver.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseNextPreviousAndSeek() {
        driver.tapRow(screen, LOCAL_ROW);
        driver.click(screen, R.id.next);
        assertEquals("Remote Tone", player.getCurrentItem().title);
        driver.click(screen, R.id.prev);
        assertEquals("A4 Tone", player.getCurrentItem().title);
        driver.click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as if the user dragged to 1500 ms; fromUser is true, so the screen
        // seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        driver.settle();
        assertEquals(1500, player.getPosition());
        // 1500 ms shows as 0:01 because the half second is dropped.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void withoutPlaybackNextAndPreviousOnlyMoveTheCurrentRow() {
        driver.click(screen, R.id.next);
        int first = player.getPlaylist().getCurrentIndex();
        driver.click(screen, R.id.next);
        assertTrue(player.isStopped());
        assertEquals(first + 1, player.getPlaylist().getCurrentIndex());
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler);
        // A layout pass gives the RecyclerView view holders to check.
        list.layout(0, 0, 480, 800);
        assertTrue(list.findViewHolderForAdapterPosition(first + 1).itemView.isActivated());
        driver.click(screen, R.id.prev);
        assertTrue(player.isStopped());
        assertEquals(first, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterARestart() {
        driver.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        driver.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        driver.menuItem(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // Destroys the screen and launches it again; the checked menu items show that both modes
        // were kept.
        driver.controller.pause().stop().destroy();
        Audio281420 again = driver.launch("Audio281420");
        assertTrue(driver.optionsMenu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(driver.optionsMenu(again).findItem(R.id.repeat_mode_all).isChecked());
        driver.menuItem(again, R.id.shuffle_mode_off);
        assertTrue(driver.optionsMenu(again).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void stopFromTheMenu() {
        driver.tapRow(screen, LOCAL_ROW);
        driver.menuItem(screen, R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void trackInfoOfALocalTrack() {
        driver.contextItem(screen, LOCAL_ROW, 6);
        Dialog dialog = infoDialog();
        assertEquals("A4 Tone", shownText(dialog, R.id.title_text));
        assertEquals("A bundled 440 Hz tone", shownText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrack() throws Exception {
        server = ScreenDriver.content();
        driver.contextItem(screen, REMOTE_ROW, 6);
        assertEquals("Remote Tone", shownText(infoDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveTrackShowsTheStreamStatus() throws Exception {
        server = ScreenDriver.content();
        driver.contextItem(screen, LIVE_ROW, 6);
        String status = shownText(infoDialog(), R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
    }

    @Test
    public void trackInfoWithoutAStatusPageShowsNoInfoAndIsNotAskedAgain() throws Exception {
        TestServer content = ScreenDriver.content();
        server = content;
        // The status page now answers 404, an HTTP error for RemoteMetadataTask; the dialog still
        // opens with the title and an empty status.
        content.codes.put("/7.html", 404);
        driver.contextItem(screen, LIVE_ROW, 6);
        Dialog dialog = infoDialog();
        assertEquals("Live Tone", shownText(dialog, R.id.title_text));
        assertEquals("", shownText(dialog, R.id.shoutcast_text));
        // The screen keeps the URL that had no usable status page, so it does not ask that server
        // again.
        assertEquals("http://localhost:8765/live.wav", screen.lastBadHtml);
    }

    @Test
    public void downloadThenDeleteFromTheContextMenu() throws Exception {
        server = ScreenDriver.content();
        driver.contextItem(screen, REMOTE_ROW, 12);
        // Waits until the download has finished: cached and in the DOWNLOADED state.
        assertTrue(driver.until(() -> cache().isDownloaded(REMOTE)
                && cache().getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADED));
        File file = new File(cache().getFilePath(REMOTE));
        assertTrue(file.exists());
        driver.contextItem(screen, REMOTE_ROW, 19);
        // Deleting removes both the file and the cache entry.
        assertTrue(driver.until(() -> !file.exists() && !cache().isCached(REMOTE)));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        server = ScreenDriver.content();
        driver.contextItem(screen, REMOTE_ROW, 11);
        assertTrue(driver.until(() -> player.isPlaying()));
        assertEquals("Remote Tone", player.getCurrentItem().title);
        // Download-and-play plays the cached file instead of streaming the URL.
        assertFalse(player.isStreaming());
        assertTrue(new File(cache().getFilePath(REMOTE)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // A server that sends the headers, then holds the body until the test lets it go.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer http = ScreenDriver.onContentPort(() ->
                HttpServer.create(new InetSocketAddress("127.0.0.1", TestServer.CONTENT_PORT), 0));
        http.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares 8000 bytes but sends only 1000 at first, so the download stays in
            // DOWNLOADING until released.
            exchange.sendResponseHeaders(200, 8000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                // Holds the rest for up to ten seconds, or until the test or teardown counts down.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[7000]);
            } catch (Exception e) {
                // the client went away
            }
        });
        http.start();
        // Teardown releases the held handler first, then stops the server at once.
        server = () -> {
            release.countDown();
            http.stop(0);
        };
        driver.contextItem(screen, REMOTE_ROW, 12);
        assertTrue(driver.until(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADING));
        driver.contextItem(screen, REMOTE_ROW, 13);
        assertTrue(driver.until(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.CANCELLED));
        // Lets the held handler finish once the cancellation is seen; the cancelled item must not
        // count as cached.
        release.countDown();
        assertFalse(cache().isCached(REMOTE));
    }
}
