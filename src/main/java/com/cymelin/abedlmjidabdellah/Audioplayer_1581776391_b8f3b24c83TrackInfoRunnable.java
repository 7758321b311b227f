/*
 * Fills outer's track info for one item with blank title, artist, album and comment, keeping only
 * the item's title as name and its file as location, then shows dialog 2 after removing dialog 3.
 * Unlike the dialog callback, it calls refreshControls before infoReady is set.
 */
package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776391_b8f3b24c83TrackInfoRunnable
        implements Runnable
{
    final AudioItem item;

    final Audioplayer_1581776391_b8f3b24c83 outer;

    Audioplayer_1581776391_b8f3b24c83TrackInfoRunnable(Audioplayer_1581776391_b8f3b24c83 outer,
                                         AudioItem item)
    {
        this.outer = outer;

        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        outer.stopTrackInfoRequest();

        outer.refreshControls();

        outer.infoName = item.title;

        outer.infoTitle = "";

        outer.infoArtist = "";

        outer.infoAlbum = "";

        outer.infoComment = "";

        outer.infoLocation = item.file;

        outer.updateTrackInfo();

        outer.infoReady = true;

        outer.showDialog(2);
    }
}
