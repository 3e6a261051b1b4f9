/*
 * The activity and item are fixed at construction, so every callback of one fetch refers to the
 * same item. Results go through a static method of Audioplayer_1581257137_c9c60cee27 that takes
 * the activity as its first argument.
 */
package com.melvetia.sultan_omani;

	/**
	 * Forwards fetch progress and results for one captured audio item to the activity.
	 */
	final class Audioplayer_1581257137_aed6ba0f56_FetchListener implements Callbacks.ProgressListener {
		final Audioplayer_1581257137_aed6ba0f56 activity;
		final AudioItem audioItem;
		
		Audioplayer_1581257137_aed6ba0f56_FetchListener(Audioplayer_1581257137_aed6ba0f56 activity, AudioItem audioItem) {
				this.activity = activity;
				this.audioItem = audioItem;
		}
		
		@Override
		public final void onStatus(String message, int code) {
            // Only -3 and -1 store the message as the fetch error message. Every other code is
            // ignored.
            if (code == -3 || code == -1) {
				// A later matching status overwrites an earlier message.
				this.activity.lastErrorMessage = message;
			}
		}
		
		@Override
		public final void onResult(FetchResult fetchResult) {
			Audioplayer_1581257137_c9c60cee27.onFetchResult(activity, audioItem, fetchResult);
		}
	}
