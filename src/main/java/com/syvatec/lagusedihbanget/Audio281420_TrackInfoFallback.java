package com.syvatec.lagusedihbanget;

final class Audio281420_TrackInfoFallback implements Runnable {
    final Audio281420 outer;
    final AudioItem item;

    Audio281420_TrackInfoFallback(Audio281420 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void run() {
		// Same result as the callback path, but without track info. Every field except title and
		// description is blanked.
		outer.removeDialog(3);
		outer.stopTitleBlink();
		outer.refreshPlaylistView();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields must be filled before updateTrackInfo and showDialog(2) read them.
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
