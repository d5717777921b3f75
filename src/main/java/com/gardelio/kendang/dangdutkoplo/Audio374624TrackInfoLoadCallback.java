/*
 * Passes a StreamInfoTask result for one audio item, together with that item, to the activity's
 * showTrackInfo. On error it shows nothing, and only lastBadHtml may change.
 */
package com.gardelio.kendang.dangdutkoplo;

final class Audio374624TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {
    final Audio374624 activity;
    final AudioItem item;

    Audio374624TrackInfoLoadCallback(Audio374624 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only these two codes keep the error text. Other codes are ignored.
        if (errorCode == StreamInfoTask.ERROR_NO_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_CONNECTION) {
            this.activity.lastBadHtml = error;
        }
    }
}
