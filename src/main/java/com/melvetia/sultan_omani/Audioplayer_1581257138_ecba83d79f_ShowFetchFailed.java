/*
 * Failure handler for a track-info fetch that changes only the screen. It closes the fetching
 * dialog and shows a long toast with the unable_to_get_track_info string.
 */
package com.melvetia.sultan_omani;

import android.widget.Toast;

final class Audioplayer_1581257138_ecba83d79f_ShowFetchFailed implements Runnable {
	final Audioplayer_1581257138_ecba83d79f audio_player;
	
	Audioplayer_1581257138_ecba83d79f_ShowFetchFailed(Audioplayer_1581257138_ecba83d79f player) {
		audio_player = player;
	}
	
	/**
	 * Only removes dialog 3 and shows a long toast. No track info fields or trackInfoReady are
	 * changed.
	 */
	@Override
	public final void run() {
		audio_player.removeDialog(3);
		Toast.makeText(audio_player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
