/*
 * Keeps a private copy of a screen's tracks together with a current index and repeat and shuffle
 * modes, and moves that index through either list order or a permutation made by shuffle(). toJson
 * and fromJson turn the playlist into JSON and back; PlaylistLoader stores that JSON, with its
 * save time, in the app's private files and reads it back. PlaylistBuilder assembles a Playlist
 * from resource arrays, and PlaylistExpander first swaps each `playlist` track for the entries of
 * its M3U, fetched on a worker thread that cancel() can end. The shuffled order is used only while
 * shuffleMode is SHUFFLE and the order has one slot per track; otherwise navigation falls back to
 * list order.
 */
package com.syvatec.lagusedihbanget;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A screen's list of tracks, with the current track and the repeat and shuffle modes that decide
 * where previous() and advance() go.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String homepage;
    public String genre;
    public String author;
    public String artwork;
    public String filename;
    /** The asset folder of the local tracks; null or "" = the assets' root. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Shown by PlaylistAdapter on the current row; fromJson never sets it, so a loaded playlist
     * starts at Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * No method adds or removes tracks after construction, so indices and a saved order keep
     * pointing at the same tracks.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex keeps it either in range or -1.
     */
    private int currentIndex = -1;
    /** The play order that shuffle() makes; followed while shuffleMode is SHUFFLE. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        // Copies the list, so later changes to the caller's list do not reach the playlist.
        this.items = new ArrayList<AudioItem>(items);
    }

    /** True when a track type in the arrays is `playlist`, that is, an M3U to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Bounded by the shorter array, so a type with no matching file entry is not looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they compare lists; there is nothing to bring up to date. */
    public static boolean update() {
        return true;
    }

    public int size() {
        return items.size();
    }

    /** The same list: same id and the same tracks in the same places. Null-safe. */
    public boolean isSameAs(Playlist other) {
        // Only id, size and each track's url are compared; titles, descriptions and modes may
        // differ.
        if (other == null || !AudioItem.equal(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Position matters: the same urls in another order are not the same list.
            if (!AudioItem.equal(items.get(i).url, other.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    /** The very same object. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isCurrent(int index) {
        // The explicit -1 test keeps isCurrent(-1) false even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index clears the current track: setCurrentIndex(5) on a three-track
        // list leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the first track that matches the item, -1 if none. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so duplicate tracks always resolve to the lowest index.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, even a track whose url is null.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order; the current track comes first, so every other one follows it. */
    public void shuffle() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        // A fresh Random per call gives a different order each time.
        Collections.shuffle(positions, new Random());
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take out the value, not the element at that position;
            // e.g. four tracks, current 2, shuffled [3,2,0,1] becomes [3,0,1] and then [2,3,0,1].
            positions.remove(Integer.valueOf(currentIndex));
            positions.add(0, currentIndex);
        }
        int[] newOrder = new int[positions.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = positions.get(i);
        }
        // The whole array is replaced at once; it reaches storage only through a later toJson.
        order = newOrder;
    }

    /**
     * One step back in the play order. At the first track ALL_TRACKS wraps to the last; the
     * other modes stay. With no current track it goes to the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // The current track's place in the play order, which in SHUFFLE mode differs from its
        // index.
        int position = positionOf(currentIndex);
        if (position < 0) {
            // Also taken when the current index is missing from the order; the first track in play
            // order becomes current.
            currentIndex = trackAt(0);
        } else if (position > 0) {
            currentIndex = trackAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps to the last slot of the play order, not necessarily the last track in the
            // list; with OFF or ONE_TRACK the index is left unchanged.
            currentIndex = trackAt(items.size() - 1);
        }
    }

    /**
     * One step forward in the play order. At the last track ALL_TRACKS wraps to the first; OFF
     * and ONE_TRACK (which repeats the track itself, not the list) stop there and return false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With three tracks in list order and current 2: OFF returns false and keeps 2, ALL_TRACKS
        // moves to 0 and returns true.
        int position = positionOf(currentIndex);
        if (position < 0) {
            currentIndex = trackAt(0);
        } else if (position + 1 < items.size()) {
            currentIndex = trackAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
        } else {
            return false;
        }
        return true;
    }

    private boolean followsOrder() {
        // An order of another length, such as one read back by fromJson, is ignored and list order
        // is used.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (followsOrder()) {
            // Linear search; a track not in the order gives -1, which previous() and advance()
            // treat as no current track.
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return index;
    }

    private int trackAt(int position) {
        // Callers pass positions from 0 to size()-1, which are also valid slots of an order that
        // passes followsOrder.
        return followsOrder() ? order[position] : position;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // put with a null value stores no key, and text() reads a missing key back as null, so
        // null fields survive a round trip.
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("subtitle", subtitle);
        json.put("description", description);
        json.put("homepage", homepage);
        json.put("genre", genre);
        json.put("author", author);
        json.put("artwork", artwork);
        json.put("filename", filename);
        json.put("folder", folder);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        // playerState is the live player's, so it is not saved.
        json.put("currentIndex", currentIndex);
        // The order is written even in SEQUENTIAL mode, so it comes back once the mode is SHUFFLE
        // again.
        if (order != null) {
            JSONArray orderJson = new JSONArray();
            for (int position : order) {
                orderJson.put(position);
            }
            json.put("order", orderJson);
        }
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("title", item.title);
            itemJson.put("artist", item.artist);
            itemJson.put("album", item.album);
            itemJson.put("year", item.year);
            itemJson.put("url", item.url);
            itemJson.put("description", item.description);
            // Stored by enum name; fromJson maps it back with valueOf, which throws
            // IllegalArgumentException, not JSONException, on an unknown name.
            itemJson.put("type", item.type.name());
            itemsJson.put(itemJson);
        }
        json.put("items", itemsJson);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // A missing items array, repeatMode or shuffleMode throws JSONException; the other keys
        // are optional.
        JSONArray itemsJson = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < itemsJson.length(); i++) {
            JSONObject itemJson = itemsJson.getJSONObject(i);
            AudioItem item = new AudioItem(text(itemJson, "title"), text(itemJson, "url"),
                    text(itemJson, "description"), AudioItem.TrackType.valueOf(itemJson.getString("type")));
            item.artist = text(itemJson, "artist");
            item.album = text(itemJson, "album");
            item.year = text(itemJson, "year");
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = text(json, "id");
        playlist.name = text(json, "name");
        playlist.title = text(json, "title");
        playlist.subtitle = text(json, "subtitle");
        playlist.description = text(json, "description");
        playlist.homepage = text(json, "homepage");
        playlist.genre = text(json, "genre");
        playlist.author = text(json, "author");
        playlist.artwork = text(json, "artwork");
        playlist.filename = text(json, "filename");
        playlist.folder = text(json, "folder");
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        // Goes through setCurrentIndex, so a saved index outside the restored list becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        JSONArray orderJson = json.optJSONArray("order");
        if (orderJson != null) {
            // Restored as saved; followsOrder decides later whether its length lets it be used.
            playlist.order = new int[orderJson.length()];
            for (int i = 0; i < playlist.order.length; i++) {
                playlist.order[i] = orderJson.getInt(i);
            }
        }
        return playlist;
    }

    private static String text(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null; any other value comes back as
        // its string form, e.g. 5 as "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Makes a playlist from the four resource arrays (files, titles, descriptions, types), or from
     * the tracks an expander hands it.
     */
    public static class PlaylistBuilder {
        /** The asset folder of the local tracks: becomes Playlist.folder. */
        public String path;
        public String id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        String name, title, subtitle, description, homepage, genre, author, artwork, filename;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /** Set when an expansion failed or was cancelled: build() then gives null. */
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        PlaylistBuilder() {
        }

        /**
         * The files array sets the count; shorter title, description or type arrays give ""
         * through entry(). Each call appends, so two calls concatenate the lists.
         */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileArray = resources.getStringArray(files);
            String[] titleArray = resources.getStringArray(titles);
            String[] descriptionArray = resources.getStringArray(descriptions);
            String[] typeArray = resources.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(entry(titleArray, i), fileArray[i], entry(descriptionArray, i),
                        AudioItem.TrackType.fromString(entry(typeArray, i))));
            }
            return this;
        }

        public Playlist build() {
            if (failed) {
                return null;
            }
            // Each build gives a new Playlist with its own copy of the items.
            Playlist playlist = new Playlist(items);
            playlist.folder = path;
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.homepage = homepage;
            playlist.genre = genre;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.filename = filename;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The new playlist has no current track yet, so shuffle() pins none to the front and
            // the whole order is random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    static String entry(String[] array, int index) {
        // e.g. a two-entry array and index 3 give "".
        return index < array.length ? array[index] : "";
    }

    /**
     * Saves a playlist as JSON in the app's files together with the time of the save, and loads
     * it back. The manager may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that CANCELLED, set from another thread, is seen between reads.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.READING;
            FileInputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked between buffer reads; returning leaves saved unset and the state at
                    // CANCELLED, while finally still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The whole file is buffered and then parsed as UTF-8 text.
                saved = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails like bad JSON: FAILED, and the JSONException
                // comes out wrapped in an IOException.
                timestamp = saved.getLong("timestamp");
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.WRITING;
            // MODE_PRIVATE replaces any earlier file of that name.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                JSONObject json = new JSONObject();
                // Stamped at the moment of saving, so timestamp records the last save made by this
                // loader.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // Needs the playlist given to the constructor; the no-argument loader has none to
                // save.
                json.put("playlist", playlist.toJson());
                out.write(json.toString().getBytes("UTF-8"));
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } finally {
                out.close();
            }
        }

        /** The playlist that load() read (or the one this loader saves). */
        public Playlist getPlaylist(Context context) throws IOException {
            // Parsed once on first request and cached, so later calls return the same object;
            // before a load this gives the constructor's playlist or null.
            if (playlist == null && saved != null) {
                try {
                    playlist = fromJson(saved.getJSONObject("playlist"));
                } catch (JSONException e) {
                    finish(LoadState.FAILED);
                    throw new IOException(e);
                }
            }
            return playlist;
        }

        private void finish(LoadState end) {
            // CANCELLED is final: no later DONE or FAILED overwrites it.
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }

    /**
     * Builds the expanded playlist from the four arrays: a `playlist` track is fetched over HTTP
     * and replaced by its M3U entries (the #EXTINF title where given, else the track's own; an
     * entry of length -1 is a live stream). cancel() may be called from any thread.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String title, subtitle, description, homepage, genre, author, artwork, filename;
        /** The asset folder of the local tracks, kept by the expanded playlist. */
        public String folder;
        private final String id;
        private final String name;
        /**
         * These three are shared between the caller's thread, the fetch thread and whoever calls
         * cancel(), hence volatile.
         */
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;
        private volatile FutureTask<List<AudioItem>> download;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The builder of the result; its build() gives null if the expansion failed or was cancelled. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            PlaylistBuilder builder = new PlaylistBuilder();
            builder.id = id;
            builder.name = name;
            builder.title = title;
            builder.subtitle = subtitle;
            builder.description = description;
            builder.homepage = homepage;
            builder.genre = genre;
            builder.author = author;
            builder.artwork = artwork;
            builder.filename = filename;
            builder.path = folder;
            // Only PENDING moves to RUNNING; an expander cancelled earlier stays CANCELLED and the
            // loop below does not run.
            synchronized (this) {
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
            }
            // Cancellation is checked before each track, so tracks after a cancel are not added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String trackTitle = entry(titles, i);
                String trackDescription = entry(descriptions, i);
                AudioItem.TrackType type = AudioItem.TrackType.fromString(entry(types, i));
                if (type != AudioItem.TrackType.PLAYLIST) {
                    builder.items.add(new AudioItem(trackTitle, files[i], trackDescription, type));
                    continue;
                }
                try {
                    // Blocks until the M3U has been fetched and parsed, or the fetch fails or is
                    // cancelled.
                    builder.items.addAll(download(files[i], trackTitle, trackDescription));
                } catch (IOException e) {
                    if (!isCancelled()) {
                        e.printStackTrace();
                    }
                    // The first failure ends the expansion; later tracks are not added, and
                    // build() gives null.
                    builder.failed = true;
                    break;
                }
            }
            synchronized (this) {
                // A cancel that arrived meanwhile is kept instead of being overwritten by DONE.
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            }
            // Catches a cancel that came after the last fetch had finished or when the loop did
            // not run at all.
            if (isCancelled()) {
                builder.failed = true;
            }
            return builder;
        }

        /** Fetches on a thread of its own, so that cancel() ends the wait at once. */
        private List<AudioItem> download(final String m3u, final String trackTitle, final String trackDescription) throws IOException {
            FutureTask<List<AudioItem>> task = new FutureTask<List<AudioItem>>(new Callable<List<AudioItem>>() {
                @Override
                public List<AudioItem> call() throws IOException {
                    return fetch(m3u, trackTitle, trackDescription);
                }
            });
            // Published before the cancel check: a cancel() that runs after this line finds the
            // task to cancel, and one that ran before it is caught by the check.
            download = task;
            if (isCancelled()) {
                throw new IOException("cancelled");
            }
            new Thread(task, "PlaylistExpander").start();
            try {
                // cancel(false) makes get throw CancellationException at once, although the fetch
                // thread runs on until its connection is disconnected.
                return task.get();
            } catch (ExecutionException e) {
                // An IOException from fetch is rethrown as is; any other cause is wrapped, so
                // callers see only IOException.
                throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
            } catch (CancellationException | InterruptedException e) {
                throw new IOException("cancelled");
            } finally {
                // Cleared so that a later cancel() does not reach a finished task.
                download = null;
            }
        }

        private List<AudioItem> fetch(String m3u, String trackTitle, String trackDescription) throws IOException {
            URL base = new URL(m3u);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            // Published so that cancel() can disconnect it, which makes a blocking read here fail.
            connection = http;
            try {
                // Same ordering as in download(): a cancel before the connection was published is
                // caught here.
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                // 15 s each for connecting and for every read, so a stalled server ends the fetch
                // with an IOException.
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                // Any status but 200 fails the whole expansion, not just this track.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + m3u);
                }
                List<AudioItem> entries = new ArrayList<AudioItem>();
                InputStream in = http.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String entryTitle = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        // "#EXTINF:215,Song" gives length "215" (not live) and title "Song";
                        // "#EXTINF:-1 tvg-id=x,Radio" gives "-1" (live) and "Radio".
                        String length = (comma >= 0 ? info.substring(0, comma) : info).trim().split("\\s")[0];
                        live = length.startsWith("-");
                        entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line such as song.mp3 resolves against the M3U's own
                        // location; a line that is no URL throws MalformedURLException, an
                        // IOException.
                        String entryUrl = new URL(base, line).toString();
                        String shownTitle = entryTitle != null && entryTitle.length() > 0 ? entryTitle : trackTitle;
                        entries.add(new AudioItem(shownTitle, entryUrl, trackDescription,
                                live ? AudioItem.TrackType.LIVE : AudioItem.TrackType.REMOTE));
                        // Reset so an #EXTINF applies only to the entry right after it.
                        entryTitle = null;
                        live = false;
                    }
                }
                reader.close();
                // A cancel during reading ends in an exception instead of a partial list.
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                return entries;
            } finally {
                // Cleared before disconnecting, so cancel() does not disconnect a connection that
                // is already finished.
                connection = null;
                http.disconnect();
            }
        }

        public void cancel() {
            synchronized (this) {
                // Set under the lock, so it cannot interleave with the PENDING and RUNNING
                // transitions in addTracks.
                state = State.CANCELLED;
            }
            FutureTask<List<AudioItem>> task = download;
            if (task != null) {
                // false: the fetch thread is not interrupted; the disconnect below ends its
                // blocking read instead.
                task.cancel(false);
            }
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }
}
