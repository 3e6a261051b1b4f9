/*
 * Shows fetched tags for one item in dialog 2. It copies the item's title and path and the tags'
 * artist, album and year into the player's info fields, then blanks the comment and rebuilds the
 * info text.
 */
package com.melvetia.sultan_omani;

final class Audioplayer_1581257137_b73bee5009_ShowTrackInfo implements TrackInfoCallback {

    final Audioplayer_1581257137_b73bee5009 player;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
		// The progress is dismissed before the info fields change and the fetch cancelled after them,
		// with the info marked ready.
		player.removeDialog(3);
		Audioplayer_1581257137_c9c60cee27.dismissProgress(player);
		player.infoTitle = item.title;
        // A null TrackInfo gives empty artist, album and year, and appendLine leaves those out, so
        // no earlier track's tags show.
        if(trackinfo != null) {
			player.infoArtist = trackinfo.artist;
    		player.infoAlbum = trackinfo.album;
    		player.infoYear = trackinfo.year;
        }
		else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		player.infoComment = "";
		player.infoPath = item.path;
		// This runs after every field is set, because updateTrackInfo builds the text from them
		// and pushes it into an existing dialog 2.
		Audioplayer_1581257137_c9c60cee27.updateTrackInfo(player);
		player.trackInfoReady = true;
		Audioplayer_1581257137_c9c60cee27.cancelFetch(player);
		player.showDialog(2);
    }

    Audioplayer_1581257137_b73bee5009_ShowTrackInfo(Audioplayer_1581257137_b73bee5009 player, AudioItem audioitem) {
        this.player = player;
        item = audioitem;
    }
}
