package com.syvatec.lagusedihbanget;

final class Audio281420_TrackInfoCallback
    implements TrackInfoCallback {
    final Audio281420 outer;
    final AudioItem item;

    Audio281420_TrackInfoCallback(Audio281420 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 and any open track info are cleared before the fields are refilled.
		outer.removeDialog(3);
		outer.stopTitleBlink();

		outer.trackInfoTitle = item.title;

		// A null result blanks artist, album and year, so values from an earlier track never show.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Fields are set and updateTrackInfo runs before dialog 2 is shown.
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.refreshPlaylistView();
		outer.showDialog(2);
	}
}
