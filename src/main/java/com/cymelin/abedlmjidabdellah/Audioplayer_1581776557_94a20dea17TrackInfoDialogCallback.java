/*
 * Receives track info for one AudioItem and shows it on the player: it closes dialog 3, stops the
 * pending request, copies the file, track type and title, artist and album into the player's info
 * fields, refreshes the controls and opens dialog 2.
 */
package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776557_94a20dea17TrackInfoDialogCallback implements DialogCallback {
    final AudioItem item;
    final Audioplayer_1581776557_94a20dea17 player;

    Audioplayer_1581776557_94a20dea17TrackInfoDialogCallback(Audioplayer_1581776557_94a20dea17 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.stopTrackInfoRequest();
        this.player.infoFile = this.item.file;
        if (trackInfo != null) {
            this.player.infoTitle = trackInfo.title;
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
        } else {
            this.player.infoTitle = "";
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
        }
        this.player.infoComment = "";
        this.player.infoTrackType = this.item.trackType;
        this.player.updateTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.refreshControls();
        this.player.showDialog(2);
    }
}
