/*
 * Opens the track info dialog with only the item's title and description, clearing artist, album,
 * year and shoutcast. It does the same steps as Audio281424_TrackInfoCallback with a null result,
 * except that the playlist view is refreshed before the fields are set.
 */
package com.syvatec.lagusedihbanget;

final class Audio281424_TrackInfoFallback implements Runnable {
    final Audio281424 activity;
    final AudioItem item;

    Audio281424_TrackInfoFallback(Audio281424 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio281424.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopBlinking();
        this.activity.refreshPlaylistView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio281424.DIALOG_TRACK_INFO);
    }
}
