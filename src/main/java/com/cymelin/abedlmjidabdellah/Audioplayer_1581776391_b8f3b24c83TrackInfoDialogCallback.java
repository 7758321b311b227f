/*
 * Handles the track-info answer for one AudioItem: it removes dialog 3, stops the request, fills
 * outer's info fields, marks the info ready, refreshes the controls and shows dialog 2. Title,
 * artist and album come from the TrackInfo, or are blanked when it is null; the comment is always
 * empty, and the name and location come from the item.
 */
package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776391_b8f3b24c83TrackInfoDialogCallback
        implements DialogCallback
{
    final AudioItem item;

    final Audioplayer_1581776391_b8f3b24c83 outer;

    Audioplayer_1581776391_b8f3b24c83TrackInfoDialogCallback(Audioplayer_1581776391_b8f3b24c83 outer,
                                         AudioItem item)
    {
        this.outer = outer;

        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo id3TrackInfo)
    {
        outer.removeDialog(3);

        outer.stopTrackInfoRequest();

        outer.infoName = item.title;

        if (id3TrackInfo != null)
        {
            outer.infoTitle = id3TrackInfo.title;

            outer.infoArtist = id3TrackInfo.artist;

            outer.infoAlbum = id3TrackInfo.album;
        }
        else
        {
            outer.infoTitle = "";

            outer.infoArtist = "";

            outer.infoAlbum = "";
        }

        outer.infoComment = "";

        outer.infoLocation = item.file;

        outer.updateTrackInfo();

        // Set before refreshControls, so the refresh already sees the info as ready.
        outer.infoReady = true;

        outer.refreshControls();

        outer.showDialog(2);
    }
}
