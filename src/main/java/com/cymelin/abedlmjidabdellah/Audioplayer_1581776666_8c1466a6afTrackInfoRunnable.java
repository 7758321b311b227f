/*
 * Runnable that opens the track dialog using only the AudioItem's title and file. It first closes
 * dialog 3 and stops the track info request.
 */
package com.cymelin.abedlmjidabdellah;

/**
 * Shows the track dialog for this AudioItem without any fetched track info.
 */

final class Audioplayer_1581776666_8c1466a6afTrackInfoRunnable implements Runnable {
    final Audioplayer_1581776666_8c1466a6af player;
    final AudioItem item;

    Audioplayer_1581776666_8c1466a6afTrackInfoRunnable(Audioplayer_1581776666_8c1466a6af player,
            AudioItem audioitem) {
        this.player = player;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.stopTrackInfoRequest();
        // Here refreshControls runs before the fields are set and before trackInfoReady becomes
        // true, while the dialog callback calls it after both.
        player.refreshControls();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackUrl = item.file;
        player.updateTrackInfo();
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
