/*
 * Holds the player and the item a fetch was started for. A result goes to onFetchResult together
 * with both, and status codes -3 and -1 overwrite lastErrorMessage.
 */
package com.melvetia.sultan_omani;

/**
 * Progress listener bound to one AudioItem; forwards its fetch result to the player.
 */
final class Audioplayer_1581257137_b73bee5009_FetchListener implements Callbacks.ProgressListener {

    final Audioplayer_1581257137_b73bee5009 player;
    final AudioItem item;

    @Override
    public final void onResult(FetchResult fetchresult) {
        // onFetchResult is static on the base player class, so it acts on the player passed here
        // and posts its handler to that player's UI thread.
        Audioplayer_1581257137_c9c60cee27.onFetchResult(player, item, fetchresult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep the message; any other code leaves lastErrorMessage unchanged.
        if(code == -3 || code == -1)
            player.lastErrorMessage = message;
    }

    Audioplayer_1581257137_b73bee5009_FetchListener(Audioplayer_1581257137_b73bee5009 player, AudioItem audioitem) {
        this.player = player;
        item = audioitem;
    }
}
