package com.cymelin.abedlmjidabdellah;

/**
 * One track of a playlist: the URL of its file, its title, description and track type.
 */
final class AudioItem {
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
