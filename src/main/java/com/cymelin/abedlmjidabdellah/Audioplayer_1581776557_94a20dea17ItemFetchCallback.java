/*
 * Forwards the fetch result for one AudioItem to its player and stores the message of an unstarted
 * or failed fetch in the player's downloadErrorMessage.
 */
package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776557_94a20dea17ItemFetchCallback implements Fetcher.FetchCallback {
    final AudioItem item;
    final Audioplayer_1581776557_94a20dea17 player;

    Audioplayer_1581776557_94a20dea17ItemFetchCallback(Audioplayer_1581776557_94a20dea17 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult downloadResult) {
        this.player.handleFetchResult(this.item, downloadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only NOT_STARTED and DOWNLOAD_FAILED overwrite the stored message; every other code
        // leaves it unchanged.
        switch (code) {
            case Fetcher.NOT_STARTED:
            case Fetcher.DOWNLOAD_FAILED:
                this.player.downloadErrorMessage = message;
                return;
            default:
                return;
        }
    }
}
