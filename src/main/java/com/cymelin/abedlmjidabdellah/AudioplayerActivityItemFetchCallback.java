/*
 * Forwards the fetch result for one audio item to the player, and stores a status message on the
 * player for only two error codes.
 */
package com.cymelin.abedlmjidabdellah;

final class AudioplayerActivityItemFetchCallback implements Fetcher.FetchCallback {

    
    final AudioplayerActivity player;
    final AudioItem           item;

    AudioplayerActivityItemFetchCallback(AudioplayerActivity activity,
        AudioItem audioItem) {

        super();
        player = activity;
        item = audioItem;

    }

    @Override
    public final void onFetched(FetchResult result) {
        player.handleFetchResult(item, result);

    }

    @Override
    public final void onStatus(String message, int errorCode) {
        // Only the not-started and download-failed codes record a message; any other code leaves
        // fetchErrorMessage untouched.
        if (errorCode == Fetcher.NOT_STARTED || errorCode == Fetcher.DOWNLOAD_FAILED) {
            player.fetchErrorMessage = message;

        }
    }
}
