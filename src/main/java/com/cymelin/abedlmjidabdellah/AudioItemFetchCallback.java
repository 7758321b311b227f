package com.cymelin.abedlmjidabdellah;

/**
 * Fetch callback bound to one AudioItem; a result goes to handleFetchResult together with that
 * item.
 */
final class AudioItemFetchCallback implements Fetcher.FetchCallback {
	private final AudioItem audioItem;
	final Audioplayer_1581776620_a2de2f8868 player;

	AudioItemFetchCallback(final Audioplayer_1581776620_a2de2f8868 player, final AudioItem item) {
		this.player = player;
		this.audioItem = item;
	}

	@Override
	public final void onStatus(final String errorMessage, final int errorCode) {
		// Only codes -3 and -1 keep the message; other failures are dropped here.
		if (errorCode == Fetcher.NOT_STARTED || errorCode == Fetcher.DOWNLOAD_FAILED) {
			this.player.fetchErrorMessage = errorMessage;
		}
	}

	@Override
	public final void onFetched(final FetchResult result) {
		this.player.handleFetchResult(this.audioItem, result);
	}
}
