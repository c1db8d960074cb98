package com.syvatec.lagusedihbanget;

final class Audio281423_TrackInfoCallback implements TrackInfoCallback {
    final Audio281423 activity;
    final AudioItem item;
    
    Audio281423_TrackInfoCallback(final Audio281423 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * DIALOG_GETTING_TRACK_INFO is closed before DIALOG_TRACK_INFO opens. A null trackInfo blanks
     * artist, album and year, so values from an earlier track never carry over. The Shoutcast field
     * is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(Audio281423.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopBlinking();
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
        this.activity.showDialog(Audio281423.DIALOG_TRACK_INFO);
    }
}
