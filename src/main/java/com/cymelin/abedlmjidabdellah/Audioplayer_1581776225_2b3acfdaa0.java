/*
 * Replaces the base screen's fetch callback, info callback and two info runnables with its own
 * classes. It reads its own fields through fetchError, trackInfoText and isTrackInfoReady, so
 * refreshControls and dialog 2 show lastDownloadError and these track info fields rather than the
 * base ones.
 */
package com.cymelin.abedlmjidabdellah;

/**
 * The player screen whose track info shows the track's description beside its tags.
 */
public class Audioplayer_1581776225_2b3acfdaa0 extends AudioplayerActivity {
    String lastDownloadError;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment,
        trackInfoDescription;
    boolean trackInfoReady;

    @Override
    Fetcher.FetchCallback fetchCallback(AudioItem item) {
        return new Audioplayer_1581776225_2b3acfdaa0ItemFetchCallback(this, item);
    }

    @Override
    DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1581776225_2b3acfdaa0TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable notCachedRunnable(AudioItem item) {
        return new Audioplayer_1581776225_2b3acfdaa0TrackInfoRunnable(this, item);
    }

    @Override
    Runnable failedRunnable() {
        return new Audioplayer_1581776225_2b3acfdaa0ToastRunnable(this);
    }

    @Override
    String fetchError() {
        return lastDownloadError;
    }

    @Override
    String trackInfoText() {
        // Six lines, as in the base class, but a description line stands where the file line was.
        return info(R.string.label_title, trackInfoTitle, R.string.label_artist, trackInfoArtist,
            R.string.label_album, trackInfoAlbum, R.string.label_genre, trackInfoGenre,
            R.string.label_comment, trackInfoComment, R.string.label_description, trackInfoDescription);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }
}
