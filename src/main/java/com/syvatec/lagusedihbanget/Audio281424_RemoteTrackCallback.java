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
    public final void onLoadError(String str, int i) {
        // Only codes -3 and -1 keep the text as lastBadHtml. -2 and any other code are ignored.
        switch (i) {
            case -3:
            case -1:
                this.activity.lastBadHtml = str;
                return;
            case -2:
            default:
                return;
        }
    }
}
