package com.syvatec.lagusedihbanget;

/**
 * Passes a loaded track for item back to the outer activity. On failure the only effect is storing
 * the query in lastHtml.
 */
final class Audio281420_RemoteTrackCallback implements RemoteMetadataTask.TrackCallback {
    final Audio281420 outer;
    final AudioItem item;

    Audio281420_RemoteTrackCallback(Audio281420 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata track) {
        this.outer.showTrackInfo(this.item, track);
    }

    @Override
    public final void onLoadError(String query, int error) {
        // only error codes -3 and -1 are remembered
        if (error != -3 && error != -1) {
            return;
        }
        this.outer.lastHtml = query;
    }
}
