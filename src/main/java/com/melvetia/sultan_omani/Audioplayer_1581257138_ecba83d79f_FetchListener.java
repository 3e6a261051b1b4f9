/*
 * Ties a fetch to the player and the item it was started for. Results go with that item to the
 * static onFetchResult, and status codes -3 and -1 leave their message in lastErrorMessage on the
 * player.
 */
package com.melvetia.sultan_omani;

final class Audioplayer_1581257138_ecba83d79f_FetchListener implements Callbacks.ProgressListener {
	final Audioplayer_1581257138_ecba83d79f audio_player;
	final AudioItem item;
	
	Audioplayer_1581257138_ecba83d79f_FetchListener(Audioplayer_1581257138_ecba83d79f player, AudioItem audioitem) {
		audio_player = player;
		item = audioitem;
	}
	
	/**
	 * Forwards the queried item together with the result to the player.
	 */
	@Override
	public final void onResult(FetchResult fetchResult) {
		Audioplayer_1581257138_ecba83d79f.onFetchResult(audio_player, item, fetchResult);
	}
	
	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 record the message. All other codes are ignored.
		if(code == -3 || code == -1)
			audio_player.lastErrorMessage = message;
	}
}
