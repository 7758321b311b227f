package com.cymelin.abedlmjidabdellah;

/**
 * What a fetch gives: the local file that holds the track.
 */
final class FetchResult {
    final String path;

    FetchResult(String path) {
        this.path = path;
    }
}
