package com.syvatec.lagusedihbanget;

final class Audio281424$18 implements Runnable {
    final Audio281424 activity;
    final AudioItem item;

    Audio281424$18(Audio281424 audio281424, AudioItem audioItem) {
        this.activity = audio281424;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        this.activity.refreshPlaylistView();
        this.activity.trackInfoTitle = this.item.title;
        // Only title and description come from the item; the other fields are cleared so nothing
        // from an earlier item shows.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
