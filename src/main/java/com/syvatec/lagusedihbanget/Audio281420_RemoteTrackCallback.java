package com.syvatec.lagusedihbanget;

/**
 * Passes a loaded track for item back to the activity. On failure the only effect is storing the
 * URL in lastBadHtml.
 */
final class Audio281420_RemoteTrackCallback implements RemoteMetadataTask.TrackCallback {
    final Audio281420 activity;
    final AudioItem item;

    Audio281420_RemoteTrackCallback(Audio281420 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata track) {
        this.activity.showTrackInfo(this.item, track);
    }

    @Override
    public final void onLoadError(String url, int code) {
        // only a bad HTTP status or a bad status page is remembered
        if (code != RemoteMetadataTask.ERROR_HTTP_STATUS && code != RemoteMetadataTask.ERROR_BAD_PAGE) {
            return;
        }
        this.activity.lastBadHtml = url;
    }
}
