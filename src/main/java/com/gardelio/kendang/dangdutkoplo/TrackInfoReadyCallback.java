/*
 * Turns a track info result into the activity's info dialog. It removes dialog 3 and clears
 * earlier state, then takes title and description from the item and artist, album and year from
 * the result. Last, it binds and refreshes the views and opens dialog 2.
 */
package com.gardelio.kendang.dangdutkoplo;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio159597 activity;
	final AudioItem item;

	TrackInfoReadyCallback(Audio159597 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
  public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio159597.clearTrackInfoState(activity);
		activity.infoTitle = item.title;
		// A null result leaves artist, album and year empty, but the dialog still opens with the
		// item's title and description.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		Audio159597.bindTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio159597.refreshTrackInfoUi(activity);
		activity.showDialog(2);
	}
}
