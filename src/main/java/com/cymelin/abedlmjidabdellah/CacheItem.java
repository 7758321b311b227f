package com.cymelin.abedlmjidabdellah;

/**
 * One cached audio file: its status, download progress, file path, temp path and whether the
 * file is complete.
 */
final class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    int progress;
    String filePath = "";
    String tempPath = "";
    boolean completed;

    /** An item for a key that the cache does not hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
