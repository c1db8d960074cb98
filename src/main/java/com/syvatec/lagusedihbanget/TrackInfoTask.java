package com.syvatec.lagusedihbanget;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The track-info lookups a screen keeps as its pending task. Results reach the callbacks on the
 * main thread (onPostExecute); a task cancelled before then delivers nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Reads the tags of the retriever's data source; for the tag tasks. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
