/*
 * Uses its own callback and runnable classes and its own info fields and ready flag; it keeps the
 * base fetchError, so the status line still shows the base fetchErrorMessage.
 */
package com.cymelin.abedlmjidabdellah;

/**
 * The player screen whose track info shows the track's name and file beside its title, artist
 * and album tags.
 */
public class Audioplayer_1581776391_b8f3b24c83 extends AudioplayerActivity {
    String infoName, infoTitle, infoArtist, infoAlbum, infoComment, infoLocation;
    boolean infoReady;

    @Override
    Fetcher.FetchCallback fetchCallback(AudioItem item) {
        return new Audioplayer_1581776391_b8f3b24c83ItemFetchCallback(this, item);
    }

    @Override
    DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1581776391_b8f3b24c83TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable notCachedRunnable(AudioItem item) {
        return new Audioplayer_1581776391_b8f3b24c83TrackInfoRunnable(this, item);
    }

    @Override
    Runnable failedRunnable() {
        return new Audioplayer_1581776391_b8f3b24c83ToastRunnable(this);
    }

    @Override
    String trackInfoText() {
        // Adds a name line first and drops the genre line, still six lines: name, title, artist,
        // album, comment and file.
        return info(R.string.label_name, infoName, R.string.label_title, infoTitle,
            R.string.label_artist, infoArtist, R.string.label_album, infoAlbum,
            R.string.label_comment, infoComment, R.string.label_file, infoLocation);
    }

    @Override
    boolean isTrackInfoReady() {
        return infoReady;
    }
}
