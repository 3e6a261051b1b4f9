/*
 * fetchTrackInfo creates one of these for each long-pressed track. It pairs the running FetchTask
 * with that item, so onFetchResult builds the dialog with the right title and path, and it keeps
 * the message of status codes -3 and -1.
 */
package com.melvetia.sultan_omani;

/**
 * Forwards a fetch result for one item to the player.
 */
final class Audioplayer_1581257137_c9c60cee27_FetchListener
    implements Callbacks.ProgressListener
{

    final Audioplayer_1581257137_c9c60cee27 player;
    final AudioItem item;

    @Override
    public final void onResult(FetchResult fetchresult)
    {
        // The result may be null; onFetchResult treats that as a failure.
        Audioplayer_1581257137_c9c60cee27.onFetchResult(player, item, fetchresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message. Other codes are ignored.
        if (code == -3 || code == -1)
            player.lastErrorMessage = message;
    }

    Audioplayer_1581257137_c9c60cee27_FetchListener(Audioplayer_1581257137_c9c60cee27 player, AudioItem audioitem)
    {
        this.player = player;
        this.item = audioitem;
    }
}
