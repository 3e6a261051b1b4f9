/*
 * Handles a track with no readable tags. It first closes dialog 3 and the progress bar and ends
 * the fetch, then sets title and path from the item and blanks artist, album, year and comment.
 */
package com.melvetia.sultan_omani;

/**
 * Fallback that shows the item's title and path with every other field empty, ending in the
 * same dialog as a successful lookup.
 */
final class Audioplayer_1581257138_0741cf57b5_ShowTrackWithoutTags  implements Runnable {
	final Audioplayer_1581257138_0741cf57b5 outer;
	final AudioItem item;

	Audioplayer_1581257138_0741cf57b5_ShowTrackWithoutTags(Audioplayer_1581257138_0741cf57b5 player, AudioItem item) {
		outer = player;
		this.item = item;
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1581257138_0741cf57b5.dismissProgress(outer);
		Audioplayer_1581257138_0741cf57b5.cancelFetch(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		// appendLine skips the blank fields, so dialog 2 lists only the path.
		Audioplayer_1581257138_0741cf57b5.updateTrackInfo(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
