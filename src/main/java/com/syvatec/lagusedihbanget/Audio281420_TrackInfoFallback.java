/*
 * Shows track-info dialog 2 with only the item's own title and description, blanking artist,
 * album, year and Shoutcast fields.
 */
package com.syvatec.lagusedihbanget;

final class Audio281420_TrackInfoFallback implements Runnable {
    final Audio281420 activity;
    final AudioItem item;

    Audio281420_TrackInfoFallback(Audio281420 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlinking();
		// The list is refreshed here before showingTrackInfo is set true.
		activity.refreshPlaylistView();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields must be filled before updateTrackInfo and showDialog(2) read them.
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
