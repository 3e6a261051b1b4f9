/*
 * Ties one fetch to the player and the item it was started for, so the result reaches
 * onFetchResult together with that item. Status codes -3 and -1 leave their message in
 * lastErrorMessage.
 */
package com.melvetia.sultan_omani;

  /**
   * Progress listener for fetching track info on behalf of the given item.
   */
  final class  Audioplayer_1581257137_b572721338_FetchListener implements Callbacks.ProgressListener  {
  Audioplayer_1581257137_b572721338_FetchListener(final Audioplayer_1581257137_b572721338 activity, final AudioItem audioItem) {

    this.outer = activity;
    this.item = audioItem;
  }
  
  
  @Override
  public final void onStatus( String errorMsg,  int errorCode) {

    // Only error codes -3 and -1 record the message; any other failure is ignored here.
    if (errorCode == -3 || errorCode == -1)
      this.outer.lastErrorMessage = errorMsg;
  }
  @Override
  public final void onResult( final FetchResult result) {

    // onFetchResult reads the file's tags and posts the failed, tagless or tagged handler to the
    // UI thread.
    Audioplayer_1581257137_b572721338.onFetchResult(this.outer, this.item, result);
  }
  private final  Audioplayer_1581257137_b572721338 outer;
  private final   AudioItem item;

}
