package com.cymelin.abedlmjidabdellah;

/**
 * Fetch callback bound to one AudioItem; a result goes to handleFetchResult together with that
 * item.
 */
final class AudioItemFetchCallback implements Fetcher.FetchCallback {
	private final AudioItem audioItem;
	final Audioplayer_1581776620_a2de2f8868 this$0;

	AudioItemFetchCallback(final Audioplayer_1581776620_a2de2f8868 audioplayer, final AudioItem item) {
		this.this$0 = audioplayer;
		this.audioItem = item;
	}

	@Override
	public final void onStatus(final String errorMessage, final int errorCode) {
		// Only codes -3 and -1 keep the message; other failures are dropped here.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.fetchErrorMessage = errorMessage;
		}
	}

	@Override
	public final void onFetched(final FetchResult result) {
		this.this$0.handleFetchResult(this.audioItem, result);
	}
}
