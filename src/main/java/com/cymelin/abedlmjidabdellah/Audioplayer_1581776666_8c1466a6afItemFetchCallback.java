package com.cymelin.abedlmjidabdellah;

/**
 * After loading fetch info for a particular AudioItem, update the UI.
 */
final class Audioplayer_1581776666_8c1466a6afItemFetchCallback implements Fetcher.FetchCallback {
    final Audioplayer_1581776666_8c1466a6af player;
    final AudioItem item;

    Audioplayer_1581776666_8c1466a6afItemFetchCallback(Audioplayer_1581776666_8c1466a6af player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        // Uses the item captured when this callback was created, not whatever the player shows
        // now.
        player.handleFetchResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only these two result codes keep the message.
        if (
            code == Fetcher.NOT_STARTED ||
            code == Fetcher.DOWNLOAD_FAILED
        ) {
            // Any other code leaves the previous message in place.
            player.lastErrorMessage = message;
        }
    }
}
