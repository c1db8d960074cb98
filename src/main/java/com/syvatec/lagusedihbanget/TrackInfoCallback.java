package com.syvatec.lagusedihbanget;

/** Receives the tags read by AssetMetadataTask or StreamMetadataTask, on the main thread. */
public interface TrackInfoCallback {
    /** info is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
