/*
 * Runnable that ends a track-info request for one audio item: it dismisses dialog 3, stops the
 * request and refreshes controls, fills the player's track fields from the item, then shows dialog
 * 2.
 */
package com.cymelin.abedlmjidabdellah;

final class AudioplayerActivityTrackInfoRunnable implements Runnable {

    
    final AudioplayerActivity player;
    final AudioItem           item;

    AudioplayerActivityTrackInfoRunnable(AudioplayerActivity activity,
        AudioItem audioItem) {

        super();
        player = activity;
        item = audioItem;

    }

    @Override
    public final void run() {

        player.removeDialog(3);
        player.stopTrackInfoRequest();
        player.refreshControls();
        player.trackTitle = item.title;
        // Only the title and location come from the item; artist, album, genre and comment are
        // blanked.
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackLocation = item.file;
        player.updateTrackInfo();
        player.trackInfoLoaded = true;
        player.showDialog(2);

    }
}
