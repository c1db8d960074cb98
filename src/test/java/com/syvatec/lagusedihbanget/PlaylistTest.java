/*
 * Checks Playlist stepping under each repeat mode and through a shuffled order, a JSON save and
 * load through PlaylistLoader, and an AudioItem parcel round trip, all under Robolectric. The
 * playlist(size) helper builds the lists for the stepping and parcel tests. The JSON test builds
 * its own list so it can set every field. assertItemsEqual holds the per-track fields that both
 * round trips must keep.
 */
package com.syvatec.lagusedihbanget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds tracks on the local test port with titles "Track i"; types run local, live, then
     * remote, so playlist(3) gives local, live, remote.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost:8765/" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = i == 0 ? "local" : i == 1 ? "live" : "remote";
        }
        // The descriptions array is empty while files has size entries, so the expander must
        // accept fewer descriptions than tracks.
        return new Playlist.PlaylistExpander("id", "name").addTracks(files, titles, new String[0], types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        // A fresh list sits before its first track: one manual advance succeeds and lands on index
        // 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last index, both OFF and ONE_TRACK refuse a manual advance and leave the index at
        // 2.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            playlist.repeatMode = mode;
            assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(2, playlist.getCurrentIndex());
        }
        // repeatMode is still ONE_TRACK from the loop, so the three calls step 2 to 1 to 0 and the
        // third stays at 0.
        playlist.previous();
        playlist.previous();
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and advance from 2 goes back to
        // 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffledOrderUntilSequentialAgain() {
        Playlist playlist = playlist(6);
        // The index is set before shuffle(), and visited[0] is 3, so the shuffled order starts
        // from the current track.
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        int[] visited = new int[6];
        visited[0] = 3;
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(3);
        for (int i = 1; i < 6; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            visited[i] = playlist.getCurrentIndex();
            seen.add(visited[i]);
        }
        // Five advances plus the start must cover all six indices once each, and a sixth advance
        // then reports the end of the order.
        assertEquals(6, seen.size());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        // previous retraces the shuffled path exactly, from visited[4] back to visited[0], which
        // is 3.
        for (int i = 4; i >= 0; i--) {
            playlist.previous();
            assertEquals(visited[i], playlist.getCurrentIndex());
        }

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // Back at index 3 after the retrace, one sequential advance gives 4, so order resumes from
        // the current track.
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("the.Id", "Name");
        expander.title = "Title";
        expander.subtitle = "Subtitle";
        expander.description = "Description";
        expander.homepage = "http://localhost:8765/";
        expander.genre = "Genre";
        expander.author = "Author";
        expander.artwork = "http://localhost:8765/art.png";
        expander.filename = "file.json";
        Playlist.PlaylistBuilder builder = expander.addTracks(new String[] {"a.mp3", "http://localhost:8765/b.mp3", "http://localhost:8765/live"},
                new String[] {"A", "B", "C"}, new String[] {"About A", "About B", "About C"}, new String[] {"local", "remote", "live"});
        builder.path = "Audio281420/folder";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.build();
        // These item fields are set after build(), so the save has to write per-item values that
        // the builder never saw.
        saved.getItem(1).artist = "Artist";
        saved.getItem(1).album = "Album";
        saved.getItem(1).year = "2001";
        // A non-zero current index lets the comparison below show that the position survives the
        // reload.
        saved.setCurrentIndex(1);

        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        writer.save(context, "round_trip.json");
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(context, "round_trip.json");
        Playlist loaded = reader.getPlaylist(context);

        // The timestamp recorded by save comes back unchanged from load.
        assertEquals(writer.timestamp, reader.timestamp);
        String[] fields = {"id", "name", "title", "subtitle", "description", "homepage", "genre", "author", "artwork", "filename", "folder", "repeatMode", "shuffleMode"};
        for (String field : fields) {
            // getField requires each name to be a public field of Playlist; otherwise
            // NoSuchFieldException fails the test, and the field name is the assertion message.
            assertEquals(field, Playlist.class.getField(field).get(saved), Playlist.class.getField(field).get(loaded));
        }
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertItemsEqual(saved.getItem(i), loaded.getItem(i));
        }
        assertTrue(loaded.isSameAs(saved));
        // The shuffled order and the current track survive: both lists step the same way.
        for (int i = 0; i < 3; i++) {
            assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
            saved.advance(Playlist.AdvanceReason.MANUAL);
            loaded.advance(Playlist.AdvanceReason.MANUAL);
        }
    }

    @Test
    public void audioItemParcelRoundTrip() {
        // Index 1 of playlist(2) is the "live" track, which the isLive check below relies on.
        AudioItem item = playlist(2).getItem(1);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first written value rather than
        // from the end.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertItemsEqual(item, copy);
        assertTrue(copy.type.isLive());
        assertTrue(AudioItem.isSameTrack(item, copy));
        // A null second argument gives false rather than an exception.
        assertFalse(AudioItem.isSameTrack(item, null));
    }

    /**
     * assertEquals compares with equals and accepts two nulls, so fields left unset on both sides
     * still pass.
     */
    static void assertItemsEqual(AudioItem expected, AudioItem actual) {
        assertEquals(expected.title, actual.title);
        assertEquals(expected.artist, actual.artist);
        assertEquals(expected.album, actual.album);
        assertEquals(expected.year, actual.year);
        assertEquals(expected.url, actual.url);
        assertEquals(expected.description, actual.description);
        assertEquals(expected.type, actual.type);
    }
}
