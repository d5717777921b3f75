/*
 * Shows track info built only from the AudioItem. It removes dialog 3 and resets the info state,
 * then fills title and description from the item and leaves the other fields empty. Last, it binds
 * the views and opens dialog 2.
 */
package com.gardelio.kendang.dangdutkoplo;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio159597 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio159597 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
  public final void run() {
		activity.removeDialog(3);
		Audio159597.clearTrackInfoState(activity);
		Audio159597.refreshTrackInfoUi(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		Audio159597.bindTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
