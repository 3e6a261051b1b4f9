/*
 * Shows dialog 2 for a track whose file gave no artist, album or year tags. It closes dialog 3,
 * hides the progress bar and ends the fetch. Only then does it fill the info fields from the
 * item's title and path, leaving artist, album, year and comment empty.
 */
package com.melvetia.sultan_omani;

	/**
	 * Same outcome as a null TrackInfo result, but the fetch is cancelled before the fields are
	 * set.
	 */
	final class Audioplayer_1581257137_aed6ba0f56_ShowTrackWithoutTags implements Runnable {
		final Audioplayer_1581257137_aed6ba0f56 activity;
		final AudioItem audioItem;
		
		Audioplayer_1581257137_aed6ba0f56_ShowTrackWithoutTags(Audioplayer_1581257137_aed6ba0f56 activity, AudioItem audioItem) {
				this.activity = activity;
				this.audioItem = audioItem;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(3);
			Audioplayer_1581257137_c9c60cee27.dismissProgress(activity);
			Audioplayer_1581257137_c9c60cee27.cancelFetch(activity);
			activity.infoTitle = audioItem.title;
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
			activity.infoComment = "";
			activity.infoPath = audioItem.path;
			// This call must come after the assignments, because updateTrackInfo builds the text
			// from these fields and also updates an existing dialog 2.
			Audioplayer_1581257137_c9c60cee27.updateTrackInfo(activity);
			activity.trackInfoReady = true;
			activity.showDialog(2);
		}
	}
