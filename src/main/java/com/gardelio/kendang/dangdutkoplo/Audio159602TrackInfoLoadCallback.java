package com.gardelio.kendang.dangdutkoplo;

/**
 * Hands the stream info lookup for one item to the owning screen. Only some error statuses are
 * kept.
 */
class Audio159602TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {
    final Audio159602 activity;
    final AudioItem item;

    Audio159602TrackInfoLoadCallback(Audio159602 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public void onLoaded(LoadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public void onError(String error, int resultStatus) {
        // Statuses -3 and -1 store the error text in lastBad7Html. -2 and any other status are
        // dropped silently.
        switch (resultStatus) {
            case -3:
            case -1:
                this.activity.lastBad7Html = error;
                return;
            case -2:
            default:
                return;
        }
    }
}
