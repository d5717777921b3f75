package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

/** The jobs of the Audio159602 screen, started from its launcher entry. */
public class Audio159602Test extends LoadedListScreenTest<Audio159602> {
    public Audio159602Test() {
        // The M3U entry leads the arrays here.
        super(Audio159602.class, Audio159602_PlaylistManager.class, R.string.Audio159602_activity_title,
                "Kendang Koplo 2", "Kendang Koplo 3", "Kendang Koplo 1", "Kendang Koplo download", "Koplo radio");
    }

    /** This screen blanks the tags of every track, also of one that has them. */
    @Override
    void checkTags(Dialog info) {
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
}
