package com.syvatec.lagusedihbanget;

/** The tags of a track file; any of them may be null or empty. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
