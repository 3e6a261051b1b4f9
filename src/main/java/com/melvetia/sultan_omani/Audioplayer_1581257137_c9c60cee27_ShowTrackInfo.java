/*
 * onFetchResult posts this to the UI thread with the tags read from the fetched file. It copies
 * those tags and the item's title and path into the player's info fields, has updateTrackInfo
 * compose dialog 2's text, ends the fetch and shows the dialog.
 */
package com.melvetia.sultan_omani;

/**
 * Fills the player's info fields from fetched track info, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1581257137_c9c60cee27_ShowTrackInfo
    implements TrackInfoCallback
{

    final Audioplayer_1581257137_c9c60cee27 player;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        Audioplayer_1581257137_c9c60cee27.dismissProgress(player);
        player.infoTitle = item.title;
        // onFetchResult never passes null here. A null TrackInfo would still give empty artist,
        // album and year rather than stale values.
        if (trackinfo != null)
        {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoYear = trackinfo.year;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoPath = item.path;
        // This must follow the assignments, because the text and any existing dialog 2 are updated
        // from these fields.
        Audioplayer_1581257137_c9c60cee27.updateTrackInfo(player);
        // The flag and all fields are set before showDialog(2) is called.
        player.trackInfoReady = true;
        // Clears fetchTask, so the finished task is not kept.
        Audioplayer_1581257137_c9c60cee27.cancelFetch(player);
        player.showDialog(2);
    }

    Audioplayer_1581257137_c9c60cee27_ShowTrackInfo(Audioplayer_1581257137_c9c60cee27 player, AudioItem audioitem)
    {
        this.player = player;
        this.item = audioitem;
    }
}
