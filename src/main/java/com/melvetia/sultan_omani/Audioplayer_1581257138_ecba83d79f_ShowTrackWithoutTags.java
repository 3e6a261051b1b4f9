package com.melvetia.sultan_omani;

final class Audioplayer_1581257138_ecba83d79f_ShowTrackWithoutTags implements Runnable {
	final Audioplayer_1581257138_ecba83d79f audio_player;
	final AudioItem val$querying_item;
	
	Audioplayer_1581257138_ecba83d79f_ShowTrackWithoutTags(Audioplayer_1581257138_ecba83d79f audioplayer_1581257138_ecba83d79f, AudioItem audioitem) {
		audio_player = audioplayer_1581257138_ecba83d79f;
		val$querying_item = audioitem;
	}
	
	/**
	 * Same fields as the callback without any track info. Here cancelFetch runs before the fields
	 * are filled, not after trackInfoReady is set.
	 */
	@Override
	public final void run() {
		audio_player.removeDialog(3);
		Audioplayer_1581257138_ecba83d79f.dismissProgress(audio_player);
		Audioplayer_1581257138_ecba83d79f.cancelFetch(audio_player);
		audio_player.infoTitle = val$querying_item.title;
		audio_player.infoArtist = "";
		audio_player.infoAlbum = "";
		audio_player.infoYear = "";
		audio_player.infoComment = "";
		audio_player.infoPath = val$querying_item.path;
		Audioplayer_1581257138_ecba83d79f.updateTrackInfo(audio_player);
		audio_player.trackInfoReady = true;
		audio_player.showDialog(2);
	}
}
