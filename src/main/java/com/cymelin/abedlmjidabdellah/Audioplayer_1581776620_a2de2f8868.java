/*
 * Player screen that hands AudioplayerActivity its helper objects through four factory methods.
 * Each helper is given this activity, and all but the failure runnable also get the item.
 * trackInfoText builds the text from six fields in the order title, artist, album, genre, comment,
 * file, and isTrackInfoReady reports trackInfoDialogShown.
 */
package com.cymelin.abedlmjidabdellah;

/**
 * The player screen whose helpers are AudioItemFetchCallback, TrackInfoDialogCallback,
 * ShowTrackInfoDialogRunnable and UnableToGetTrackInfoRunnable.
 */
public class Audioplayer_1581776620_a2de2f8868 extends AudioplayerActivity {
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    boolean trackInfoDialogShown;

    @Override
    Fetcher.FetchCallback fetchCallback(AudioItem item) {
        return new AudioItemFetchCallback(this, item);
    }

    @Override
    DialogCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable notCachedRunnable(AudioItem item) {
        return new ShowTrackInfoDialogRunnable(this, item);
    }

    @Override
    Runnable failedRunnable() {
        return new UnableToGetTrackInfoRunnable(this);
    }

    @Override
    String trackInfoText() {
        // infoPath is the value shown under the file label.
        return info(R.string.label_title, infoTitle, R.string.label_artist, infoArtist,
            R.string.label_album, infoAlbum, R.string.label_genre, infoGenre,
            R.string.label_comment, infoComment, R.string.label_file, infoPath);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoDialogShown;
    }
}
