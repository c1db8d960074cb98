package com.syvatec.lagusedihbanget;

final class Audio281424_RemoteTrackCallback implements RemoteMetadataTask.TrackCallback {
    final Audio281424 activity;
    final AudioItem item;

    Audio281424_RemoteTrackCallback(Audio281424 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata loadedTrack) {
        // Hands the loaded track back to the activity for this item.
        this.activity.showTrackInfoDialog(this.item, loadedTrack);
    }

    @Override
    public final void onLoadError(String url, int code) {
        // Only a bad HTTP status or a bad page keeps the URL as lastBadHtml. A connection error
        // and any other code are ignored.
        switch (code) {
            case RemoteMetadataTask.ERROR_HTTP_STATUS:
            case RemoteMetadataTask.ERROR_BAD_PAGE:
                this.activity.lastBadHtml = url;
                return;
            case RemoteMetadataTask.ERROR_CONNECTION:
            default:
                return;
        }
    }
}
