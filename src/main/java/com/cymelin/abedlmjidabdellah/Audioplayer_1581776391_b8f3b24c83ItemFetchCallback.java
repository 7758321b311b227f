/*
 * Ties one AudioItem to a fetch: onFetched passes that item and the result back to outer's
 * handleFetchResult, and onStatus stores the message in outer's fetchErrorMessage only for
 * NOT_STARTED or DOWNLOAD_FAILED, ignoring every other status code.
 */
package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776391_b8f3b24c83ItemFetchCallback
        implements Fetcher.FetchCallback
{
    final AudioItem item;

    final Audioplayer_1581776391_b8f3b24c83 outer;

    Audioplayer_1581776391_b8f3b24c83ItemFetchCallback(Audioplayer_1581776391_b8f3b24c83 outer,
                                         AudioItem item)
    {
        this.outer = outer;

        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult fetchResult)
    {
        outer.handleFetchResult(item, fetchResult);
    }

    @Override
    public final void onStatus(String message, int statusCode)
    {
        if (statusCode == Fetcher.NOT_STARTED ||
                statusCode == Fetcher.DOWNLOAD_FAILED)
            outer.fetchErrorMessage = message;
    }
}
