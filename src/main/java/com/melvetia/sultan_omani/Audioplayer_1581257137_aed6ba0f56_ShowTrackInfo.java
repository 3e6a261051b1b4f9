/*
 * The order of steps matters: the old dialog and progress go first, then the fields are filled and
 * updateTrackInfo runs. After that trackInfoReady is set and the fetch is cancelled, and only then
 * is dialog 2 shown.
 */
package com.melvetia.sultan_omani;

	/**
	 * Fills the activity's track fields from the item and the fetched info, then opens dialog 2.
	 */
	final class Audioplayer_1581257137_aed6ba0f56_ShowTrackInfo implements TrackInfoCallback {
		final Audioplayer_1581257137_aed6ba0f56 activity;
		final AudioItem audioItem;
		
		Audioplayer_1581257137_aed6ba0f56_ShowTrackInfo(Audioplayer_1581257137_aed6ba0f56 activity, AudioItem audioItem) {
				this.activity = activity;
				this.audioItem = audioItem;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 and the progress view go before dialog 2 is shown.
			this.activity.removeDialog(3);
			Audioplayer_1581257137_c9c60cee27.dismissProgress(this.activity);
			// The title always comes from the item, never from the fetched info.
			this.activity.infoTitle = this.audioItem.title;
			
			// Null info becomes empty strings, so this path never leaves null track fields.
			if (trackInfo != null) {
				this.activity.infoArtist = trackInfo.artist;
				this.activity.infoAlbum = trackInfo.album;
				this.activity.infoYear = trackInfo.year;
			}
			else {
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoYear = "";
			}

			// The comment field is always cleared; nothing here fills it.
			this.activity.infoComment = "";
			this.activity.infoPath = this.audioItem.path;
			Audioplayer_1581257137_c9c60cee27.updateTrackInfo(this.activity);
			// Set only after updateTrackInfo has run with the new fields.
			this.activity.trackInfoReady = true;
			// The fetch is cancelled only after the info is stored and marked ready.
			Audioplayer_1581257137_c9c60cee27.cancelFetch(this.activity);
			activity.showDialog(2);
    	}
	}
