/*
 * Applies a finished tag read to the activity: bumps the request counter, fills the track fields
 * from the item's title and file and from the tags, blank when the info is null, rebuilds the info
 * text, marks it ready and shows dialog 2.
 */
package com.cymelin.abedlmjidabdellah;

final class AudioplayerActivityTrackInfoDialogCallback implements DialogCallback {

    
    final AudioplayerActivity player;
    final AudioItem           item;

    AudioplayerActivityTrackInfoDialogCallback(AudioplayerActivity activity,
        AudioItem audioItem) {

        super();
        player = activity;
        item = audioItem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // The progress dialog, id 3, is removed before the details dialog, id 2, is shown.
        player.removeDialog(3);
        player.stopTrackInfoRequest();
        player.trackTitle = item.title;
        if (trackInfo != null) {
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
            player.trackGenre = trackInfo.genre;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";

        }
        player.trackComment = "";
        player.trackLocation = item.file;
        // Must run before showDialog(2), which builds or prepares the dialog from infoText.
        player.updateTrackInfo();
        player.trackInfoLoaded = true;
        player.refreshControls();
        player.showDialog(2);

    }
}
