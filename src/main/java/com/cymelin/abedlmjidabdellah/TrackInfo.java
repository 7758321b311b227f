package com.cymelin.abedlmjidabdellah;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * The ID3 tags of an audio file that the info dialog shows.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /** Reads the tags of an MP3 file, ID3v2 before ID3v1; null when it has neither. */
    static TrackInfo read(String path) throws IOException, InvalidDataException, UnsupportedTagException {
        Mp3File file = new Mp3File(path);
        ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.hasId3v1Tag() ? file.getId3v1Tag() : null;
        if (tag == null) return null;
        return new TrackInfo(tag.getTitle(), tag.getArtist(), tag.getAlbum(), tag.getGenreDescription());
    }
}
