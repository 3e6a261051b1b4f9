package com.melvetia.sultan_omani;

	/**
	 * Fills the activity's track fields from the item and the fetched info, then opens dialog 2.
	 */
	final class Audioplayer_1581257137_aed6ba0f56$17 implements TrackInfoCallback {
		final Audioplayer_1581257137_aed6ba0f56 activity;
		final AudioItem audioItem;
		
		Audioplayer_1581257137_aed6ba0f56$17(Audioplayer_1581257137_aed6ba0f56 paramActivity, AudioItem paramAudioItem) {
				this.activity = paramActivity;
				this.audioItem = paramAudioItem;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 and the progress view go before dialog 2 is shown.
			this.activity.removeDialog(3);
			this.activity.dismissProgress();
			this.activity.trackTitle = this.audioItem.title;
			
			// Null info becomes empty strings, so this path never leaves null track fields.
			if (trackInfo != null) {
				this.activity.trackArtist = trackInfo.artist;
				this.activity.trackAlbum = trackInfo.album;
				this.activity.trackGenre = trackInfo.genre;
			}
			else {
				this.activity.trackArtist = "";
				this.activity.trackAlbum = "";
				this.activity.trackGenre = "";
			}

			this.activity.trackComment = "";
			this.activity.trackPath = this.audioItem.path;
			this.activity.updateTrackInfo();
			// Set only after updateTrackInfo has run with the new fields.
			this.activity.trackInfoLoaded = true;
			this.activity.cancelFetch();
			activity.showDialog(2);
    	}
	}
