package com.gardelio.kendang.dangdutkoplo;

final class TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {
	final Audio159597 activity;
	final AudioItem item;

	TrackInfoLoadCallback(Audio159597 activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	@Override
  public final void onLoaded(LoadResult loadresult) {
		Audio159597.showTrackInfoDialog(activity, item, loadresult);
		return;
	}

	@Override
  public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the text in lastBadHtml. Any other code is ignored.
		if (i == -3 || i == -1) {
			activity.lastBadHtml = s;
			return;
		}
	}
}
