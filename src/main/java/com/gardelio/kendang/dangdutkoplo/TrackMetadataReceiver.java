package com.gardelio.kendang.dangdutkoplo;

/**
 * The listener Audio159603 gives its stream and tag lookups. It hands a stream status, and the
 * empty result of a tag lookup (that screen shows no tags), to onTrackMetadataReceived.
 */
abstract class TrackMetadataReceiver implements StreamInfoTask.LoadCallback, TrackInfoCallback {

    public abstract void onTrackMetadataReceived(LoadResult metadata);

    @Override
    public void onLoaded(LoadResult result) {
        onTrackMetadataReceived(result);
    }

    /** Kept by the screen's stream listener; the empty result that follows closes its dialog. */
    @Override
    public void onError(String error, int status) {
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        onTrackMetadataReceived(LoadResult.empty());
    }
}
