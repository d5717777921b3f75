package com.gardelio.kendang.dangdutkoplo;

/**
 * Hands the stream info lookup for one item to the owning screen. Only some error statuses are
 * kept.
 */
class Audio159599TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {
    final /* synthetic */ Audio159599 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio159599TrackInfoLoadCallback(Audio159599 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override // com.gardelio.kendang.dangdutkoplo.StreamInfoTask.LoadCallback
    public void onLoaded(LoadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override // com.gardelio.kendang.dangdutkoplo.StreamInfoTask.LoadCallback
    public void onError(String error, int resultStatus) {
        // Statuses -3 and -1 store the error text in lastStatusHtml. -2 and any other status are
        // dropped silently.
        switch (resultStatus) {
            case -3:
            case -1:
                this.this$0.lastStatusHtml = error;
                return;
            case -2:
            default:
                return;
        }
    }
}
