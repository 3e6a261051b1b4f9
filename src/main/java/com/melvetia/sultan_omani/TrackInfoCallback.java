/*
 * ShowTrackInfo implements it and accepts a null TrackInfo as no tags.
 */
package com.melvetia.sultan_omani;

/**
 * Receives the tags read from a track, on the UI thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
