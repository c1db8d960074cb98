/*
 * Tests three background tasks under Robolectric. RemoteMetadataTask reads a status page from the
 * stream's server and parses its comma list. AssetMetadataTask and StreamMetadataTask read tags
 * through MediaMetadataRetriever, which here is the Robolectric shadow fed by each test. Each test
 * starts a task, waits for it with finish, and then checks what the callbacks appended to
 * delivered, in order. A fresh TestServer on a free port serves the bodies that each test puts,
 * and it is closed after each test.
 */
package com.syvatec.lagusedihbanget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private TestServer server;
    /**
     * Both callbacks append here: TrackMetadata or "url code" strings from the status task, and
     * TrackInfo or null from the tag tasks, so the assertions check both order and kind.
     */
    private final List<Object> delivered = new ArrayList<>();

    private final RemoteMetadataTask.TrackCallback statusCallback = new RemoteMetadataTask.TrackCallback() {
        @Override
        public void onTrackLoaded(TrackMetadata metadata) {
            // Fails the test if the result reaches the callback off the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            delivered.add(metadata);
        }

        @Override
        public void onLoadError(String url, int code) {
            delivered.add(url + " " + code);
        }
    };

    private final TrackInfoCallback tagCallback = info -> delivered.add(info);

    @Before
    public void setUp() throws Exception {
        server = new TestServer(0, null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Waits for the worker thread, then lets the main looper deliver the result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        // Without this, the paused main looper would leave the posted result unrun and delivered
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStatusIsReadFromTheStatusPageBesideTheStream() throws Exception {
        // The list 12,1,40,500,31,128,... maps to current listeners 12, online flag 1, peak 40,
        // max 500, unique 31 and bitrate 128; the rest, commas included, becomes the title "Artist
        // - Song, live".
        server.bodies.put("/7.html", ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,31,128,Artist - Song, live</body></html>").getBytes());
        server.bodies.put("/off/7.html", "<html><body>0,0,3,100,0,64,</body></html>".getBytes());

        RemoteMetadataTask task = new RemoteMetadataTask(statusCallback);
        // The status page is looked up beside the stream: "/;stream.mp3" leads to "/7.html" and
        // "/off/stream" to "/off/7.html", the only bodies put.
        task.execute(server.url("/;stream.mp3"));
        finish(task);
        assertEquals(1, delivered.size());
        TrackMetadata online = (TrackMetadata) delivered.get(0);
        assertEquals(1, online.online);
        assertEquals(12, online.currentListeners);
        assertEquals(31, online.uniqueListeners);
        assertEquals(40, online.peakListeners);
        assertEquals(500, online.maxListeners);
        assertEquals(128, online.bitrate);
        assertEquals("Artist - Song, live", online.getSongTitle());

        task = new RemoteMetadataTask(statusCallback);
        task.execute(server.url("/off/stream"));
        finish(task);
        TrackMetadata offline = (TrackMetadata) delivered.get(1);
        assertEquals(0, offline.online);
        assertEquals(3, offline.peakListeners);
        assertEquals(64, offline.bitrate);
        // A trailing comma with nothing after it gives an empty title, not null.
        assertEquals("", offline.getSongTitle());
    }

    @Test
    public void aFailedStatusReadGivesItsCodeThenEmptyMetadata() throws Exception {
        server.bodies.put("/bad/7.html", "<html><body>Stream not found</body></html>".getBytes());
        // No body is put for this path, so the server answers 500 with no content.
        server.codes.put("/down/7.html", 500);
        String bad = server.url("/bad/stream");
        String down = server.url("/down/stream");
        // Closing this server before its URL is used leaves a port with nothing listening, so that
        // connection is refused.
        TestServer stopped = new TestServer(0, null);
        String refused = stopped.url("/stream");
        stopped.close();
        for (String url : new String[] {bad, down, refused}) {
            RemoteMetadataTask task = new RemoteMetadataTask(statusCallback);
            task.execute(url);
            finish(task);
        }
        // -1 and -3: the server has no status page; -2: no connection, worth asking again
        assertEquals(bad + " -1", delivered.get(0));
        // Each failure delivers its error first and then the single shared empty instance, which
        // is checked by identity.
        assertSame(TrackMetadata.empty(), delivered.get(1));
        assertEquals(down + " -3", delivered.get(2));
        assertSame(TrackMetadata.empty(), delivered.get(3));
        assertEquals(refused + " -2", delivered.get(4));
        assertSame(TrackMetadata.empty(), delivered.get(5));
    }
    @Test
    public void tagsOfALocalAssetAndOfARemoteUrl() throws Exception {
        File track = File.createTempFile("track", ".mp3");
        // The content is never parsed; the tags come only from the metadata registered below for a
        // data source built from the same descriptor, offset 0 and length 64 that the asset
        // descriptor carries.
        Files.write(track.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String url = server.url("/remote.mp3");
        DataSource remoteSource = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(remoteSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(remoteSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Registering an exception for this URL makes the retriever throw, and the stream task
        // then delivers null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/broken.mp3")),
                new IllegalArgumentException());

        AssetMetadataTask assetTask = new AssetMetadataTask(tagCallback);
        assetTask.execute(asset);
        finish(assetTask);
        StreamMetadataTask streamTask = new StreamMetadataTask(tagCallback);
        streamTask.execute(url);
        finish(streamTask);
        streamTask = new StreamMetadataTask(tagCallback);
        streamTask.execute(server.url("/broken.mp3"));
        finish(streamTask);

        TrackInfo local = (TrackInfo) delivered.get(0);
        assertEquals("Tone", local.title);
        assertEquals("Band", local.artist);
        assertEquals("Record", local.album);
        assertEquals("2001", local.year);
        TrackInfo remote = (TrackInfo) delivered.get(1);
        // Keys never registered for a data source read back as null, so title and album stay unset
        // here.
        assertNull(remote.title);
        assertEquals("Singer", remote.artist);
        assertNull(remote.album);
        assertEquals("1999", remote.year);
        assertNull(delivered.get(2));
        assertEquals(3, delivered.size());
        track.delete();
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws Exception {
        server.bodies.put("/7.html", "<body>1,1,1,1,1,1,x</body>".getBytes());
        RemoteMetadataTask task = new RemoteMetadataTask(statusCallback);
        task.execute(server.url("/stream"));
        // This waits only for the background work; the result is then queued on the main looper
        // but not yet handled.
        task.get(10, TimeUnit.SECONDS);
        // the result is waiting for the main thread, as when a screen is closed during a lookup
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling before the queued result runs makes AsyncTask call onCancelled instead of
        // onPostExecute, so neither callback fires.
        assertTrue(delivered.isEmpty());
    }
}
