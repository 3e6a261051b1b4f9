/*
 * Handles a failed track-info fetch by changing only the screen. The info fields, trackInfoReady
 * and any existing dialog 2 keep their earlier values.
 */
package com.melvetia.sultan_omani;

import android.widget.Toast;

  /**
   * Used when track info cannot be fetched.
   */
  final class  Audioplayer_1581257137_b572721338_ShowFetchFailed implements Runnable  {
  Audioplayer_1581257137_b572721338_ShowFetchFailed(final Audioplayer_1581257137_b572721338 activity) {

    this.outer = activity;
  }
  
  
  @Override
  public final void run() {

    // Dismisses dialog 3 and replaces it with a long toast.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  private final  Audioplayer_1581257137_b572721338 outer;

}
