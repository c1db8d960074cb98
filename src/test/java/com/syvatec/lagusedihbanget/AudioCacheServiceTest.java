/*
 * Tests AudioCacheService together with its helper services, driven the two ways screens use it:
 * bound through its ServiceBinder, or started with its action intents. A recorder keeps every
 * local broadcast from the cache and the downloader in order, and tests assert on status
 * sequences, save and delete events, and cancel and error reports. Each test gets a TestServer
 * that serves a fixed 3000-byte body at /song.mp3; the cancel tests use a raw socket whose answer
 * they hold back instead. tearDown closes the driver and the server, unregisters the recorder and
 * clears both named cache maps.
 */
package com.syvatec.lagusedihbanget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** AudioCacheService driven as the screens drive it: bound through ServiceBinder, or by its intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra name the cache and the downloader put on their intents.
     */
    private static final String EXTRA = "com.syvatec.lagusedihbanget.extra.";
    /**
     * setUp fills the bytes with 7. It is the served body, and downloaded files are compared
     * against it byte for byte.
     */
    private static final byte[] AUDIO = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Collects local broadcasts in arrival order. statuses and received scan this list.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Not final: one test closes the driver and builds a new one so the next service must load its
     * state from the saved file.
     */
    private ServiceDriver driver = newDriver();
    private TestServer server;

    private static ServiceDriver newDriver() {
        // Builds a driver over the cache service and its helper services. A test that rebuilds the
        // driver uses the same list.
        return new ServiceDriver(AudioCacheService.class, FileDownloader.class, AudioCacheSaver.class,
                AudioCacheLoader.class, AudioCacheUpdater.class);
    }

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "SAVED", "DELETED"}) {
            filter.addAction("com.syvatec.lagusedihbanget.AudioCache.broadcast." + action);
        }
        filter.addAction("com.syvatec.lagusedihbanget.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.syvatec.lagusedihbanget.FileDownloader.broadcast.ERROR");
        // An intent filter rejects an intent carrying a category it does not list. With the
        // default category added, broadcasts carrying it still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // A fresh server for each test, closed in tearDown.
        server = new TestServer(0, null);
        server.bodies.put("/song.mp3", AUDIO);
    }

    @After
    public void tearDown() {
        // The driver is closed before the server and the caches are cleared after, so no service
        // is still running when its files and maps go away.
        driver.close();
        server.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio281421_cache.dat", null);
    }

    /** The service as a screen's cacheConnection gets it. */
    private AudioCacheService bind() {
        // onBind returns the ServiceBinder a screen's connection receives. Its reference holds the
        // service itself.
        ServiceBinder<?> binder = (ServiceBinder<?>) driver.service(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.reference.get();
    }

    private List<String> statuses(String key) {
        List<String> list = new ArrayList<>();
        for (Intent i : broadcasts) {
            // Keeps STATUS_CHANGE broadcasts whose FILE extra is the key and returns their STATUS
            // values in order, e.g. QUEUED, DOWNLOADING, DOWNLOADED.
            if (i.getAction().endsWith("STATUS_CHANGE") && key.equals(i.getStringExtra(EXTRA + "FILE"))) {
                list.add(i.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return list;
    }

    private boolean received(String action, String extra, String value) {
        for (Intent i : broadcasts) {
            // True if any recorded broadcast has this action and this value in the named extra.
            if (i.getAction().equals(action) && value.equals(i.getStringExtra(extra))) {
                return true;
            }
        }
        return false;
    }

    private Intent command(String action, String url) {
        // An explicit intent to the cache service, named by the action suffix, with the URL in the
        // FROM_URI extra.
        Intent intent = new Intent("com.syvatec.lagusedihbanget.AudioCache.action." + action, null, app, AudioCacheService.class);
        return intent.putExtra(EXTRA + "FROM_URI", url);
    }

    @Test
    public void selectFileThenMergeAndDeleteFoldsTheScreensFileIn() throws Exception {
        // A screen's own cache file, written in the app's private files in the format
        // AudioCacheMap.write produces.
        AudioCacheMap screenCache = new AudioCacheMap(null);
        screenCache.setFileName("http://host/old.mp3", "old.mp3");
        screenCache.setDownloaded("http://host/old.mp3", true);
        try (OutputStream out = app.openFileOutput("Audio281421_cache.dat", Context.MODE_PRIVATE)) {
            screenCache.write(new DataOutputStream(out));
        }
        AudioCacheService service = bind();
        // The shared file is selected first. Merging then folds the screen's entries into it and
        // deletes the screen's file.
        service.selectFile("audio_cache.dat");
        service.mergeAndDelete("Audio281421_cache.dat");

        File screenFile = app.getFileStreamPath("Audio281421_cache.dat");
        driver.await("the merge", () -> service.isCached("http://host/old.mp3") && !screenFile.exists());
        assertEquals("old.mp3", service.getItem("http://host/old.mp3").fileName);
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached("http://host/old.mp3"));
        // After the merge the screen's file name no longer has a registered map.
        assertNull(AudioCacheService.getCache("Audio281421_cache.dat"));
    }

    @Test
    public void queuedDownloadIsStoredSavedAndLoadedBack() throws Exception {
        String url = server.url("/song.mp3");
        AudioCacheService service = bind();
        service.selectFile("audio_cache.dat");
        // queueDownload returns true when it accepts the URL.
        assertTrue(service.queueDownload(url));

        // The SAVED broadcast for audio_cache.dat comes after the download finishes. By then the
        // full status sequence has been broadcast.
        driver.await("the save", () -> received("com.syvatec.lagusedihbanget.AudioCache.broadcast.SAVED", EXTRA + "FILENAME", "audio_cache.dat"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        File file = new File(service.getFilePath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        // Closing the driver, clearing the registered map and building a new driver leaves no
        // state in memory. The second service can only know the download from the saved file.
        driver.close();
        AudioCacheService.registerCache("audio_cache.dat", null);
        driver = newDriver();
        AudioCacheService again = bind();
        again.selectFile("audio_cache.dat");
        driver.await("the load", () -> again.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getItem(url).state);
        // Looking the path up by the stored file name gives the same file as before.
        assertEquals(file.getPath(), again.getFilePath(again.getItem(url).fileName));

        // A file that is there already is not fetched again, and no download notification goes up.
        assertTrue(again.queueDownload(url));
        assertNull(shadowOf(again).getLastForegroundNotification());
    }

    @Test
    public void htmlAnswerEndsInErrorAndNoFile() throws Exception {
        // An HTML page with an HTML content type answers the request instead of audio.
        server.bodies.put("/song.mp3", "<html><body>Not found</body></html>".getBytes("UTF-8"));
        server.types.put("/song.mp3", "text/html; charset=utf-8");
        String url = server.url("/song.mp3");
        AudioCacheService service = bind();
        service.queueDownload(url);

        driver.await("the error", () -> service.getItem(url).state == CacheItem.CacheState.ERROR);
        // The entry still has a file path assigned, but no file is left at it and the URL is not
        // cached.
        String path = service.getFilePath(url);
        assertNotEquals("", path);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort reads back.
        try (ServerSocket socket = new ServerSocket(0)) {
            CountDownLatch release = new CountDownLatch(1);
            Thread slowServer = new Thread(() -> {
                try (Socket s = socket.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
                    // Reads the request headers up to the blank line, so the whole request has
                    // arrived before the answer is held back.
                    while (!request.readLine().isEmpty()) {
                        // the request headers
                    }
                    // The download stays in DOWNLOADING until the latch is released.
                    release.await();
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 4\r\n\r\nabcd".getBytes("US-ASCII"));
                } catch (Exception e) {
                    // the test fails on its own
                }
            });
            slowServer.start();
            String url = "http://localhost:" + socket.getLocalPort() + "/slow.mp3";
            AudioCacheService service = bind();
            service.queueDownload(url);
            driver.await("the download to run", () -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);

            // pump runs the cancel before the latch lets the server answer, so the cancel reaches
            // a download that is still running.
            service.cancelDownload(url);
            driver.pump();
            release.countDown();
            // The running download's own CANCELLED carries the download request's extras.
            driver.await("the download to stop", () -> {
                for (Intent i : broadcasts) {
                    // The ACCEPT_HEADER extra marks the CANCELLED broadcast sent by the running
                    // download, not one sent for the cancel request itself.
                    if (i.getAction().endsWith("FileDownloader.broadcast.CANCELLED") && i.hasExtra(EXTRA + "ACCEPT_HEADER")) {
                        return true;
                    }
                }
                return false;
            });
            // The cancelled download leaves no partial file.
            assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
            assertFalse(new File(service.getFilePath(url)).exists());
            // Bounded, so a server thread that never got its connection cannot hang the test.
            slowServer.join(10000);
        }
    }

    @Test
    public void cancelsWithNoDownloadOfTheirsRunningReportNoError() throws Exception {
        String cancel = "com.syvatec.lagusedihbanget.FileDownloader.action.CANCEL";
        // Without extras a cancel stops whatever runs.
        app.startService(new Intent(cancel, null, app, FileDownloader.class));
        // pump lets the cancel run. At least one CANCELLED broadcast must come from it.
        driver.pump();
        assertTrue(broadcasts.stream().anyMatch(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")));

        // A cancel for a download that is not running only passes through the queue.
        FileDownloader downloader = driver.service(FileDownloader.class);
        // A cancel naming a URL with no running download. The downloader stops itself once the
        // cancel is handled.
        app.startService(new Intent(cancel, null, app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", server.url("/song.mp3")));
        driver.await("the queued cancel", () -> shadowOf(downloader).isStoppedBySelf());
        driver.pump();
        // Neither cancel may produce an ERROR broadcast.
        assertFalse(broadcasts.stream().anyMatch(i -> i.getAction().endsWith("FileDownloader.broadcast.ERROR")));
    }

    @Test
    public void deleteIntentRemovesTheDownloadedFile() throws Exception {
        String url = server.url("/song.mp3");
        // The service is started by intent with no binding, as a notification or another component
        // would start it.
        app.startService(command("DOWNLOAD", url));
        AudioCacheService service = driver.service(AudioCacheService.class);
        driver.await("the download", () -> service.isCached(url));
        // A screen binds now and names the cache file: the download made before is kept.
        service.selectFile("audio_cache.dat");
        // The download made before the screen bound is still cached after the file is selected.
        assertTrue(service.isCached(url));
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        app.startService(command("DELETE", url));
        // The wait is for DELETED carrying the URL. After it, the file is gone and the entry is
        // back to READY, not removed.
        driver.await("the delete", () -> received("com.syvatec.lagusedihbanget.AudioCache.broadcast.DELETED", EXTRA + "FROM_URI", url));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void downloadAndPlayFiresTheAutoplayIntentOnceTheFileIsThere() throws Exception {
        String url = server.url("/song.mp3");
        // The play intent is wrapped in a PendingIntent. The cache service gets it in the
        // AUTOPLAY_INTENT extra, together with AUTOPLAY set to true.
        Intent play = new Intent("com.syvatec.lagusedihbanget.audio.action.PLAY").setClassName(app, "com.syvatec.lagusedihbanget.AudioService");
        PendingIntent pi = PendingIntent.getService(app, 1, play, 0);
        app.startService(command("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", pi));
        AudioCacheService service = driver.service(AudioCacheService.class);

        // The wait ends when driver.others holds an intent. Its first one must carry the play
        // action, and the file must already hold the full body.
        driver.await("the autoplay intent", () -> !driver.others.isEmpty());
        assertEquals("com.syvatec.lagusedihbanget.audio.action.PLAY", driver.others.get(0).getAction());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
    }
}
