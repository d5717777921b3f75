package com.gardelio.kendang.dangdutkoplo;

/**
 * Status of a live stream as read from its Shoutcast status page. A status other than 0 means the
 * stream is online. {@link #empty()} is one shared instance that callers compare with ==.
 */
final class LoadResult {
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String streamTitle;

    LoadResult(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String streamTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    /** The title the stream is playing now; "" when it has none, never null. */
    String getStreamTitle() {
        return streamTitle;
    }

    static LoadResult empty() {
        return EMPTY;
    }
}
