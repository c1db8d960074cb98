/*
 * Runs each of the four screens' playlist manager services through SAVE, LOAD, EXPAND and CANCEL.
 * It checks the replies they broadcast and the current playlist they leave behind. Each service is
 * created by Robolectric, and its onHandleIntent is called directly by reflection, on the test
 * thread or, for cancellation, on a worker thread. One local receiver, registered before each
 * test, collects the replies, and they are read after the main looper is idled. The Manager table
 * lets one loop run the same scenario against each service's own prefix and static playlist
 * accessors.
 */
package com.syvatec.lagusedihbanget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The four playlist managers, started with the intents their screens send; results are read from
 * their local broadcasts. The EXPAND tests hand the manager four array ids whose contents the test
 * supplies, so that the M3U can name the test server's free port and hold every kind of entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.ShadowTrackArrays.class)
public class PlaylistManagerTest {
    /**
     * Extra keys carry no screen name, so the same keys serve all four managers.
     */
    private static final String EXTRA = "com.syvatec.lagusedihbanget.PlaylistManager.extra.";
    /**
     * ShadowTrackArrays answers these ids from ARRAYS, so they need no entry in the real
     * resources.
     */
    private static final int FILES = 0x7f7f0001, TITLES = 0x7f7f0002, DESCRIPTIONS = 0x7f7f0003, TYPES = 0x7f7f0004;

    /**
     * Ties a manager service class to its screen's action/broadcast prefix and to its static
     * getter and setter for the current playlist.
     */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(Class<? extends IntentService> type, String screen, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.type = type;
            // For example, screen Audio281420 gives the prefix
            // com.syvatec.lagusedihbanget.Audio281420.PlaylistManager., to which action.SAVE or
            // broadcast.PLAYLIST_SAVED is appended.
            this.prefix = "com.syvatec.lagusedihbanget." + screen + ".PlaylistManager.";
            this.current = current;
            this.setCurrent = setCurrent;
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(Audio281420_PlaylistManager.class, "Audio281420", Audio281420_PlaylistManager::getCurrentPlaylist, Audio281420_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio281421_PlaylistManager.class, "Audio281421", Audio281421_PlaylistManager::getCurrentPlaylist, Audio281421_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio281423_PlaylistManager.class, "Audio281423", Audio281423_PlaylistManager::getCurrentPlaylist, Audio281423_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio281424_PlaylistManager.class, "Audio281424", Audio281424_PlaylistManager::getCurrentPlaylist, Audio281424_PlaylistManager::setCurrentPlaylist),
    };

    /** The screens' resource arrays as the test gives them; other ids read the real resources. */
    @Implements(Resources.class)
    public static class ShadowTrackArrays extends ShadowResources {
        /**
         * The map is static so that every shadow instance sees what a test put in, and a later put
         * for the same id replaces the earlier array.
         */
        static final Map<Integer, String[]> ARRAYS = new HashMap<Integer, String[]>();
        @RealObject Resources resources;

        @Implementation
        protected String[] getStringArray(int id) {
            String[] array = ARRAYS.get(id);
            // Ids with no test array go to the real Resources method through the @Direct
            // reflector, which bypasses this shadow and so does not call back into it.
            return array != null ? array : reflector(ResourcesReflector.class, resources).getStringArray(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            String[] getStringArray(int id);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds every reply received since the last lastBroadcast call, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (Manager manager : MANAGERS) {
            // Covers all five reply kinds for all four prefixes, so one receiver captures any
            // manager's answer.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(manager.prefix + "broadcast." + name);
            }
        }
        // An intent's categories must all be present in the filter, so this lets replies that
        // carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(Manager manager, String action, String filename) {
        // Builds an explicit intent aimed at the manager class, with an action such as prefix +
        // action.LOAD. FILENAME is set even when it is null, as it is for CANCEL.
        Intent intent = new Intent(manager.prefix + "action." + action, null, context, manager.type);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private IntentService create(Manager manager, Intent intent) {
        // create runs onCreate but not onStartCommand, so nothing is queued on the service's
        // worker and the test decides when the intent is handled.
        return Robolectric.buildService(manager.type, intent).create().get();
    }

    /** What the IntentService's worker does with a queued intent. */
    private static void handle(IntentService service, Intent intent) throws Exception {
        // getDeclaredMethod looks only at the manager class itself, so onHandleIntent must be
        // declared there. setAccessible is needed because IntentService declares the method
        // protected.
        java.lang.reflect.Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
    }

    /** Runs one intent and returns the single broadcast it sent back. */
    private Intent run(Manager manager, Intent intent) throws Exception {
        // LocalBroadcastManager delivers replies through the main looper, which lastBroadcast
        // idles before reading.
        handle(create(manager, intent), intent);
        return lastBroadcast(manager);
    }

    private Intent lastBroadcast(Manager manager) {
        ShadowLooper.idleMainLooper();
        assertTrue(broadcasts.size() > 0);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // Clearing means the next call sees only replies to its own intent. If several replies
        // arrived, all but the last are dropped.
        broadcasts.clear();
        // The action doubles as the failure message, and the prefix check catches a reply sent
        // under another screen's prefix.
        assertTrue(last.getAction(), last.getAction().startsWith(manager.prefix));
        return last;
    }

    /**
     * Holds only an id and the folder path Audio/folder. It serves as the current playlist an
     * EXPAND starts from, and the expanded result must keep that folder.
     */
    private Playlist expandable(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio/folder";
        builder.id = id;
        return builder.build();
    }

    /**
     * Two tracks, one local and one remote, under the given id: the playlist that SAVE writes.
     */
    private static Playlist tracks(String id) {
        return new Playlist.PlaylistExpander(id, "Name").addTracks(new String[] {"a.mp3", "http://localhost:8765/b.mp3"},
                new String[] {"A", "B"}, new String[] {"About A", "About B"}, new String[] {"local", "remote"}).build();
    }

    @Test
    public void saveThenLoadFreshStaleAndMissing() throws Exception {
        for (Manager manager : MANAGERS) {
            String file = manager.type.getSimpleName() + ".json";
            Playlist saved = tracks(manager.type.getName());
            manager.setCurrent.accept(saved);
            assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", run(manager, intent(manager, "SAVE", file)).getAction());

            // Clearing the current playlist first means a passing isSameAs check can only come
            // from what LOAD read back.
            manager.setCurrent.accept(null);
            Intent loaded = run(manager, intent(manager, "LOAD", file));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(saved.isSameAs(manager.current.get()));

            // Saved two days ago: older than the one-day default.
            File json = new File(context.getFilesDir(), file);
            // Only the timestamp is changed, so the next LOAD fails on age alone.
            JSONObject content = new JSONObject(new String(Files.readAllBytes(json.toPath()), "UTF-8"));
            content.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
            try (FileOutputStream out = new FileOutputStream(json)) {
                out.write(content.toString().getBytes("UTF-8"));
            }
            Intent stale = run(manager, intent(manager, "LOAD", file));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

            // With the file deleted, the same LOAD reports NOT_FOUND instead of STALE.
            assertTrue(json.delete());
            Intent none = run(manager, intent(manager, "LOAD", file));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", none.getAction());
            assertEquals("NOT_FOUND", none.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandReplacesTheM3uByItsEntriesAndSavesTheResult() throws Exception {
        try (TestServer server = new TestServer(0, null)) {
            // The M3U holds a relative entry with an EXTINF title, a -1 entry titled Radio, a
            // blank line and an untitled absolute URL. The expectations below show one.mp3
            // resolved against the list's URL, Radio typed LIVE, the blank line skipped, and the
            // untitled entry named after the list item, "From the list".
            server.bodies.put("/list.m3u", ("#EXTM3U\n#EXTINF:123,First Song\none.mp3\n"
                    + "#EXTINF:-1,Radio\n" + server.url("/live") + "\n\n" + server.url("/plain.mp3") + "\n").getBytes("UTF-8"));
            ShadowTrackArrays.ARRAYS.put(FILES, new String[] {"a.mp3", server.url("/list.m3u")});
            ShadowTrackArrays.ARRAYS.put(TITLES, new String[] {"Local", "From the list"});
            ShadowTrackArrays.ARRAYS.put(DESCRIPTIONS, new String[] {"About local", "About the list"});
            // The type playlist marks the second entry for expansion, while the local entry is
            // kept and stays first.
            ShadowTrackArrays.ARRAYS.put(TYPES, new String[] {"local", "playlist"});
            // The player holds the last expansion of the same list, as after a refresh.
            AudioService player = Robolectric.buildService(AudioService.class).create().get();
            // The player already holds these same four URLs under the same id. The test then
            // expects the expanded object itself to be handed to the player.
            String[] urls = {"a.mp3", server.url("/one.mp3"), server.url("/live"), server.url("/plain.mp3")};
            for (Manager manager : MANAGERS) {
                player.setPlaylist(new Playlist.PlaylistExpander(manager.type.getName(), "Name")
                        .addTracks(urls, urls, urls, new String[] {"local", "remote", "live", "remote"}).build());
                String file = manager.type.getSimpleName() + "_expanded.json";
                manager.setCurrent.accept(expandable(manager.type.getName()));
                Intent intent = intent(manager, "EXPAND", file);
                intent.putExtra(EXTRA + "FILES_RES_ID", FILES);
                intent.putExtra(EXTRA + "TITLES_RES_ID", TITLES);
                intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS);
                intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES);
                // With saving requested, one intent yields two replies, EXPANDED then SAVED, which
                // is why run and lastBroadcast are not used here.
                intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
                handle(create(manager, intent), intent);
                ShadowLooper.idleMainLooper();
                assertEquals(2, broadcasts.size());
                assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
                assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
                broadcasts.clear();

                Playlist expanded = manager.current.get();
                // The player must get the very same instance, not merely an equal playlist.
                assertSame(expanded, player.getPlaylist());
                assertEquals(manager.type.getName(), expanded.id);
                assertEquals(4, expanded.size());
                assertEquals("Audio/folder", expanded.folder);
                String[][] expected = {{"Local", "a.mp3", "LOCAL"}, {"First Song", server.url("/one.mp3"), "REMOTE"},
                        {"Radio", server.url("/live"), "LIVE"}, {"From the list", server.url("/plain.mp3"), "REMOTE"}};
                for (int i = 0; i < 4; i++) {
                    AudioItem item = expanded.getItem(i);
                    assertEquals(expected[i][0], item.title);
                    assertEquals(expected[i][1], item.url);
                    assertEquals(expected[i][2], item.type.name());
                }
                // Reading the file back on its own confirms that the saved copy matches what was
                // expanded.
                Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
                loader.load(context, file);
                assertTrue(expanded.isSameAs(loader.getPlaylist(context)));
            }
        }
    }

    @Test
    public void cancelDuringAnExpandStopsIt() throws Exception {
        for (Manager manager : MANAGERS) {
            // A bare ServerSocket accepts the connection but never answers, so the expander stays
            // blocked reading the M3U.
            try (ServerSocket server = new ServerSocket(0)) {
                ShadowTrackArrays.ARRAYS.put(FILES, new String[] {"http://localhost:" + server.getLocalPort() + "/list.m3u"});
                ShadowTrackArrays.ARRAYS.put(TITLES, new String[] {"List"});
                ShadowTrackArrays.ARRAYS.put(DESCRIPTIONS, new String[] {""});
                ShadowTrackArrays.ARRAYS.put(TYPES, new String[] {"playlist"});
                Playlist before = expandable(manager.type.getName());
                manager.setCurrent.accept(before);
                final Intent expand = intent(manager, "EXPAND", "");
                expand.putExtra(EXTRA + "FILES_RES_ID", FILES);
                expand.putExtra(EXTRA + "TITLES_RES_ID", TITLES);
                expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS);
                expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES);
                final IntentService service = create(manager, expand);
                final List<Exception> failures = new ArrayList<Exception>();
                // handle blocks, so it runs on a separate thread, and its exceptions are collected
                // for the assert instead of being lost on that thread.
                Thread worker = new Thread(() -> {
                    try {
                        handle(service, expand);
                    } catch (Exception e) {
                        failures.add(e);
                    }
                });
                worker.start();
                // The expander is now waiting for the M3U, which never comes.
                try (Socket request = server.accept()) {
                    // CANCEL goes through onStartCommand with start id 2, and the checks below
                    // expect it to act while the first intent is still being handled.
                    service.onStartCommand(intent(manager, "CANCEL", null), 0, 2);
                    // The join waits at most ten seconds. The socket stays open until after the
                    // join, so the expander can end only through the cancel.
                    worker.join(10000);
                }
                assertTrue(failures.isEmpty());
                Intent error = lastBroadcast(manager);
                assertEquals(manager.prefix + "broadcast.ERROR", error.getAction());
                assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
                // A cancelled expansion must leave the playlist installed before it as the current
                // one.
                assertSame(before, manager.current.get());
            }
        }
    }
}
