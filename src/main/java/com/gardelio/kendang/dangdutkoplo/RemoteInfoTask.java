package com.gardelio.kendang.dangdutkoplo;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a file or URL track in the background and hands them to the callback on the
 * main thread (null when the track has none or cannot be read).
 */
final class RemoteInfoTask extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(uri).getScheme();
            // A plain path or a file: uri is read from the file, anything else through its URL.
            if (scheme == null || "file".equals(scheme)) {
                retriever.setDataSource(scheme == null ? uri : Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfo((TrackInfo) info);
    }
}
