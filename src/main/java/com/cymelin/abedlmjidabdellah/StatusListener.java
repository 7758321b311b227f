package com.cymelin.abedlmjidabdellah;

/**
 * Told when a cached item's status changes.
 */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
