/*
 * Drives the Audio281424 screen as a user would: each test launches it through a ScreenDriver,
 * taps rows, clicks the player strip, picks options and row-menu items, and then checks both the
 * views and the bound AudioService. The fields hold the driver, the live screen and the player;
 * small helpers read a view's text, its visibility, which row is activated, and a field of the
 * info dialog. Tests that need the network open the content server, or a raw socket on its port,
 * in try-with-resources so it closes when the test ends. After each test the app is finished and
 * both named cache maps are cleared, so no download carries over into the next test.
 */
package com.syvatec.lagusedihbanget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * Audio281424 as a user drives it: its rows, its player strip, its menus, its context menu, with
 * the app's own services behind it. Its playlist: a bundled tone, a remote tone and a live stream
 * on the content server (localhost:8765).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio281424Test {
    /**
     * URL of the second playlist row. Tests compare the player's current item and the cache
     * service's keys against it.
     */
    private static final String REMOTE = "http://localhost:8765/track2.wav";

    /**
     * JUnit builds a new instance for each test, so every test starts with its own driver.
     */
    private final ScreenDriver driver = new ScreenDriver();
    private Audio281424 screen;
    private AudioService player;

    @Before
    public void launch() {
        screen = driver.launch("Audio281424");
        // Tests read playback state from this service instead of inferring it from the strip's
        // views.
        player = driver.service(AudioService.class);
    }

    @After
    public void forgetCaches() {
        // The app ends with the test, so its receivers hear nothing of the next one.
        driver.finish();
        // The shared cache file name and this screen's own file name are both cleared. A download
        // made in one test would otherwise still count as cached in the next one.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio281424_cache.dat", null);
    }

    private String text(int id) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts. INVISIBLE and GONE both read as not shown, which is what the blink
        // check compares.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean currentRow(int position) {
        // The current row is the one whose row view is activated.
        return driver.row(screen, position).isActivated();
    }

    /**
     * The info dialog, once it shows (the progress dialog shows while the lookup runs). Android
     * prepares a managed dialog each time it is shown, Robolectric's showDialog only when it
     * creates it: an earlier info dialog is removed so that it is created and prepared anew.
     */
    private Dialog trackInfo(int position) {
        screen.removeDialog(2);
        // Group 6 is the row-menu item that starts the info lookup. contextItem returning true
        // means the screen handled the item.
        assertTrue(driver.contextItem(screen, position, 6));
        // Checking for a non-null latest dialog would not be enough, because the progress dialog
        // is the latest one while the lookup runs; the wait holds out for a showing dialog that is
        // not a ProgressDialog.
        assertTrue(driver.until(() -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static String line(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so tests can use assertNull for tags a track does not
        // have.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void tappingARowPlaysItAndTheStripFollows() {
        // visibleText joins the visible texts line by line. The start covers the header and the
        // first row; the end covers the last row and the idle strip, which shows "No track" and
        // 0:00 / 0:00.
        String seen = ScreenDriver.visibleText(screen);
        assertTrue(seen, seen.startsWith("Radio Sedih\nE5 Tone\nA bundled 659 Hz tone\nRemote Tone Two\n"));
        assertTrue(seen, seen.endsWith("Live Tone\nThe content server's live stream\nNo track\n0:00\n0:00\n"));

        driver.tapRow(screen, 0);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertTrue(currentRow(0));
        assertEquals("E5 Tone", text(R.id.track_title));
        // The bundled tone's length shows as 0:02 in the total-time field.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // After 1000 ms of simulated playback the clock reads 0:01, and the seek bar progress is
        // at least 1000, so progress counts milliseconds.
        driver.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void pauseBlinksPlayResumesNextPreviousAndSeekMove() {
        // without playback, next and previous only move the current row
        driver.click(screen, R.id.next);
        driver.click(screen, R.id.next);
        assertTrue(currentRow(1) && !currentRow(0));
        driver.click(screen, R.id.prev);
        assertTrue(currentRow(0));
        // Moving the current row with next and prev does not start the player.
        assertEquals(AudioService.PlayerState.Stopped, player.getState());

        driver.tapRow(screen, 0);
        driver.click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused, the current-time field blinks. Two samples one interval apart must differ,
        // which holds whatever phase the blink had when the pause began.
        driver.advance(BlinkTimer.INTERVAL_MS);
        boolean first = shown(R.id.time_current);
        driver.advance(BlinkTimer.INTERVAL_MS);
        assertTrue(first != shown(R.id.time_current));

        driver.click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        // Resuming shows the current-time field steadily again.
        assertTrue(shown(R.id.time_current));
        // During playback next and prev switch tracks, not just rows. The player's URL and the
        // strip's title follow.
        driver.click(screen, R.id.next);
        assertEquals(REMOTE, player.getCurrentItem().url);
        assertEquals("Remote Tone Two", text(R.id.track_title));
        driver.click(screen, R.id.prev);
        assertEquals("E5 Tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. settle lets the seek
        // reach the player. 1500 ms shows as 0:01, not 0:02, so the display drops partial seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        driver.settle();
        assertTrue(player.getPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterARestart() {
        driver.tapRow(screen, 0);
        // Each indicator click turns its mode on and answers with a toast naming the new mode.
        driver.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        driver.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // A menu choice overrides the repeat mode the indicator just set.
        driver.menuItem(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // Takes the activity through pause, stop and destroy, then launches a new one. Its options
        // menu must show the modes chosen before, checked.
        driver.controller.pause().stop().destroy();
        screen = driver.launch("Audio281424");
        assertTrue(driver.optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(driver.optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
        // The restored menu still drives the player: shuffle off becomes SEQUENTIAL.
        driver.menuItem(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertTrue(driver.optionsMenu(screen).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void theOptionsMenuStopsPlaybackAndAnswersGoToCurrentTrack() {
        driver.tapRow(screen, 1);
        // menuItem returns whether the screen handled the item. Stop also resets the strip to the
        // play button and 0:00.
        assertTrue(driver.menuItem(screen, R.id.stop));
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));

        // With nothing playing, the item is still handled and only shows a toast.
        assertTrue(driver.menuItem(screen, R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        // a fixed list: nothing to refresh
        assertNull(driver.optionsMenu(screen).findItem(R.id.refresh));
    }

    @Test
    public void theRowMenuPlaysPausesStopsAndResetsTheCurrentTrack() {
        // The row menu acts on the row it was opened for, here the remote row.
        assertTrue(driver.contextItem(screen, 1, PlaylistAdapter.GROUP_PLAY));
        assertEquals(REMOTE, player.getCurrentItem().url);
        driver.advance(1000);
        // After one second of playback, a reset puts the position back under 1000 ms.
        assertTrue(driver.contextItem(screen, 1, PlaylistAdapter.GROUP_RESET_POSITION));
        assertTrue(player.getPosition() < 1000);
        assertTrue(driver.contextItem(screen, 1, PlaylistAdapter.GROUP_PAUSE));
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        assertTrue(driver.contextItem(screen, 1, PlaylistAdapter.GROUP_STOP));
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }

    @Test
    public void trackInfoShowsTheTagsOfALocalAndARemoteTrack() {
        // what a device decodes from the remote file's tags; the bundled tone has none
        DataSource remote = DataSource.toDataSource(REMOTE);
        // Tags are registered on the shadow retriever under the remote URL's data source before
        // the lookup, so the info dialog can read them.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        // The remote row shows its title, the three registered tags and the playlist's description
        // for that row.
        Dialog info = trackInfo(1);
        assertEquals("Remote Tone Two", line(info, R.id.title_text));
        assertEquals("Placeholder Band", line(info, R.id.artist_text));
        assertEquals("Tones", line(info, R.id.album_text));
        assertEquals("2020", line(info, R.id.year_text));
        assertEquals("A tone from the content server", line(info, R.id.description_text));
        info.dismiss();

        // The bundled tone has no tags, so its artist and year fields are hidden.
        info = trackInfo(0);
        assertEquals("E5 Tone", line(info, R.id.title_text));
        assertNull(line(info, R.id.artist_text));
        assertNull(line(info, R.id.year_text));
        assertEquals("A bundled 659 Hz tone", line(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsListenersAndBitrate() throws Exception {
        // The live row's lookup also asks the content server for the stream's status, which fills
        // the status field.
        try (TestServer content = ScreenDriver.content()) {
            Dialog info = trackInfo(2);
            // For the live row, the title field holds the row title and a second name separated by
            // a blank line.
            assertEquals("Live Tone\n\nPlaceholder Live Tone", line(info, R.id.title_text));
            String status = line(info, R.id.shoutcast_text);
            // Only the start and the end of the status text are fixed. The lines in between are
            // left unchecked.
            assertTrue(status, status.startsWith("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 3\n"));
            assertTrue(status, status.endsWith("Bitrate: 64 kbps"));
        }
    }

    @Test
    public void aLiveStreamWithoutStatusShowsNoInfoAndIsNotAskedAgain() throws Exception {
        try (TestServer content = ScreenDriver.content()) {
            // The status page the screen fetches answers 404, so the dialog falls back to the
            // row's own title and description.
            content.codes.put("/7.html", 404);
            Dialog info = trackInfo(2);
            assertEquals("Live Tone", line(info, R.id.title_text));
            assertNull(line(info, R.id.shoutcast_text));
            assertEquals("The content server's live stream", line(info, R.id.description_text));
            info.dismiss();

            // the page is back, but the screen does not ask that server again
            content.codes.remove("/7.html");
            info = trackInfo(2);
            assertNull(line(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void downloadFromTheRowMenuPlaysTheFileThenDeleteRemovesIt() throws Exception {
        AudioCacheService cache = driver.service(AudioCacheService.class);
        // The server is open only for the download. Playback after it must come from the file.
        try (TestServer content = ScreenDriver.content()) {
            assertTrue(driver.contextItem(screen, 1, PlaylistAdapter.GROUP_DOWNLOAD));
            // The wait is for DOWNLOADED, not just cached, so the file is complete before the
            // server closes.
            assertTrue(driver.until(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADED));
        }
        // getFilePath gives the path the cache service stored the file under; a non-empty file
        // there is the download.
        File file = new File(cache.getFilePath(REMOTE));
        assertTrue(file.length() > 0);

        driver.tapRow(screen, 1);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        // A downloaded track plays from its file, so the player is not streaming.
        assertFalse(player.isStreaming());

        // Playback is stopped first. The delete must then remove the file and make the URL no
        // longer cached.
        driver.menuItem(screen, R.id.stop);
        assertTrue(driver.contextItem(screen, 1, PlaylistAdapter.GROUP_DELETE_DOWNLOAD));
        assertTrue(driver.until(() -> !file.exists() && !cache.isCached(REMOTE)));
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsNoLongerCachedWhenTheScreenComesBack() throws Exception {
        AudioCacheService cache = driver.service(AudioCacheService.class);
        try (TestServer content = ScreenDriver.content()) {
            assertTrue(driver.contextItem(screen, 1, PlaylistAdapter.GROUP_DOWNLOAD));
            assertTrue(driver.until(() -> cache.isCached(REMOTE)));
        }
        // Removes the file behind the cache's back. After a restart the screen must find it gone
        // and drop the entry.
        assertTrue(new File(cache.getFilePath(REMOTE)).delete());

        driver.restart();
        assertTrue(driver.until(() -> !cache.isCached(REMOTE)));
    }

    @Test
    public void cancelFromTheRowMenuStopsARunningDownload() throws Exception {
        // the content server's port, answering only once the test lets it
        try (ServerSocket socket = ScreenDriver.onContentPort(() -> new ServerSocket(TestServer.CONTENT_PORT))) {
            CountDownLatch release = new CountDownLatch(1);
            Thread slowServer = new Thread(() -> {
                try (Socket s = socket.accept()) {
                    release.await();
                    // A complete HTTP/1.0 answer with a 4-byte body, sent only after release.
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 4\r\n\r\nabcd".getBytes("US-ASCII"));
                } catch (Exception e) {
                    // the test fails on its own
                }
            });
            slowServer.start();
            AudioCacheService cache = driver.service(AudioCacheService.class);
            assertTrue(driver.contextItem(screen, 1, PlaylistAdapter.GROUP_DOWNLOAD));
            // DOWNLOADING means the request reached the held socket and is waiting.
            assertTrue(driver.until(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADING));

            assertTrue(driver.contextItem(screen, 1, PlaylistAdapter.GROUP_CANCEL_DOWNLOAD));
            // Once the state is CANCELLED, the held answer is released so the server thread can
            // end. The join is bounded by ten seconds, and settle lets any late work run before
            // the final check.
            assertTrue(driver.until(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.CANCELLED));
            release.countDown();
            slowServer.join(10000);
            driver.settle();
            assertFalse(cache.isCached(REMOTE));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItsFileIsThere() throws Exception {
        AudioCacheService cache = driver.service(AudioCacheService.class);
        try (TestServer content = ScreenDriver.content()) {
            // Download-and-play starts the player only after the file is there, so the wait ends
            // in Playing.
            assertTrue(driver.contextItem(screen, 1, PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY));
            assertTrue(driver.until(() -> player.getState() == AudioService.PlayerState.Playing));
        }
        // The track must play from the downloaded file, with the strip and the current row
        // following it.
        assertTrue(cache.isDownloaded(REMOTE));
        assertFalse(player.isStreaming());
        assertEquals("Remote Tone Two", text(R.id.track_title));
        assertTrue(currentRow(1));
    }

    @Test
    public void shareFromTheRowMenuSendsTheTrackTitle() {
        // Group 4 is the share item. It starts an ACTION_SEND activity whose text is "Listening to
        // " plus the row's title.
        assertTrue(driver.contextItem(screen, 0, 4));
        Intent sent = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to E5 Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theRowMenuSetsTheBundledToneAsEachDefaultSoundButRefusesTheLiveStream() {
        // a phone (GSM, settings writable) with storage granted, and its MediaStore as at target 28
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The media authority is served by SetRingtoneServiceTest's MediaStoreProvider, so the
        // default-sound writes have somewhere to go.
        ShadowContentResolver.registerProviderInternal("media", new SetRingtoneServiceTest.MediaStoreProvider());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Groups 1, 2 and 3 map in that order to the ringtone, notification and alarm types. Each
        // pass waits until that type's default URI is set.
        for (int group = 1; group <= 3; group++) {
            // A fresh local for each pass so the wait's lambda can capture it.
            int type = types[group - 1];
            assertTrue(driver.contextItem(screen, 0, group));
            assertTrue(driver.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null));
        }

        // The live row refuses group 3, the alarm item, with a toast instead of setting anything.
        assertTrue(driver.contextItem(screen, 2, 3));
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
