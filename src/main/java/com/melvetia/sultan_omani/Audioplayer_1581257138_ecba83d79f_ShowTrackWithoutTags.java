/*
 * Handles a track with no tags. After closing dialog 3, hiding the progress bar and ending the
 * fetch, it sets the info fields from the item's title and path alone and opens dialog 2.
 */
package com.melvetia.sultan_omani;

final class Audioplayer_1581257138_ecba83d79f_ShowTrackWithoutTags implements Runnable {
	final Audioplayer_1581257138_ecba83d79f audio_player;
	final AudioItem item;
	
	Audioplayer_1581257138_ecba83d79f_ShowTrackWithoutTags(Audioplayer_1581257138_ecba83d79f player, AudioItem audioitem) {
		audio_player = player;
		item = audioitem;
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
		audio_player.infoTitle = item.title;
		audio_player.infoArtist = "";
		audio_player.infoAlbum = "";
		audio_player.infoYear = "";
		audio_player.infoComment = "";
		audio_player.infoPath = item.path;
		// appendLine skips the blank fields, so the message shows only the path line.
		Audioplayer_1581257138_ecba83d79f.updateTrackInfo(audio_player);
		audio_player.trackInfoReady = true;
		audio_player.showDialog(2);
	}
}
