package com.syvatec.lagusedihbanget;

/**
 * A live stream's status as its server's Shoutcast-style status page (7.html) reports it.
 * empty() is one shared instance, which the screens compare with != to mean "no status".
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 0 = the stream is offline. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, as the server names it; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
