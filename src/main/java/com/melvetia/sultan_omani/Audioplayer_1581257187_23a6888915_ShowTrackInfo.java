/*
 * Runs once a track's tags have been read: it closes dialog 3 and the progress, copies the title
 * and path from the item and the artist, album and year from the tags into the owner's info
 * fields, refreshes them, marks them ready, cancels the fetch and shows dialog 2.
 */
package com.melvetia.sultan_omani;

final class Audioplayer_1581257187_23a6888915_ShowTrackInfo
implements TrackInfoCallback {
    final Audioplayer_1581257187_23a6888915 owner;
    final AudioItem item;

    Audioplayer_1581257187_23a6888915_ShowTrackInfo(Audioplayer_1581257187_23a6888915 player, AudioItem audioItem) {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.owner.removeDialog(3);

        Audioplayer_1581257187_23a6888915.dismissProgress(this.owner);
        this.owner.infoTitle = this.item.title;

        // A null TrackInfo means no tags were read; the fields are then blanked rather than left
        // holding the previous track's values.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        // The comment is cleared on both paths.
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audioplayer_1581257187_23a6888915.updateTrackInfo(this.owner);
        // Set before showDialog(2), so the dialog sees the fields as ready.
        this.owner.trackInfoReady = true;
        Audioplayer_1581257187_23a6888915.cancelFetch(this.owner);
        this.owner.showDialog(2);
    }
}
