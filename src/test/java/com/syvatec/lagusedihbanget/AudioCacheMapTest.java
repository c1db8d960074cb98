/*
 * Tests AudioCacheMap on its own, each map built with a null argument. The tests cover resolving a
 * cached file's path from a URL or from its stored file name, merging another map's entries, and
 * writing every field out through a DataOutputStream and reading it back.
 */
package com.syvatec.lagusedihbanget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Both URLs end in track1.wav but lie in different folders, so makeFileName must tell them
     * apart.
     */
    private static final String A = "http://localhost:8765/a/track1.wav";
    private static final String B = "http://localhost:8765/b/track1.wav";

    @Test
    public void getPathResolvesAKeyAndAFileName() {
        AudioCacheMap cache = new AudioCacheMap(null);
        String name = cache.makeFileName(A);
        assertNotEquals(name, cache.makeFileName(B));
        cache.setFileName(A, name);
        // B gets a status but no file name, so it has no path.
        cache.setStatus(B, CacheItem.CacheState.QUEUED);

        String path = new File(cache.getDirectory(), name).getAbsolutePath();
        assertEquals(path, cache.getPath(A));
        // getPath also accepts the stored file name as a key and gives the same absolute path
        // under getDirectory.
        assertEquals(path, cache.getPath(cache.getItem(A).fileName));
        // A key with no file name, an unknown URL and the empty string all give "", not null.
        assertEquals("", cache.getPath(B));
        assertEquals("", cache.getPath("http://localhost:8765/unknown.wav"));
        assertEquals("", cache.getPath(""));
    }

    @Test
    public void mergeAddsTheOtherMapsEntriesAndTheyWin() {
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setStatus(A, CacheItem.CacheState.DOWNLOADED);
        loaded.setStatus(B, CacheItem.CacheState.DOWNLOADED);
        AudioCacheMap inUse = new AudioCacheMap(null);
        inUse.setStatus(B, CacheItem.CacheState.QUEUED);
        inUse.setStatus("c", CacheItem.CacheState.ERROR);

        // The other map's entries are added, and on a shared key (B) they replace this map's
        // entry. A stays as loaded.
        loaded.merge(inUse);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(A));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus(B));
        assertEquals(CacheItem.CacheState.ERROR, loaded.getStatus("c"));
        // Changing the other map afterwards does not reach the merged one, so their entries are
        // not shared.
        inUse.setStatus("c", CacheItem.CacheState.NONE);
        assertEquals(CacheItem.CacheState.ERROR, loaded.getStatus("c"));
    }

    @Test
    public void savedMapReadsBackEveryField() throws Exception {
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setStatus(A, CacheItem.CacheState.PAUSED);
        // The downloaded flag reads back as the item's flagged field.
        cache.setDownloaded(A, true);
        cache.setFileName(A, "a.wav");
        cache.setProgress(A, 1234);
        cache.setStatus(B, CacheItem.CacheState.QUEUED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        cache.write(new DataOutputStream(bytes));

        // read is a static factory that rebuilds a map from the stream write produced.
        AudioCacheMap read = AudioCacheMap.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        CacheItem a = read.getItem(A);
        assertEquals(CacheItem.CacheState.PAUSED, a.state);
        assertTrue(a.flagged);
        assertEquals("a.wav", a.fileName);
        assertEquals(1234, a.progress);
        assertEquals(CacheItem.CacheState.QUEUED, read.getStatus(B));
        // A QUEUED entry does not count as cached.
        assertFalse(read.isCached(B));
    }
}
