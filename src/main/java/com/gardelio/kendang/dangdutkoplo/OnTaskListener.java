package com.gardelio.kendang.dangdutkoplo;

/**
 * The listener Audio374624 gives its stream and tag lookups. A stream status goes to onMetadata
 * and a stream error to onError(String). A tag lookup goes to onMetadata with the empty result,
 * whether it found tags or not (that screen shows no tags).
 */
abstract class OnTaskListener implements StreamInfoTask.LoadCallback, TrackInfoCallback {

    public abstract void onError(String html);

    public abstract void onMetadata(LoadResult trackMetadata);

    public abstract void onFailure();

    @Override
    public void onLoaded(LoadResult result) {
        onMetadata(result);
    }

    @Override
    public void onError(String error, int status) {
        onError(error);
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        onMetadata(LoadResult.empty());
    }
}
