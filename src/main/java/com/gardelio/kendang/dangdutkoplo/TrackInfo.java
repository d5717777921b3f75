package com.gardelio.kendang.dangdutkoplo;

/**
 * Tags read from an asset, file or URL track.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
