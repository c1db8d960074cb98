/*
 * Robolectric tests that drive the Audio281423 screen through ScreenDriver with its real services.
 * Before each test, launch() opens the screen and takes the bound AudioService, so every test
 * starts on an open screen with no track playing. Tests that need remote content start the content
 * server and store it in server; because the field is AutoCloseable, the slow-download test can
 * put a closing lambda there instead. stopServer finishes the app through the driver, then closes
 * whatever server a test set.
 */
package com.syvatec.lagusedihbanget;

import static com.syvatec.lagusedihbanget.ScreenDriver.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Audio281423 as a user drives it, with its real services (ScreenDriver). */
@RunWith(RobolectricTestRunner.class)
public class Audio281423Test {
    /**
     * The URL of the remote row, used as the cache key in the download tests.
     */
    static final String REMOTE = "http://localhost:8765/track2.wav";
    /**
     * Row positions in the launched playlist.
     */
    static final int LOCAL_ROW = 0, REMOTE_ROW = 1, LIVE_ROW = 2;
    /**
     * Context menu item ids that are passed to driver.contextItem.
     */
    static final int TRACK_INFO = 6, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, DELETE = 19;

    private ScreenDriver driver;
    private Audio281423 screen;
    private AudioService player;
    /**
     * Null unless a test starts a server, in which case it holds either the content server or the
     * lambda from the cancel test.
     */
    private AutoCloseable server;

    @Before
    public void launch() {
        driver = new ScreenDriver();
        screen = driver.launch("Audio281423");
        player = driver.service(AudioService.class);
    }

    @After
    public void stopServer() throws Exception {
        // The app ends with the test, so its receivers hear nothing of the next one.
        driver.finish();
        if (server != null) {
            server.close();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioCacheService cache() {
        return driver.service(AudioCacheService.class);
    }

    /** The info dialog (2) once the lookup is done. */
    private Dialog infoDialog() {
        // The flag turns true once the lookup is done and the info dialog is up, so the latest
        // dialog is that one.
        assertTrue(driver.until(() -> screen.showingTrackInfo));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromTheLauncherWithTitleTracksAndPlayerStrip() {
        String seen = ScreenDriver.visibleText(screen);
        assertTrue(seen, seen.contains("Lagu Kenangan"));
        assertTrue(seen, seen.contains("C5 Tone") && seen.contains("Remote Tone Two") && seen.contains("Live Tone"));
        // Before any tap, the strip shows the no_track title and the play button.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void tappingARowPlaysItAndTheStripFollows() {
        driver.tapRow(screen, LOCAL_ROW);
        assertTrue(player.isPlaying());
        assertEquals("C5 Tone", text(R.id.track_title));
        // The 2 s tone's total time is already known right after the tap.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(screen.findViewById(R.id.pause).isShown());
        driver.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseNextPreviousAndSeek() {
        driver.tapRow(screen, LOCAL_ROW);
        driver.click(screen, R.id.next);
        assertEquals("Remote Tone Two", player.getCurrentItem().title);
        driver.click(screen, R.id.prev);
        assertEquals("C5 Tone", player.getCurrentItem().title);
        driver.click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        View time = screen.findViewById(R.id.time_current);
        boolean hidden = false, shown = false;
        // Two ticks of the blink interval must show both states, whichever state the first tick
        // happens to land on.
        for (int tick = 0; tick < 2; tick++) {
            driver.advance(BlinkTimer.INTERVAL_MS);
            hidden |= time.getVisibility() == View.INVISIBLE;
            shown |= time.getVisibility() == View.VISIBLE;
        }
        assertTrue("the paused time blinks", hidden && shown);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true skips layout and touch, so the position
        // must be exactly 1500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        driver.settle();
        assertEquals(1500, player.getPosition());
        // 1500 ms shows as 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterARestart() {
        driver.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        driver.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        driver.menuItem(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // The activity is destroyed and launched anew; shuffle on from the indicator and repeat
        // all from the menu must both be restored.
        driver.controller.pause().stop().destroy();
        Audio281423 again = driver.launch("Audio281423");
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
    public void leavingBeforeThePlayerConnectsKeepsNoBinding() {
        driver.controller.pause().stop();
        driver.settle();
        // The user comes back and leaves again before the player's connection arrives.
        driver.controller.restart().stop();
        driver.settle();
        assertTrue(shadowOf(driver.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void trackInfoOfALocalTrack() {
        // The local row's info needs no server.
        driver.contextItem(screen, LOCAL_ROW, TRACK_INFO);
        Dialog dialog = infoDialog();
        assertEquals("C5 Tone", shownText(dialog, R.id.title_text));
        assertEquals("A bundled 523 Hz tone", shownText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrack() throws Exception {
        // Remote track info needs the content server.
        server = ScreenDriver.content();
        driver.contextItem(screen, REMOTE_ROW, TRACK_INFO);
        Dialog dialog = infoDialog();
        assertEquals("Remote Tone Two", shownText(dialog, R.id.title_text));
        assertEquals("A 660 Hz tone from the content server", shownText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveTrackShowsTheStreamStatus() throws Exception {
        server = ScreenDriver.content();
        driver.contextItem(screen, LIVE_ROW, TRACK_INFO);
        // The status must contain the bitrate 64 and the listener counts 1 and 1, formatted with
        // the app's own strings.
        String status = shownText(infoDialog(), R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
    }

    @Test
    public void trackInfoWithoutAStatusPageShowsNoInfoAndIsNotAskedAgain() throws Exception {
        TestServer content = ScreenDriver.content();
        server = content;
        // A 404 on this path makes the live row's status page unavailable.
        content.codes.put("/7.html", 404);
        driver.contextItem(screen, LIVE_ROW, TRACK_INFO);
        Dialog dialog = infoDialog();
        assertEquals("Live Tone", shownText(dialog, R.id.title_text));
        assertEquals("", shownText(dialog, R.id.shoutcast_text));
        // lastBadHtml records the live URL whose status page failed.
        assertEquals("http://localhost:8765/live.wav", screen.lastBadHtml);
    }

    @Test
    public void downloadThenDeleteFromTheContextMenu() throws Exception {
        server = ScreenDriver.content();
        driver.contextItem(screen, REMOTE_ROW, DOWNLOAD);
        // The wait needs both the isDownloaded check and the DOWNLOADED state.
        assertTrue(driver.until(() -> cache().isDownloaded(REMOTE)
                && cache().getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADED));
        File file = new File(cache().getFilePath(REMOTE));
        assertTrue(file.exists());
        driver.contextItem(screen, REMOTE_ROW, DELETE);
        assertTrue(driver.until(() -> !file.exists() && !cache().isCached(REMOTE)));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        server = ScreenDriver.content();
        driver.contextItem(screen, REMOTE_ROW, DOWNLOAD_AND_PLAY);
        assertTrue(driver.until(() -> player.isPlaying()));
        assertEquals("Remote Tone Two", player.getCurrentItem().title);
        assertFalse(player.isStreaming());
        assertTrue(new File(cache().getFilePath(REMOTE)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // A server that sends the headers, then holds the body until the test lets it go.
        CountDownLatch release = new CountDownLatch(1);
        // This server takes the content port, so REMOTE's requests reach it instead of the content
        // server.
        HttpServer http = ScreenDriver.onContentPort(() ->
                HttpServer.create(new InetSocketAddress("127.0.0.1", TestServer.CONTENT_PORT), 0));
        http.createContext("/", exchange -> {
            // The headers announce 8000 bytes but only 1000 are sent before the handler waits up
            // to 10 s, which keeps the download in DOWNLOADING.
            exchange.sendResponseHeaders(200, 8000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[7000]);
            } catch (Exception e) {
                // the client went away
            }
        });
        http.start();
        // stopServer closes this lambda, which releases the held handler and then stops the
        // server, so teardown does not wait on the held response.
        server = () -> {
            release.countDown();
            http.stop(0);
        };
        driver.contextItem(screen, REMOTE_ROW, DOWNLOAD);
        assertTrue(driver.until(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADING));
        driver.contextItem(screen, REMOTE_ROW, CANCEL);
        assertTrue(driver.until(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.CANCELLED));
        // The release comes after the cancel; the download must still not be cached.
        release.countDown();
        assertFalse(cache().isCached(REMOTE));
    }
}
