package com.melvetia.sultan_omani;

final class Audioplayer_1581257138_ecba83d79f$17 implements TrackInfoCallback {
	final Audioplayer_1581257138_ecba83d79f audio_player;
	final AudioItem val$querying_item;
	
	Audioplayer_1581257138_ecba83d79f$17(Audioplayer_1581257138_ecba83d79f audioplayer_1581257138_ecba83d79f, AudioItem audioitem) {
		audio_player = audioplayer_1581257138_ecba83d79f;
		val$querying_item = audioitem;
	}
	
	/**
	 * Dialog 3 is removed first. Title and description always come from the queried item, and the
	 * comment is always empty.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio_player.removeDialog(3);
		Audioplayer_1581257138_ecba83d79f.access$5300(audio_player);
		
		audio_player.trackInfoTitle = val$querying_item.title;
		// With no track info, artist, album and year become empty strings instead of keeping
		// earlier values.
		if(trackInfo!= null) {
			audio_player.trackInfoArtist = trackInfo.artist;
			audio_player.trackInfoAlbum = trackInfo.album;
			audio_player.trackInfoYear = trackInfo.year;
		} else {
			audio_player.trackInfoArtist = "";
			audio_player.trackInfoAlbum = "";
			audio_player.trackInfoYear = "";
		}
		audio_player.trackInfoComment = "";
		audio_player.trackInfoDescription = val$querying_item.description;
		Audioplayer_1581257138_ecba83d79f.access$5100(audio_player);
		audio_player.trackInfoReady = true;
		Audioplayer_1581257138_ecba83d79f.access$5500(audio_player);
		
		audio_player.showDialog(2);
	}
}
