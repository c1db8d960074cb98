/*
 * Fills the activity's track info fields from an AudioItem and a delivered TrackInfo, then shows
 * the track info dialog in place of the waiting dialog, after blinking has stopped and the
 * playlist view has been refreshed.
 */
package com.syvatec.lagusedihbanget;

final class Audio281424_TrackInfoCallback implements TrackInfoCallback {
    final Audio281424 activity;
    final AudioItem item;

    Audio281424_TrackInfoCallback(Audio281424 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Replaces the "getting track info" dialog with the track info dialog, showing the item's
     * title and description plus whatever track info arrived.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio281424.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopBlinking();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty, so the dialog still opens with the
        // item's title and description; the shoutcast field is always cleared.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.refreshPlaylistView();
        this.activity.showDialog(Audio281424.DIALOG_TRACK_INFO);
    }
}
