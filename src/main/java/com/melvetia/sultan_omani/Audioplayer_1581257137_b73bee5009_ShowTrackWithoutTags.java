package com.melvetia.sultan_omani;

final class Audioplayer_1581257137_b73bee5009_ShowTrackWithoutTags implements Runnable {

    final Audioplayer_1581257137_b73bee5009 this$0;
    final AudioItem item;

    @Override
    public final void run() {
		// Fills the info fields from the item alone, leaving artist, album, year and comment
		// empty, and marks the info ready.
		this$0.removeDialog(3);
		Audioplayer_1581257137_c9c60cee27.dismissProgress(this$0);
		Audioplayer_1581257137_c9c60cee27.cancelFetch(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoPath = item.path;
		Audioplayer_1581257137_c9c60cee27.updateTrackInfo(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}

    Audioplayer_1581257137_b73bee5009_ShowTrackWithoutTags(Audioplayer_1581257137_b73bee5009 Audioplayer_1581257137_b73bee5009, AudioItem audioitem) {
        this$0 = Audioplayer_1581257137_b73bee5009;
        item = audioitem;
    }
}
