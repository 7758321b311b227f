/*
 * Binds a fetch to one item: a finished fetch goes to handleFetchResult with that item, and the
 * not-started and download-failed statuses store their message in the player's lastError.
 */
package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776475_e453750c47ItemFetchCallback implements Fetcher.FetchCallback {
	
  final Audioplayer_1581776475_e453750c47 outer;

	final AudioItem item;

	Audioplayer_1581776475_e453750c47ItemFetchCallback(Audioplayer_1581776475_e453750c47 audioplayer,
	    AudioItem audioitem) {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void onFetched(FetchResult fetchresult) {
    outer.handleFetchResult(item, fetchresult);
  }

  @Override
  public final void onStatus(String message, int code) {
    // Only codes -3 and -1 keep the message as lastError; any other code is ignored.
    if (code == Fetcher.NOT_STARTED || code == Fetcher.DOWNLOAD_FAILED) {
      outer.lastError = message;
    }
  }
}
