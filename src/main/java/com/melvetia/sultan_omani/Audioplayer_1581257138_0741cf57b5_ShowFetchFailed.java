/*
 * Leaves the info fields, trackInfoReady and any existing dialog 2 untouched. A failed fetch
 * therefore changes only what the user sees: the fetching dialog closes and a long toast appears.
 */
package com.melvetia.sultan_omani;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast without opening dialog 2.
 */
final class Audioplayer_1581257138_0741cf57b5_ShowFetchFailed  implements Runnable {
	final Audioplayer_1581257138_0741cf57b5 outer;

	Audioplayer_1581257138_0741cf57b5_ShowFetchFailed(Audioplayer_1581257138_0741cf57b5 player) {
		outer = player;
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
