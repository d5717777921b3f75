package com.gardelio.kendang.dangdutkoplo;

/**
 * How the screens play their tracks. Stored in PodcastPreferences by name.
 */
enum PlaybackType {
    STREAM
}
