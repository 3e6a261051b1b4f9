package com.melvetia.sultan_omani;

/**
 * Fallback that shows dialog 2 with only title and path filled in. Unlike $17, access$5500 runs
 * here before the fields are set.
 */
final class Audioplayer_1581257137_c9c60cee27$18
    implements Runnable
{

    final Audioplayer_1581257137_c9c60cee27 player;
    final AudioItem item;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1581257137_c9c60cee27.access$5300(player);
        Audioplayer_1581257137_c9c60cee27.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoPath = item.path;
        Audioplayer_1581257137_c9c60cee27.access$5100(player);
        player.trackInfoReady = true;
        player.showDialog(2);
    }

    Audioplayer_1581257137_c9c60cee27$18(Audioplayer_1581257137_c9c60cee27 player, AudioItem audioitem)
    {
        this.player = player;
        this.item = audioitem;
    }
}
