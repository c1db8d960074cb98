package com.syvatec.lagusedihbanget;

/**
 * Callback for a remote metadata lookup of one item. Only error codes -3 and -1 keep the returned
 * HTML on the activity; other codes are ignored.
 */
final class Audio281423$16 implements RemoteMetadataTask.TrackCallback {
    final Audio281423 this$0;
    final AudioItem val$item;
    
    Audio281423$16(final Audio281423 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoadError(final String lastBadHtml, final int n) {
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.lastBadHtml = lastBadHtml;
    }
    
    @Override
    public final void onTrackLoaded(final TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }
}
