/*
 * onFetchResult posts this when readTags finds no artist, album or year, including when the file
 * cannot be read. It closes dialog 3, hides the progress bar and ends the fetch, then shows dialog
 * 2 for the item with empty tag fields.
 */
package com.melvetia.sultan_omani;

/**
 * Fallback that shows dialog 2 with only title and path filled in. Unlike ShowTrackInfo,
 * cancelFetch runs here before the fields are set.
 */
final class Audioplayer_1581257137_c9c60cee27_ShowTrackWithoutTags
    implements Runnable
{

    final Audioplayer_1581257137_c9c60cee27 player;
    final AudioItem item;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1581257137_c9c60cee27.dismissProgress(player);
        Audioplayer_1581257137_c9c60cee27.cancelFetch(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoPath = item.path;
        // With the four tag fields empty, appendLine drops their lines and the message holds only
        // the path.
        Audioplayer_1581257137_c9c60cee27.updateTrackInfo(player);
        player.trackInfoReady = true;
        player.showDialog(2);
    }

    Audioplayer_1581257137_c9c60cee27_ShowTrackWithoutTags(Audioplayer_1581257137_c9c60cee27 player, AudioItem audioitem)
    {
        this.player = player;
        this.item = audioitem;
    }
}
