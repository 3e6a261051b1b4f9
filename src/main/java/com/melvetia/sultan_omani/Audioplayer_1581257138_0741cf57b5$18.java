package com.melvetia.sultan_omani;

/**
 * Fallback that shows the item's title and path with every other field empty, ending in the
 * same dialog as a successful lookup.
 */
final class Audioplayer_1581257138_0741cf57b5$18  implements Runnable {
	final Audioplayer_1581257138_0741cf57b5 outer;
	final AudioItem item;

	Audioplayer_1581257138_0741cf57b5$18(Audioplayer_1581257138_0741cf57b5 this$0, AudioItem item) {
		outer = this$0;
		this.item = item;
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1581257138_0741cf57b5.access$5300(outer);
		Audioplayer_1581257138_0741cf57b5.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audioplayer_1581257138_0741cf57b5.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
