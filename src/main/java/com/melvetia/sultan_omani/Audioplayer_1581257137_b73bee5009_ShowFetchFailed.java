/*
 * Handles a failed track-info fetch. The info fields, trackInfoReady and any existing dialog 2 are
 * left exactly as they were.
 */
package com.melvetia.sultan_omani;

import android.widget.Toast;

final class Audioplayer_1581257137_b73bee5009_ShowFetchFailed implements Runnable {

    final Audioplayer_1581257137_b73bee5009 player;

    @Override
    public final void run() {
		// Closes dialog 3 and shows a long toast saying the track info could not be obtained.
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    Audioplayer_1581257137_b73bee5009_ShowFetchFailed(Audioplayer_1581257137_b73bee5009 player) {
        this.player = player;
    }
}
