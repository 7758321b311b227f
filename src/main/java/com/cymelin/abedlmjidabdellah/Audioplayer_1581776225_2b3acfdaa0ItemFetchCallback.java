/*
 * Passes a fetch result for one AudioItem to the owner's handleFetchResult. On status reports it
 * stores the message in the owner's lastDownloadError only when the type is NOT_STARTED or
 * DOWNLOAD_FAILED, and ignores other types.
 */
package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776225_2b3acfdaa0ItemFetchCallback implements Fetcher.FetchCallback
{
    private final Audioplayer_1581776225_2b3acfdaa0   owner;
    private final AudioItem                           audioItem;

    Audioplayer_1581776225_2b3acfdaa0ItemFetchCallback(final Audioplayer_1581776225_2b3acfdaa0 o,
        final AudioItem ai)
    {
        this.owner = o;
        this.audioItem = ai;
    }

    @Override
    public final void onFetched(final FetchResult result)
    {
        owner.handleFetchResult(audioItem, result);
    }

    @Override
    public final void onStatus(final String message, final int errType)
    {
        if (errType == Fetcher.NOT_STARTED || errType == Fetcher.DOWNLOAD_FAILED) {
            owner.lastDownloadError = message;
        }
    }
}
