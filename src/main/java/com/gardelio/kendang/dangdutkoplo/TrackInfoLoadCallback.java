package com.gardelio.kendang.dangdutkoplo;

final class TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {
	final Audio159597 activity;
	final AudioItem item;

	TrackInfoLoadCallback(Audio159597 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
  public final void onLoaded(LoadResult result) {
		Audio159597.showTrackInfoDialog(activity, item, result);
		return;
	}

	@Override
  public final void onError(String error, int status) {
		// Only these two codes keep the text in lastBadHtml. Any other code is ignored.
		if (status == StreamInfoTask.ERROR_NO_STATUS_PAGE || status == StreamInfoTask.ERROR_CONNECTION) {
			activity.lastBadHtml = error;
			return;
		}
	}
}
