package com.syvatec.lagusedihbanget;

final class Audio281420_TrackInfoCallback
    implements TrackInfoCallback {
    final Audio281420 activity;
    final AudioItem item;

    Audio281420_TrackInfoCallback(Audio281420 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is closed and the paused-time blink stopped before the fields are refilled.
		activity.removeDialog(3);
		activity.stopBlinking();

		activity.trackInfoTitle = item.title;

		// A null result blanks artist, album and year, so values from an earlier track never show.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Fields are set and updateTrackInfo runs before dialog 2 is shown.
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.refreshPlaylistView();
		activity.showDialog(2);
	}
}
