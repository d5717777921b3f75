/*
 * Removes the activity's dialog 3 and shows a long toast saying track info is unavailable; it
 * touches the UI, so it must run on the main thread.
 */
package com.gardelio.kendang.dangdutkoplo;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio159597 activity;

	TrackInfoErrorRunnable(final Audio159597 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
