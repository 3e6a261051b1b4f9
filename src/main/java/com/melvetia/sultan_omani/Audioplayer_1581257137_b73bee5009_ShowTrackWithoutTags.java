/*
 * Handles a track without tags. It closes the fetching dialog, hides the progress bar and ends the
 * fetch before filling any info field, then opens dialog 2 with only the item's title and path.
 */
package com.melvetia.sultan_omani;

final class Audioplayer_1581257137_b73bee5009_ShowTrackWithoutTags implements Runnable {

    final Audioplayer_1581257137_b73bee5009 player;
    final AudioItem item;

    @Override
    public final void run() {
		// Fills the info fields from the item alone, leaving artist, album, year and comment
		// empty, and marks the info ready.
		player.removeDialog(3);
		Audioplayer_1581257137_c9c60cee27.dismissProgress(player);
		Audioplayer_1581257137_c9c60cee27.cancelFetch(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoPath = item.path;
		// updateTrackInfo leaves out the empty fields, so dialog 2's message holds just the path
		// line.
		Audioplayer_1581257137_c9c60cee27.updateTrackInfo(player);
		player.trackInfoReady = true;
		player.showDialog(2);
	}

    Audioplayer_1581257137_b73bee5009_ShowTrackWithoutTags(Audioplayer_1581257137_b73bee5009 player, AudioItem audioitem) {
        this.player = player;
        item = audioitem;
    }
}
