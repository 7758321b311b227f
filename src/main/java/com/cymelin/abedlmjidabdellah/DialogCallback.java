package com.cymelin.abedlmjidabdellah;

/**
 * Told on the main thread of the track info read for the info dialog; null when the file has
 * no tags.
 */
interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
