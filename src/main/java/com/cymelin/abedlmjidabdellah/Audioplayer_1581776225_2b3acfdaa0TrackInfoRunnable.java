/*
 * Fallback path with no track info: it removes dialog 3, stops the request and shows dialog 2 with
 * only the item's title and description, leaving artist, album, genre and comment blank.
 */
package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776225_2b3acfdaa0TrackInfoRunnable implements Runnable
{
    private final Audioplayer_1581776225_2b3acfdaa0   owner;
    private final AudioItem                           audioItem;

    Audioplayer_1581776225_2b3acfdaa0TrackInfoRunnable(final Audioplayer_1581776225_2b3acfdaa0 o,
                                                      final AudioItem ai)
    {
        this.owner = o;
        this.audioItem = ai;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        this.owner.stopTrackInfoRequest();
        // refreshControls runs here before trackInfoReady is set to true, unlike the dialog
        // callback, so the refresh sees the previous value.
        this.owner.refreshControls();
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.updateTrackInfo();
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
