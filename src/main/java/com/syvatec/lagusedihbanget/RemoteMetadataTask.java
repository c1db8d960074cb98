package com.syvatec.lagusedihbanget;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from the Shoutcast-style status page 7.html beside the stream URL.
 * Its body holds one line "current,status,peak,max,unique,bitrate,song".
 * A failure calls onLoadError(url, code) and then onTrackLoaded(TrackMetadata.empty()), so the
 * screen's progress dialog always closes. Codes -1 and -3 mean the server has no usable status
 * page, so the screen does not ask that URL again; -2 is a failed connection, worth another try.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    /** The page holds no status line (or the URL is malformed). */
    static final int ERROR_BAD_PAGE = -1;
    /** No connection, or the page could not be read. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP_STATUS = -3;

    /** A status page is small; a server that sends its stream instead is not read further. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public interface TrackCallback {
        void onTrackLoaded(TrackMetadata metadata);

        default void onLoadError(String url, int code) {
        }
    }

    private final TrackCallback callback;
    private String url;
    private int error;

    public RemoteMetadataTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers answer a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP_STATUS;
                return null;
            }
            TrackMetadata metadata = parse(readPage(connection.getInputStream()));
            if (metadata == null) {
                error = ERROR_BAD_PAGE;
            }
            return metadata;
        } catch (MalformedURLException e) {
            error = ERROR_BAD_PAGE;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onLoadError(url, error);
            metadata = TrackMetadata.empty();
        }
        callback.onTrackLoaded(metadata);
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status in the page's text, or null when it holds none. */
    static TrackMetadata parse(String page) {
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            metadata.songTitle = values[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
