/*
 * Switches the player from dialog 3 to dialog 2 for one AudioItem without any fetched info: title,
 * artist, album and comment are cleared, and only the item's file and track type are shown.
 */
package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776557_94a20dea17TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1581776557_94a20dea17 player;

    Audioplayer_1581776557_94a20dea17TrackInfoRunnable(Audioplayer_1581776557_94a20dea17 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.stopTrackInfoRequest();
        // Here refreshControls runs before the fields are filled, while the dialog callback runs it
        // after.
        this.player.refreshControls();
        this.player.infoFile = this.item.file;
        this.player.infoTitle = "";
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoComment = "";
        this.player.infoTrackType = this.item.trackType;
        this.player.updateTrackInfo();
        // The flag is set after the earlier refreshControls, so that refresh still sees its
        // previous value.
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
