package com.gardelio.kendang.dangdutkoplo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the track-info lookups, kept by the screens so that a running lookup can be
 * cancelled. The tag lookups share the reading of artist, album and year.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Reads artist, album and year from a retriever whose data source is set. Returns null when
     * the track has none of the three.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist != null ? artist : "", album != null ? album : "",
                year != null ? year : "");
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
