/*
 * Immutable tag values; ShowTrackInfo copies them into the player's fields, and a null TrackInfo
 * stands for no tags.
 */
package com.melvetia.sultan_omani;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
