package com.gardelio.kendang.dangdutkoplo;

/**
 * Receives the tags of a track on the main thread. A null info means the track has no tags or
 * could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
