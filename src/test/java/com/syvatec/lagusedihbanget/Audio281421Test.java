/*
 * Robolectric tests that drive the Audio281421 screen through ScreenDriver against a local content
 * server, which setUp starts anew for each test and tearDown closes. Each test calls open(), which
 * launches the screen and polls until the playlist shows three rows: the bundled tone plus the two
 * remote tones of the server's M3U. Assertions read the screen's views, the bound AudioService and
 * AudioCacheService, and Robolectric's dialog, toast and metadata shadows. tearDown destroys the
 * activity and waits for the playlist manager to finish any save or load before it takes down
 * services and the server. One test swaps in its own one-connection socket server so that a
 * download stays running.
 */
package com.syvatec.lagusedihbanget;

import static com.syvatec.lagusedihbanget.ScreenDriver.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * Audio281421 as a user drives it: its playlist is a bundled tone and the content server's M3U
 * (stubs/content on port 8765), expanded into the M3U's two remote tones.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio281421Test {
    /**
     * The M3U's two remote tones, which show as rows 1 and 2; tests compare them with the player's
     * current item and use them as cache keys.
     */
    private static final String TRACK1 = "http://localhost:8765/track1.wav";
    private static final String TRACK2 = "http://localhost:8765/track2.wav";

    private TestServer server;
    private ScreenDriver driver;
    /**
     * Stays null until open() runs; tearDown only stops the activity and waits on the playlist
     * manager when it is set.
     */
    private Audio281421 screen;

    @Before
    public void setUp() throws Exception {
        // Tests may change this server's bodies map to serve a different M3U.
        server = ScreenDriver.content();
        driver = new ScreenDriver();
    }

    @After
    public void tearDown() {
        // The manager's work for this screen (its save on stop) ends before the next test starts.
        if (screen != null) {
            driver.controller.pause().stop().destroy();
            driver.until(() -> !Audio281421_PlaylistManager.isSaving(driver.app)
                    && !Audio281421_PlaylistManager.isLoading(driver.app));
        }
        // Services go down only once the manager is idle, and the server closes last.
        driver.destroyServices();
        server.close();
    }

    private void open() {
        screen = driver.launch("Audio281421");
        // The until result is asserted, so a playlist that never reaches three rows fails the test
        // with this message instead of hanging it.
        assertTrue("the expanded playlist", driver.until(() -> rows() == 3));
    }

    private int rows() {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // The adapter is null until the playlist arrives, so this returns 0 and until keeps
        // polling.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService player() {
        return driver.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return driver.service(AudioCacheService.class);
    }

    private String rowText(int position) {
        return ((TextView) driver.row(screen, position).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItAndTheStripFollows() {
        open();
        // The text gathered from the screen has to include the screen title and every row title.
        String seen = ScreenDriver.visibleText(screen);
        assertTrue(seen, seen.contains("Lagu Galau") && seen.contains("C5 Tone")
                && seen.contains("Placeholder Tone One") && seen.contains("Placeholder Tone Two"));

        // Row 0 is the bundled C5 tone, which has no network dependency.
        driver.tapRow(screen, 0);
        assertTrue(player().isPlaying());
        assertEquals("C5 Tone", player().getCurrentItem().title);
        assertEquals("C5 Tone", text(R.id.track_title));
        assertTrue(driver.row(screen, 0).isActivated());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // After 1000 ms the clock reads 0:01 of the tone's 0:02, and the seek bar, which counts
        // milliseconds, must be within 100 of 1000.
        driver.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 100);
    }

    @Test
    public void pauseNextPreviousAndSeek() {
        open();
        // Without playback, previous and next only move the current row.
        driver.click(screen, R.id.prev);
        // The index is read after the prev click, so the next click is checked against wherever
        // prev left the current row.
        int row = player().getPlaylist().getCurrentIndex();
        driver.click(screen, R.id.next);
        assertTrue(player().isStopped());
        assertTrue(driver.row(screen, row + 1).isActivated());

        driver.tapRow(screen, 1);
        driver.click(screen, R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        // The paused time blinks.
        View time = screen.findViewById(R.id.time_current);
        // Two samples taken half a second apart must differ, which shows the time view toggles
        // while paused.
        driver.advance(500);
        int first = time.getVisibility();
        driver.advance(500);
        assertNotEquals(first, time.getVisibility());

        // Next and prev still move between tracks while paused: row 1 is TRACK1 and row 2 is
        // TRACK2.
        driver.click(screen, R.id.next);
        assertEquals(TRACK2, player().getCurrentItem().url);
        assertEquals("Placeholder Tone Two", text(R.id.track_title));
        driver.click(screen, R.id.prev);
        assertEquals(TRACK1, player().getCurrentItem().url);

        // Drags the seek bar to three quarters of the 2 s tone.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar needs a laid-out width before a touch position can be computed.
        ScreenDriver.layout(screen);
        // x lies 75% of the way along the track between the paddings, so on the 2000 ms tone the
        // seek should land near 1500 ms.
        float x = seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point amount to a tap at x, with no drag in between.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        // The seek has to reach the player before its position is checked.
        driver.settle();
        assertEquals(1500, player().getPosition(), 100);
        // 1.5 s shows as 0:01, so the clock drops the part-second.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() {
        open();
        // Each indicator tap changes a mode and reports it in a toast; the options menu's checked
        // items must then agree with those modes.
        driver.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        driver.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(driver.optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(driver.optionsMenu(screen).findItem(R.id.repeat_mode_single).isChecked());

        driver.menuItem(screen, R.id.repeat_mode_all);
        driver.menuItem(screen, R.id.shuffle_mode_off);
        // Destroying and reopening the screen checks that the menu choices persist and are not
        // just held by this activity.
        driver.controller.pause().stop().destroy();
        open();
        assertTrue(driver.optionsMenu(screen).findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(driver.optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
        // Tapping a row starts playback, and the service must then carry the modes that were
        // restored.
        driver.tapRow(screen, 2);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void stopFromTheMenuEndsPlayback() {
        open();
        driver.tapRow(screen, 0);
        // menuItem returns whether the screen handled the item.
        assertTrue(driver.menuItem(screen, R.id.stop));
        assertTrue(player().isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    private Dialog trackInfo(int position) {
        // Robolectric prepares a managed dialog only when it creates it (a device prepares it on
        // every show), so the last info dialog is dropped first.
        screen.removeDialog(2);
        // Clearing the shadow's latest dialog makes the wait below see only the dialog that this
        // context item opens.
        ShadowDialog.reset();
        assertTrue(driver.contextItem(screen, position, 6));
        // The wait also needs title_text to be present, so the assertions run on an inflated info
        // layout.
        assertTrue("the info dialog", driver.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOfALocalAndARemoteTrackAndWithoutInfo() {
        // TRACK1 gets artist, album and year from the metadata shadow, while TRACK2's lookup
        // throws, so row 2 must show empty fields instead of failing.
        DataSource remote = DataSource.toDataSource(TRACK1);
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK2), new IllegalArgumentException());
        open();

        Dialog dialog = trackInfo(0);
        // Row 0 is the bundled tone, so its title and description come from the app and not from
        // the retriever.
        assertEquals("C5 Tone", shownText(dialog, R.id.title_text));
        assertEquals("A bundled 523 Hz tone", shownText(dialog, R.id.description_text));

        dialog = trackInfo(1);
        assertEquals("Placeholder Tone One", shownText(dialog, R.id.title_text));
        assertEquals("Tone Band", shownText(dialog, R.id.artist_text));
        assertEquals("Test Tones", shownText(dialog, R.id.album_text));
        assertEquals("2024", shownText(dialog, R.id.year_text));

        dialog = trackInfo(2);
        assertEquals("Placeholder Tone Two", shownText(dialog, R.id.title_text));
        // An exception from the retriever leaves artist and year as empty strings.
        assertEquals("", shownText(dialog, R.id.artist_text));
        assertEquals("", shownText(dialog, R.id.year_text));
    }

    @Test
    public void turningTheScreenWhileALocalTrackInfoIsFetchedShowsItOnceTheListIsBack() {
        open();
        // The lookup is held, so the screen turns with the progress dialog up.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        assertTrue(driver.contextItem(screen, 0, 6));
        // recreate builds a new activity, so screen has to be reassigned for later lookups and for
        // tearDown.
        driver.controller.recreate();
        screen = (Audio281421) driver.controller.get();
        // Android brings the progress dialog back before the playlist is loaded again (Robolectric
        // keeps no managed dialogs, so the test does it).
        screen.showDialog(3);
        // The held lookup runs only after recreation, so its result has to reach the new activity.
        tasks.runAll();
        // showingTrackInfo is the new activity's flag that the info dialog is up.
        assertTrue("the info dialog", driver.until(() -> screen.showingTrackInfo));
        assertEquals("C5 Tone", shownText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void thePlaylistIsExpandedSavedLoadedAndRefreshed() {
        open();
        // The expanded playlist is saved as JSON under the app's files directory.
        assertTrue(driver.until(() -> screen.getFileStreamPath("Audio281421_playlist.json").exists()));

        // A saved playlist at most a day old is loaded, not expanded again.
        server.bodies.put("/playlist.m3u", ("#EXTM3U\n#EXTINF:1,Placeholder Tone One\n" + TRACK1
                + "\n#EXTINF:1,Placeholder Tone Two\n" + TRACK2 + "\n#EXTINF:1,Tone Three\n" + TRACK1 + "?3\n").getBytes());
        driver.controller.pause().stop().destroy();
        open();
        // Row 2 is still the old second tone, so this screen used the saved playlist and not the
        // new M3U.
        assertEquals("Placeholder Tone Two", rowText(2));

        // Refresh expands it again.
        assertTrue(driver.menuItem(screen, R.id.refresh));
        // After the refresh there are 4 rows: the bundled tone plus the new M3U's three entries.
        assertTrue("the refreshed playlist", driver.until(() -> rows() == 4));
        assertEquals("Tone Three", rowText(3));
    }

    @Test
    public void downloadThenDeleteFromTheContextMenu() {
        open();
        assertTrue(driver.contextItem(screen, 1, 12));
        assertTrue("the download", driver.until(() -> cache().isCached(TRACK1)));
        // The file is captured before the delete so its removal can be checked afterwards.
        File file = new File(cache().getFilePath(TRACK1));
        assertTrue(file.exists());

        assertTrue(driver.contextItem(screen, 1, 19));
        assertTrue("the delete", driver.until(() -> !file.exists() && !cache().isCached(TRACK1)));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        open();
        // Row 2 is TRACK2; it must play from the cache, not from a stream.
        assertTrue(driver.contextItem(screen, 2, 11));
        assertTrue("the download and play", driver.until(() -> player().isPlaying()));
        assertEquals(TRACK2, player().getCurrentItem().url);
        assertTrue(cache().isCached(TRACK2));
        assertFalse(player().isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Port 0 lets the system choose a free port, so the slow URL does not clash with the
        // content server on 8765.
        try (ServerSocket socket = new ServerSocket(0)) {
            String slow = "http://localhost:" + socket.getLocalPort() + "/slow.wav";
            // With the slow tone listed first in the M3U, it becomes row 1, right after the
            // bundled tone.
            server.bodies.put("/playlist.m3u", ("#EXTM3U\n#EXTINF:1,Slow Tone\n" + slow + "\n"
                    + TRACK1 + "\n").getBytes());
            CountDownLatch requested = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            // The server accepts one connection, reads headers up to the blank line, signals the
            // request, and holds back a 4-byte body until release.
            Thread slowServer = new Thread(() -> {
                try (Socket s = socket.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
                    while (!request.readLine().isEmpty()) {
                        // the request headers
                    }
                    requested.countDown();
                    release.await();
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\nabcd".getBytes("US-ASCII"));
                } catch (Exception e) {
                    // the test fails on its own
                }
            });
            slowServer.start();
            open();
            assertTrue(driver.contextItem(screen, 1, 12));
            // Both conditions are required, so the cancel is sent while the download is actually
            // in progress.
            assertTrue("the download to run", driver.until(() -> requested.getCount() == 0
                    && cache().getItem(slow).state == CacheItem.CacheState.DOWNLOADING));

            assertTrue(driver.contextItem(screen, 1, 13));
            assertTrue("the cancel", driver.until(() -> cache().getItem(slow).state == CacheItem.CacheState.CANCELLED));
            // The server is released only after the cancel, so the held body cannot complete the
            // download first.
            release.countDown();
            assertFalse(cache().isCached(slow));
            // The join is bounded to 10 s so a stuck server thread cannot hang the test.
            slowServer.join(10000);
        }
    }
}
