/*
 * Turns fetched tags for one item into dialog 2. It closes dialog 3 and the progress bar, then
 * copies artist, album and year into the player's info fields beside the item's title and path.
 * Finally it rebuilds the text, marks it ready, ends the fetch and shows the dialog.
 */
package com.melvetia.sultan_omani;

final class Audioplayer_1581257138_ecba83d79f_ShowTrackInfo implements TrackInfoCallback {
	final Audioplayer_1581257138_ecba83d79f audio_player;
	final AudioItem item;
	
	Audioplayer_1581257138_ecba83d79f_ShowTrackInfo(Audioplayer_1581257138_ecba83d79f player, AudioItem audioitem) {
		audio_player = player;
		item = audioitem;
	}
	
	/**
	 * Dialog 3 is removed first. Title and path always come from the queried item, and the
	 * comment is always empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio_player.removeDialog(3);
		Audioplayer_1581257138_ecba83d79f.dismissProgress(audio_player);
		
		audio_player.infoTitle = item.title;
		// With no track info, artist, album and year become empty strings instead of keeping
		// earlier values.
		if(trackInfo!= null) {
			// Single tags may be null; appendLine leaves those lines out.
			audio_player.infoArtist = trackInfo.artist;
			audio_player.infoAlbum = trackInfo.album;
			audio_player.infoYear = trackInfo.year;
		} else {
			audio_player.infoArtist = "";
			audio_player.infoAlbum = "";
			audio_player.infoYear = "";
		}
		audio_player.infoComment = "";
		audio_player.infoPath = item.path;
		// This must come after the assignments, since updateTrackInfo builds the text from these
		// fields and refreshes dialog 2 if it already exists.
		Audioplayer_1581257138_ecba83d79f.updateTrackInfo(audio_player);
		audio_player.trackInfoReady = true;
		Audioplayer_1581257138_ecba83d79f.cancelFetch(audio_player);
		
		audio_player.showDialog(2);
	}
}
