/*
 * Player screen that plugs four helper objects into AudioplayerActivity through factory methods,
 * and each helper holds this activity and writes its fields directly. The fetch callback stores
 * the error that fetchError returns. The track info helpers fill the info fields and set
 * showTrackInfo before showing dialog 2, and trackInfoText turns those fields into labelled text.
 */
package com.cymelin.abedlmjidabdellah;

/**
 * The player screen whose track info shows the track's description beside its tags.
 */
public class Audioplayer_1581776475_e453750c47 extends AudioplayerActivity {
    String lastError;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean showTrackInfo;

    @Override
    Fetcher.FetchCallback fetchCallback(AudioItem item) {
        return new Audioplayer_1581776475_e453750c47ItemFetchCallback(this, item);
    }

    @Override
    DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1581776475_e453750c47TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable notCachedRunnable(AudioItem item) {
        return new Audioplayer_1581776475_e453750c47TrackInfoRunnable(this, item);
    }

    @Override
    Runnable failedRunnable() {
        return new Audioplayer_1581776475_e453750c47ToastRunnable(this);
    }

    @Override
    String fetchError() {
        return lastError;
    }

    @Override
    String trackInfoText() {
        // Label and value pairs are passed in display order. infoTitle holds the item's title, not
        // a tag value.
        return info(R.string.label_title, infoTitle, R.string.label_artist, infoArtist,
            R.string.label_album, infoAlbum, R.string.label_genre, infoGenre,
            R.string.label_comment, infoComment, R.string.label_description, infoDescription);
    }

    @Override
    boolean isTrackInfoReady() {
        return showTrackInfo;
    }
}
