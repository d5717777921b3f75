package com.gardelio.kendang.dangdutkoplo;

/**
 * Hands the stream info lookup for one item to the owning screen. Only some error statuses are
 * kept.
 */
class Audio159599TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {
    final Audio159599 activity;
    final AudioItem item;

    Audio159599TrackInfoLoadCallback(Audio159599 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public void onLoaded(LoadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public void onError(String error, int resultStatus) {
        // A missing status page or a failed connection stores the error text in lastStatusHtml. A bad
        // URL and any other status are dropped silently.
        switch (resultStatus) {
            case StreamInfoTask.ERROR_NO_STATUS_PAGE:
            case StreamInfoTask.ERROR_CONNECTION:
                this.activity.lastStatusHtml = error;
                return;
            case StreamInfoTask.ERROR_BAD_URL:
            default:
                return;
        }
    }
}
