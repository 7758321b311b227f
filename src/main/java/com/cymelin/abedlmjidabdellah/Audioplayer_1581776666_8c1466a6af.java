/*
 * Player screen whose helpers each keep this activity and write its fields. The fetch callback
 * stores lastErrorMessage for fetchError. The track info helpers fill the track fields and
 * trackUrl, set trackInfoReady and show dialog 2. The failure runnable closes dialog 3 and shows a
 * toast.
 */
package com.cymelin.abedlmjidabdellah;

/**
 * The player screen whose helpers call its methods directly; its track info shows the track's
 * URL.
 */
public class Audioplayer_1581776666_8c1466a6af extends AudioplayerActivity {
    String lastErrorMessage;
    /**
     * Filled from the item's file by both track info helpers, and shown under the file label.
     */
    String trackUrl;
    boolean trackInfoReady;

    @Override
    Fetcher.FetchCallback fetchCallback(AudioItem item) {
        return new Audioplayer_1581776666_8c1466a6afItemFetchCallback(this, item);
    }

    @Override
    DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1581776666_8c1466a6afTrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable notCachedRunnable(AudioItem item) {
        return new Audioplayer_1581776666_8c1466a6afTrackInfoRunnable(this, item);
    }

    @Override
    Runnable failedRunnable() {
        return new Audioplayer_1581776666_8c1466a6afToastRunnable(this);
    }

    @Override
    String fetchError() {
        return lastErrorMessage;
    }

    @Override
    String trackInfoText() {
        return info(R.string.label_title, trackTitle, R.string.label_artist, trackArtist,
            R.string.label_album, trackAlbum, R.string.label_genre, trackGenre,
            R.string.label_comment, trackComment, R.string.label_file, trackUrl);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }
}
