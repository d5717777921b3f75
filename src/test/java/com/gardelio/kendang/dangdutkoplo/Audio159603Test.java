/*
 * Runs the BuiltListScreenTest cases for Audio159603, with its titles and descriptions taken from
 * two string arrays.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

/** The jobs of the Audio159603 screen, with AudioService bound and started as the system would. */
public class Audio159603Test extends BuiltListScreenTest<Audio159603> {
    public Audio159603Test() {
        super(Audio159603.class, Audio159603_PlaylistManager.class, R.string.Audio159603_activity_title,
                R.array.Audio159603_track_titles, R.array.Audio159603_track_descriptions);
    }

    @Override
    void checkShare() {
        // Choosing share must start an ACTION_SEND whose text names the track and its download
        // URL.
        d.select(R.id.share);
        Intent share = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Kendang Koplo download " + DOWNLOAD, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
