package com.syvatec.lagusedihbanget;

final class Audio281424$16 implements RemoteMetadataTask.TrackCallback {
    final Audio281424 activity;
    final AudioItem item;

    Audio281424$16(Audio281424 audio281424, AudioItem audioItem) {
        this.activity = audio281424;
        this.item = audioItem;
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
