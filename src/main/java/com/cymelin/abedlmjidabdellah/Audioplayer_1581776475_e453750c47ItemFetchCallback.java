package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776475_e453750c47ItemFetchCallback implements Fetcher.FetchCallback {
	
  final Audioplayer_1581776475_e453750c47 outer;

	final AudioItem item;

	Audioplayer_1581776475_e453750c47ItemFetchCallback(Audioplayer_1581776475_e453750c47 audioplayer1a,
	    AudioItem audioitem) {
    outer = audioplayer1a;
    item = audioitem;
  }

  @Override
  public final void onFetched(FetchResult fetchresult) {
    outer.handleFetchResult(item, fetchresult);
  }

  @Override
  public final void onStatus(String s, int i) {
    // Only codes -3 and -1 keep the message as lastError; any other code is ignored.
    if (i == -3 || i == -1) {
      outer.lastError = s;
    }
  }
}
