package com.syvatec.lagusedihbanget;

/**
 * Callback for a remote metadata lookup of one item. Only ERROR_HTTP_STATUS and ERROR_BAD_PAGE keep
 * the stream's url in the activity's lastBadHtml; other codes are ignored.
 */
final class Audio281423_RemoteTrackCallback implements RemoteMetadataTask.TrackCallback {
    final Audio281423 activity;
    final AudioItem item;
    
    Audio281423_RemoteTrackCallback(final Audio281423 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoadError(final String url, final int code) {
        if (code != RemoteMetadataTask.ERROR_HTTP_STATUS && code != RemoteMetadataTask.ERROR_BAD_PAGE) {
            return;
        }
        this.activity.lastBadHtml = url;
    }
    
    @Override
    public final void onTrackLoaded(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }
}
