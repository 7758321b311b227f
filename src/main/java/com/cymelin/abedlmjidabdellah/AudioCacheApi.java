/*
 * Declares the calls a bound client makes on the audio cache: looking up, downloading and deleting
 * items by source string, starting a download with overwrite and autoplay options plus a
 * PendingIntent, and reading or setting an item's status, progress, paths and completion by URI.
 */
package com.cymelin.abedlmjidabdellah;

import android.app.PendingIntent;

/**
 * What a bound client asks of the audio cache.
 */
interface AudioCacheApi {
    CacheItem getItem(String from);
    boolean download(String from);
    boolean deleteCachedFile(String from);
    boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    void setItemStatus(String uri, CacheItem.Status status);
    void setItemProgress(String uri, int progress);
    void setItemProgressAndStatus(String uri, int progress, CacheItem.Status status);
    String getItemFilePath(String uri);
    String getItemTempPath(String uri);
    void setItemCompleted(String uri, boolean completed);
    boolean hasItem(String uri);
    boolean isItemCached(String uri);
    String getCacheDirectory();
}
