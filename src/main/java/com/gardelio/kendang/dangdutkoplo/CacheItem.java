package com.gardelio.kendang.dangdutkoplo;

/**
 * One track of the audio cache map: its download state, its local file and the saved play
 * position. {@link #empty()} is one shared item that stands for a track with no record.
 */
final class CacheItem {

    /**
     * The state names are broadcast and saved, so they must not be renamed.
     */
    enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the downloaded file is kept in the cache.
     */
    volatile boolean pinned;
    volatile String localPath = "";
    volatile CacheState state = CacheState.NONE;
    /**
     * Play position saved for the track.
     */
    volatile int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
