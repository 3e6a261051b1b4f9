/*
 * Handles fetched tags for one item. It closes the fetching dialog and the progress bar, then
 * copies the item's title and path and the tags' artist, album and year into the player's info
 * fields. After that it rebuilds the info text, marks it ready, ends the fetch and opens dialog 2.
 */
package com.melvetia.sultan_omani;

  /**
   * Fills the track info fields for the item, then shows the info dialog.
   */
  final class  Audioplayer_1581257137_b572721338_ShowTrackInfo implements TrackInfoCallback  {
  Audioplayer_1581257137_b572721338_ShowTrackInfo(final Audioplayer_1581257137_b572721338 activity, final AudioItem audioItem) {

    this.outer = activity;
    this.item = audioItem;
  }
  
  
  @Override
  public final void onTrackInfo( final TrackInfo trackInfo) {

    // Dialog 3 is dismissed before dialog 2 is shown.
    this.outer.removeDialog(3);
    Audioplayer_1581257137_b572721338.dismissProgress(this.outer);
    this.outer.infoTitle = this.item.title;
    // Single tags inside a non-null TrackInfo may be null, and appendLine leaves those out. A null
    // TrackInfo blanks all three, so no earlier track's values remain.
    if (trackInfo != null) {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoYear = trackInfo.year;
    }
    else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    // The comment is always cleared; the path always comes from the item.
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    // This must follow the assignments: updateTrackInfo composes the text from these fields and,
    // if dialog 2 already exists, also sets its title and message.
    Audioplayer_1581257137_b572721338.updateTrackInfo(this.outer);
    this.outer.trackInfoReady = true;
    // Clears fetchTask, so the finished task is not kept around until the next long press.
    Audioplayer_1581257137_b572721338.cancelFetch(this.outer);
    // Shown last so the dialog is built from the fields set above.
    this.outer.showDialog(2);
  }
  private final  Audioplayer_1581257137_b572721338 outer;
  private final   AudioItem item;

}
