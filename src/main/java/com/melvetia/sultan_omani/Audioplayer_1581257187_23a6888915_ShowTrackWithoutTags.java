/*
 * A Runnable that shows dialog 2 for a track with no tags: it closes dialog 3 and the progress,
 * cancels the fetch, fills the owner's info fields from the item alone, refreshes them and marks
 * them ready.
 */
package com.melvetia.sultan_omani;

final class Audioplayer_1581257187_23a6888915_ShowTrackWithoutTags
implements Runnable {
    final Audioplayer_1581257187_23a6888915 owner;
    final AudioItem item;

    Audioplayer_1581257187_23a6888915_ShowTrackWithoutTags(Audioplayer_1581257187_23a6888915 player, AudioItem audioItem) {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Used when no track info is available: only the title and path are filled, and every other
        // info field is blanked.
        this.owner.removeDialog(3);

        Audioplayer_1581257187_23a6888915.dismissProgress(this.owner);

        // The fetch is cancelled here before the fields are filled, whereas the track-info
        // callback cancels it after refreshing them.
        Audioplayer_1581257187_23a6888915.cancelFetch(this.owner);

        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";

        this.owner.infoPath = this.item.path;
        Audioplayer_1581257187_23a6888915.updateTrackInfo(this.owner);
        // Set before showDialog(2), as in the track-info callback.
        this.owner.trackInfoReady = true;

        this.owner.showDialog(2);
    }
}
