/*
 * Fills the player's info fields for one item from fetched tags, taking title and path from the
 * item and always leaving the comment empty. It first closes dialog 3 and the progress bar, then
 * rebuilds the text, ends the fetch and opens dialog 2.
 */
package com.melvetia.sultan_omani;

final class Audioplayer_1581257138_0741cf57b5_ShowTrackInfo  implements TrackInfoCallback {
	final Audioplayer_1581257138_0741cf57b5 outer;
	final AudioItem item;

	Audioplayer_1581257138_0741cf57b5_ShowTrackInfo(Audioplayer_1581257138_0741cf57b5 player, AudioItem item) {
		outer = player;
		this.item = item;
	}

	/** {@inheritDoc} */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1581257138_0741cf57b5.dismissProgress(outer);
		outer.infoTitle = item.title;

		// A null result still leads to dialog 2. Artist, album and year are blanked so nothing
		// from a previous track remains.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;

		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}

		outer.infoComment = "";
		outer.infoPath = item.path;
		// This comes after the assignments because updateTrackInfo reads them to compose the
		// message and refresh an existing dialog 2.
		Audioplayer_1581257138_0741cf57b5.updateTrackInfo(outer);
		// Set only after every field above is assigned.
		outer.trackInfoReady = true;
		Audioplayer_1581257138_0741cf57b5.cancelFetch(outer);
		outer.showDialog(2);
	}
}
