package com.melvetia.sultan_omani;

	/**
	 * Forwards fetch progress and results for one captured audio item to the activity.
	 */
	final class Audioplayer_1581257137_aed6ba0f56_FetchListener implements Callbacks.ProgressListener {
		final Audioplayer_1581257137_aed6ba0f56 activity;
		final AudioItem audioItem;
		
		Audioplayer_1581257137_aed6ba0f56_FetchListener(Audioplayer_1581257137_aed6ba0f56 paramActivity, AudioItem paramAudioItem) {
				this.activity = paramActivity;
				this.audioItem = paramAudioItem;
		}
		
		@Override
		public final void onStatus(String status, int percentage) {
            // Only -3 and -1 store the status text as the fetch error message. Every other
            // percentage is ignored.
            if (percentage == -3 || percentage == -1) {
				this.activity.lastErrorMessage = status;
			}
		}
		
		@Override
		public final void onResult(FetchResult fetchResult) {
			Audioplayer_1581257137_c9c60cee27.onFetchResult(activity, audioItem, fetchResult);
		}
	}
