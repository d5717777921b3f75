/*
 * Audio159597 is built through Robolectric, and its track-info helpers are driven directly,
 * without a real lookup: the tag callback and its fallback, the stream status callback, and the
 * error runnable. Each helper either fills the activity's latest dialog, which text reads back, or
 * records state on the activity such as showingTrackInfo and lastBadHtml.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio159597's track-info helpers fill its info dialog or show its toast. */
@RunWith(RobolectricTestRunner.class)
public class Audio159597Test {
    private Audio159597 activity;
    private final AudioItem item = new AudioItem("song.mp3", AudioItem.TrackType.ASSET, "Song", "About the song");

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Audio159597.class).setup().get();
    }

    /**
     * A hidden view reads as null, so assertNull means the dialog left that section out.
     */
    private String text(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void tagsFillTheDialogAndEmptySectionsHide() {
        TrackInfoCallback callback = new TrackInfoReadyCallback(activity, item);
        // The empty year counts as absent, so both its text and its heading are hidden.
        callback.onTrackInfo(new TrackInfo("Artist", "Album", ""));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(activity.showingTrackInfo);
        assertEquals("Song", text(R.id.title_text));
        assertEquals("Artist", text(R.id.artist_text));
        assertEquals("Album", text(R.id.album_text));
        assertNull(text(R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
        assertNull(text(R.id.shoutcast_text));
        assertEquals("About the song", text(R.id.description_text));

        // The fallback shows the same dialog again, without the earlier track's tags.
        new TrackInfoFallbackRunnable(activity, new AudioItem("x.mp3", AudioItem.TrackType.ASSET, "", "")).run();
        // An empty title shows the track_has_no_title string instead.
        assertEquals(activity.getString(R.string.track_has_no_title), text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        assertNull(text(R.id.description_text));
    }

    @Test
    public void streamStatusFillsTheDialogAndKeepsOnlyConnectionErrors() {
        StreamInfoTask.LoadCallback callback = new TrackInfoLoadCallback(activity, item);
        // The arguments in order are status 1, 3 listeners, 2 unique, peak 5, max 32, bitrate 128
        // and the song title, which is the order StreamInfoTask builds them in from the status
        // page.
        callback.onLoaded(new LoadResult(1, 3, 2, 5, 32, 128, "Now playing"));

        String lineEnd = System.getProperty("line.separator");
        // The song title follows the track title after one blank line.
        assertEquals("Song" + lineEnd + lineEnd + "Now playing", text(R.id.title_text));
        assertEquals("Stream status: online" + lineEnd + "Listeners: 3 (2 unique)" + lineEnd
                + "Peak listeners: 5" + lineEnd + "Max listeners: 32" + lineEnd + "Bitrate: 128 kbps",
                text(R.id.shoutcast_text));
        assertNull(text(R.id.artist_text));

        // The empty result, which is sent after a failed lookup, drops the song title and the
        // whole status section.
        callback.onLoaded(LoadResult.empty());
        assertEquals("Song", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));

        // Status -2, a bad URL, is not recorded; only -1, a failed connection, sets lastBadHtml to
        // the stream URL.
        callback.onError("http://127.0.0.1:1/stream", -2);
        assertNull(activity.lastBadHtml);
        callback.onError("http://127.0.0.1:1/stream", -1);
        assertEquals("http://127.0.0.1:1/stream", activity.lastBadHtml);
    }

    @Test
    public void failedLookupToasts() {
        new TrackInfoErrorRunnable(activity).run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
