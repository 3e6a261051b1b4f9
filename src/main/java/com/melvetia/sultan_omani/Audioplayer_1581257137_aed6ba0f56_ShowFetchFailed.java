/*
 * A Runnable that tells the user a track info fetch failed.
 */
package com.melvetia.sultan_omani;

import android.widget.Toast;

	/**
	 * Only removes dialog 3 and shows a toast. Info fields and trackInfoReady are left
	 * unchanged.
	 */
	final class Audioplayer_1581257137_aed6ba0f56_ShowFetchFailed implements Runnable {
		final Audioplayer_1581257137_aed6ba0f56 activity;
		
		Audioplayer_1581257137_aed6ba0f56_ShowFetchFailed(Audioplayer_1581257137_aed6ba0f56 activity) {
				this.activity = activity;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(3);
			// The message is the unable_to_get_track_info string, shown for the long duration with
			// the activity as its context.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
