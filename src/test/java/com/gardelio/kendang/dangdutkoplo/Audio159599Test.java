/*
 * Runs the LoadedListScreenTest cases for Audio159599 with its playlist manager, title resource
 * and five track names. The info dialog of a tagged track must show its artist.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

/** The jobs of the Audio159599 screen, started from its launcher entry. */
public class Audio159599Test extends LoadedListScreenTest<Audio159599> {
    public Audio159599Test() {
        super(Audio159599.class, Audio159599_PlaylistManager.class, R.string.Audio159599_activity_title,
                "Kendang Koplo 1", "Kendang Koplo 2", "Kendang Koplo 3", "Kendang Koplo download", "Koplo radio");
    }

    @Override
    void checkTags(Dialog info) {
        assertEquals("Rhoma", ScreenDriver.text(info, R.id.artist_text));
    }
}
