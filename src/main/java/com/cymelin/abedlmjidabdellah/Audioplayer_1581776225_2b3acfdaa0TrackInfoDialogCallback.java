/*
 * Handles track info for one AudioItem. It removes dialog 3, stops the request, and fills the
 * owner's trackInfo fields with the item's title and description and the info's artist, album and
 * genre, using blanks when the info is null. It then calls updateTrackInfo, marks the info ready,
 * refreshes the controls and shows dialog 2.
 */
package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776225_2b3acfdaa0TrackInfoDialogCallback implements DialogCallback
{
    private final Audioplayer_1581776225_2b3acfdaa0   owner;
    private final AudioItem                           audioItem;

    Audioplayer_1581776225_2b3acfdaa0TrackInfoDialogCallback(final Audioplayer_1581776225_2b3acfdaa0 o,
            final AudioItem ai)
    {
        this.owner = o;
        this.audioItem = ai;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti)
    {
        owner.removeDialog(3);
        this.owner.stopTrackInfoRequest();
        owner.trackInfoTitle = audioItem.title;
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoGenre = ti.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = audioItem.description;
        this.owner.updateTrackInfo();
        // Set before refreshControls, so the refresh sees the info as ready.
        owner.trackInfoReady = true;
        this.owner.refreshControls();
        owner.showDialog(2);
    }
}
