package com.melvetia.sultan_omani;

import android.widget.Toast;

final class Audioplayer_1581257187_23a6888915_ShowFetchFailed
implements Runnable {
    final Audioplayer_1581257187_23a6888915 owner;

    Audioplayer_1581257187_23a6888915_ShowFetchFailed(Audioplayer_1581257187_23a6888915 audioplayer_1581257187_23a6888915) {
        this.owner = audioplayer_1581257187_23a6888915;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first so the toast is not hidden.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
