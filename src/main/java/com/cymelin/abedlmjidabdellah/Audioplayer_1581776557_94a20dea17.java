/*
 * Player screen that gives AudioplayerActivity its own fetch callback, track info helpers and
 * failure toast, each holding this activity and writing its fields. The helpers fill infoFile and
 * infoTrackType from the item and title, artist and album from the track info, then set
 * showingTrackInfo. trackInfoText lists the six fields in the order file, title, artist, album,
 * comment, track type.
 */
package com.cymelin.abedlmjidabdellah;

/**
 * The player screen whose track info shows the track's file and track type beside its title,
 * artist and album tags.
 */
public class Audioplayer_1581776557_94a20dea17 extends AudioplayerActivity {
    /**
     * Set by the fetch callback only for not-started or failed downloads, and returned by
     * fetchError.
     */
    String downloadErrorMessage;
    String infoFile, infoTitle, infoArtist, infoAlbum, infoComment, infoTrackType;
    boolean showingTrackInfo;

    @Override
    Fetcher.FetchCallback fetchCallback(AudioItem item) {
        return new Audioplayer_1581776557_94a20dea17ItemFetchCallback(this, item);
    }

    @Override
    DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1581776557_94a20dea17TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable notCachedRunnable(AudioItem item) {
        return new Audioplayer_1581776557_94a20dea17TrackInfoRunnable(this, item);
    }

    @Override
    Runnable failedRunnable() {
        return new Audioplayer_1581776557_94a20dea17ToastRunnable(this);
    }

    @Override
    String fetchError() {
        return downloadErrorMessage;
    }

    @Override
    String trackInfoText() {
        return info(R.string.label_file, infoFile, R.string.label_title, infoTitle,
            R.string.label_artist, infoArtist, R.string.label_album, infoAlbum,
            R.string.label_comment, infoComment, R.string.label_track_type, infoTrackType);
    }

    @Override
    boolean isTrackInfoReady() {
        return showingTrackInfo;
    }
}
