package com.melvetia.sultan_omani;

	/**
	 * Same outcome as a null TrackInfo result, but the fetch is cancelled before the fields are
	 * set.
	 */
	final class Audioplayer_1581257137_aed6ba0f56$18 implements Runnable {
		final Audioplayer_1581257137_aed6ba0f56 activity;
		final AudioItem audioItem;
		
		Audioplayer_1581257137_aed6ba0f56$18(Audioplayer_1581257137_aed6ba0f56 paramActivity, AudioItem paramAudioItem) {
				this.activity = paramActivity;
				this.audioItem = paramAudioItem;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.dismissProgress();
			activity.cancelFetch();
			activity.trackTitle = audioItem.title;
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
			activity.trackComment = "";
			activity.trackPath = audioItem.path;
			activity.updateTrackInfo();
			activity.trackInfoLoaded = true;
			activity.showDialog(2);
		}
	}
