package com.melvetia.sultan_omani;

final class Audioplayer_1581257137_b73bee5009_ShowTrackInfo implements TrackInfoCallback {

    final Audioplayer_1581257137_b73bee5009 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
		// The progress is dismissed before the info fields change and the fetch cancelled after them,
		// with the info marked ready.
		this$0.removeDialog(3);
		Audioplayer_1581257137_c9c60cee27.dismissProgress(this$0);
		this$0.infoTitle = item.title;
        if(trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
    		this$0.infoAlbum = trackinfo.album;
    		this$0.infoYear = trackinfo.year;
        }
		else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = item.path;
		Audioplayer_1581257137_c9c60cee27.updateTrackInfo(this$0);
		this$0.trackInfoReady = true;
		Audioplayer_1581257137_c9c60cee27.cancelFetch(this$0);
		this$0.showDialog(2);
    }

    Audioplayer_1581257137_b73bee5009_ShowTrackInfo(Audioplayer_1581257137_b73bee5009 Audioplayer_1581257137_b73bee5009, AudioItem audioitem) {
        this$0 = Audioplayer_1581257137_b73bee5009;
        item = audioitem;
    }
}
