/*
 * Bridges a FetchTask back to its player: the result goes to the owner's onFetchResult with the
 * item this listener was made for, and the failure message of code -1 or -3 is stored on the
 * owner.
 */
package com.melvetia.sultan_omani;

final class Audioplayer_1581257187_23a6888915_FetchListener
implements Callbacks.ProgressListener {
    final Audioplayer_1581257187_23a6888915 owner;
    final AudioItem item;

    Audioplayer_1581257187_23a6888915_FetchListener(Audioplayer_1581257187_23a6888915 player, AudioItem audioItem) {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void onResult(FetchResult result) {
        // Hands the result to the owner along with the item captured at construction.
        Audioplayer_1581257187_23a6888915.onFetchResult(this.owner, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep the message on the owner; any other error code is dropped.
        if (code == -3 || code == -1) {
            // FetchTask calls onStatus on its background thread, so this field is written off the
            // UI thread.
            this.owner.lastErrorMessage = message;
        }
    }
}
