/*
 * Immutable holder for the four tag values that TrackTagsTask extracts; year is kept as the
 * retriever's raw string, not parsed as a number.
 */
package com.torlavel.dennycaknan;

/**
 * The tags read from an audio file. Any field may be null when the file does not carry that tag.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
