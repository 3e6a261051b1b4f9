package com.melvetia.sultan_omani;

final class Audioplayer_1581257137_b73bee5009$18 implements Runnable {

    final Audioplayer_1581257137_b73bee5009 this$0;
    final AudioItem item;

    @Override
    public final void run() {
		// Fills the track fields from the item alone, leaving artist, album, genre and comment
		// empty, and leaves playback paused.
		this$0.removeDialog(3);
		this$0.stopUpdatingSeek();
		this$0.startUpdatingSeek();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackPath = item.path;
		this$0.setSeek();
		this$0.paused = true;
		this$0.showDialog(2);
	}

    Audioplayer_1581257137_b73bee5009$18(Audioplayer_1581257137_b73bee5009 Audioplayer_1581257137_b73bee5009, AudioItem audioitem) {
        this$0 = Audioplayer_1581257137_b73bee5009;
        item = audioitem;
    }
}
