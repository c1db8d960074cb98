/*
 * Shows DIALOG_TRACK_INFO for an item when no track details arrived. Only title and description
 * come from the item, and every other field is blanked.
 */
package com.syvatec.lagusedihbanget;

final class Audio281423_TrackInfoFallback implements Runnable {
    final Audio281423 activity;
    final AudioItem item;
    
    Audio281423_TrackInfoFallback(final Audio281423 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio281423.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopBlinking();
        this.activity.refreshAdapter();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // updateTrackInfo runs after every field is set and before DIALOG_TRACK_INFO opens, so the
        // dialog reads only this item's values.
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio281423.DIALOG_TRACK_INFO);
    }
}
