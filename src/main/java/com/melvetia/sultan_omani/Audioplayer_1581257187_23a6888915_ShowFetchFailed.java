/*
 * A Runnable that tells the user a track's info could not be fetched: it removes the owner's
 * dialog 3, then shows a long toast with the owner as its context.
 */
package com.melvetia.sultan_omani;

import android.widget.Toast;

final class Audioplayer_1581257187_23a6888915_ShowFetchFailed
implements Runnable {
    final Audioplayer_1581257187_23a6888915 owner;

    Audioplayer_1581257187_23a6888915_ShowFetchFailed(Audioplayer_1581257187_23a6888915 player) {
        this.owner = player;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first so the toast is not hidden.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
