package com.cymelin.abedlmjidabdellah;

/**
 * Listener bound to one item. It hands the finished download to the player.
 */
final class Audioplayer_1581776557_94a20dea17ItemFetchCallback implements Fetcher.FetchCallback {
    final AudioItem val$item;
    final Audioplayer_1581776557_94a20dea17 this$0;

    Audioplayer_1581776557_94a20dea17ItemFetchCallback(Audioplayer_1581776557_94a20dea17 player, AudioItem item) {
        this.this$0 = player;
        this.val$item = item;
    }

    @Override
    public final void onFetched(FetchResult downloadResult) {
        this.this$0.handleFetchResult(this.val$item, downloadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                this.this$0.downloadErrorMessage = message;
                return;
            default:
                return;
        }
    }
}
