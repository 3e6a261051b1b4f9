package com.melvetia.sultan_omani;

/**
 * Progress listener bound to one AudioItem; forwards its fetch result to the player.
 */
final class Audioplayer_1581257137_b73bee5009_FetchListener implements Callbacks.ProgressListener {

    final Audioplayer_1581257137_b73bee5009 this$0;
    final AudioItem item;

    @Override
    public final void onResult(FetchResult fetchresult) {
        Audioplayer_1581257137_c9c60cee27.onFetchResult(this$0, item, fetchresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 keep the message; any other code leaves lastErrorMessage unchanged.
        if(i == -3 || i == -1)
            this$0.lastErrorMessage = s;
    }

    Audioplayer_1581257137_b73bee5009_FetchListener(Audioplayer_1581257137_b73bee5009 Audioplayer_1581257137_b73bee5009, AudioItem audioitem) {
        this$0 = Audioplayer_1581257137_b73bee5009;
        item = audioitem;
    }
}
