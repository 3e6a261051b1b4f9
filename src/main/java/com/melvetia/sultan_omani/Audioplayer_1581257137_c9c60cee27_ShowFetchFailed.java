/*
 * onFetchResult posts this when the result is null or failed, right after a separate post that
 * hides the progress bar. It never opens dialog 2 or sets trackInfoReady.
 */
package com.melvetia.sultan_omani;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure instead of showing info.
 */
final class Audioplayer_1581257137_c9c60cee27_ShowFetchFailed
    implements Runnable
{

    final Audioplayer_1581257137_c9c60cee27 player;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1581257137_c9c60cee27_ShowFetchFailed(Audioplayer_1581257137_c9c60cee27 player)
    {
        this.player = player;
    }
}
