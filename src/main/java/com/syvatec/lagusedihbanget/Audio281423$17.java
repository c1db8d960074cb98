package com.syvatec.lagusedihbanget;

final class Audio281423$17 implements TrackInfoCallback {
    final Audio281423 this$0;
    final AudioItem val$item;
    
    Audio281423$17(final Audio281423 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Dialog 3 is closed before dialog 2 opens. A null trackInfo blanks artist, album and year, so
     * values from an earlier track never carry over. The Shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.showTrackTitle();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshAdapter();
        this.this$0.showDialog(2);
    }
}
