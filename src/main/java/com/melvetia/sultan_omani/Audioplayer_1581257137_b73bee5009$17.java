package com.melvetia.sultan_omani;

final class Audioplayer_1581257137_b73bee5009$17 implements TrackInfoCallback {

    final Audioplayer_1581257137_b73bee5009 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
		// Seek updates stop before the track fields change and restart after them, with playback
		// left paused.
		this$0.removeDialog(3);
		this$0.stopUpdatingSeek();
		this$0.trackTitle = item.title;
        if(trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
    		this$0.trackAlbum = trackinfo.album;
    		this$0.trackGenre = trackinfo.genre;
        }
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = item.path;
		this$0.setSeek();
		this$0.paused = true;
		this$0.startUpdatingSeek();
		this$0.showDialog(2);
    }

    Audioplayer_1581257137_b73bee5009$17(Audioplayer_1581257137_b73bee5009 Audioplayer_1581257137_b73bee5009, AudioItem audioitem) {
        this$0 = Audioplayer_1581257137_b73bee5009;
        item = audioitem;
    }
}
