/*
 * Fills the player's track fields when track info arrives. It first closes dialog 3 and stops the
 * request, then marks the info ready, refreshes the controls and opens dialog 2.
 */
package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776666_8c1466a6afTrackInfoDialogCallback
    implements DialogCallback
{
    final Audioplayer_1581776666_8c1466a6af player;
    final AudioItem item;

    Audioplayer_1581776666_8c1466a6afTrackInfoDialogCallback(Audioplayer_1581776666_8c1466a6af player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        player.stopTrackInfoRequest();
        player.trackTitle = item.title;

        // A null info still opens the dialog, with empty artist, album and genre; title and url
        // always come from the AudioItem.
        if (info != null) {
            player.trackArtist = info.artist;
            player.trackAlbum = info.album;
            player.trackGenre = info.genre;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }

        player.trackComment = "";
        player.trackUrl = item.file;
        player.updateTrackInfo();
        player.trackInfoReady = true;
        player.refreshControls();
        player.showDialog(2);
    }
}
