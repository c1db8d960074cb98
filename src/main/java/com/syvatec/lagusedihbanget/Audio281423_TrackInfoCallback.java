package com.syvatec.lagusedihbanget;

final class Audio281423_TrackInfoCallback implements TrackInfoCallback {
    final Audio281423 activity;
    final AudioItem item;
    
    Audio281423_TrackInfoCallback(final Audio281423 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Dialog 3 is closed before dialog 2 opens. A null trackInfo blanks artist, album and year, so
     * values from an earlier track never carry over. The Shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.showTrackTitle();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.refreshAdapter();
        this.activity.showDialog(2);
    }
}
