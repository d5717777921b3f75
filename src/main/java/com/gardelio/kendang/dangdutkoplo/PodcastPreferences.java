/*
 * Reads the playback type saved by name in this app's private shared preferences, and gives STREAM
 * when no type has been saved.
 */
package com.gardelio.kendang.dangdutkoplo;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
class PodcastPreferences {
    private static final String PREFS_NAME = "com.gardelio.kendang.dangdutkoplo.PodcastPreferences";
    private static final String KEY_PLAYBACK_TYPE = "PLAYBACK_TYPE";

    static PlaybackType getPlaybackType(Context context) {
        // A stored name that matches no PlaybackType constant makes valueOf throw
        // IllegalArgumentException.
        return PlaybackType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYBACK_TYPE, PlaybackType.STREAM.name()));
    }
}
