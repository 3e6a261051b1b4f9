/*
 * Handles a track whose file gave no tags. It clears the fetching dialog and the progress bar,
 * ends the fetch, fills in only the title and path, and opens dialog 2 just as a successful lookup
 * would.
 */
package com.melvetia.sultan_omani;

  /**
   * Fallback that shows the info dialog with only the item's title and path.
   */
  final class  Audioplayer_1581257137_b572721338_ShowTrackWithoutTags implements Runnable  {
  Audioplayer_1581257137_b572721338_ShowTrackWithoutTags(final Audioplayer_1581257137_b572721338 activity, final AudioItem audioItem) {

    this.outer = activity;
    this.item = audioItem;
  }
  
  
  @Override
  public final void run() {

    this.outer.removeDialog(3);
    Audioplayer_1581257137_b572721338.dismissProgress(this.outer);
    // Unlike the TrackInfoCallback path, this call runs before the info fields are set.
    Audioplayer_1581257137_b572721338.cancelFetch(this.outer);
    this.outer.infoTitle = this.item.title;
    // Blank values keep a previous track's details from showing.
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    // The rebuild runs after the assignments, so dialog 2 shows at most the path line: appendLine
    // skips the empty artist, album, year and comment.
    Audioplayer_1581257137_b572721338.updateTrackInfo(this.outer);
    // fetchTrackInfo cleared this flag when the fetch started, and it becomes true again only
    // here, after every field is set.
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
  private final  Audioplayer_1581257137_b572721338 outer;
  private final   AudioItem item;

}
