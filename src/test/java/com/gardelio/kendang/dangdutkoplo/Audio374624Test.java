/*
 * Runs the BuiltListScreenTest cases for Audio374624, where share is switched off, and checks the
 * info dialog of a track without tags.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the Audio374624 screen, with AudioService bound and started as the system would. */
public class Audio374624Test extends BuiltListScreenTest<Audio374624> {
    public Audio374624Test() {
        super(Audio374624.class, Audio374624_PlaylistManager.class, R.string.Audio374624_activity_title,
                R.array.Audio374624_track_titles, R.array.Audio374624_track_descriptions);
    }

    /** This screen's flags turn share off, in the options and in the row's context menu. */
    @Override
    void checkShare() {
        // findItem returns null, so share is absent from the prepared options menu and not merely
        // hidden.
        assertNull(d.preparedMenu().findItem(R.id.share));
        assertTrue(d.row(1).performLongClick());
        AlertDialog rowMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The long-pressed row's menu has a single entry, track info.
        assertEquals(1, rowMenu.getListView().getAdapter().getCount());
        assertEquals(d.activity.getString(R.string.audio_context_menu_track_info), rowMenu.getListView().getAdapter().getItem(0).toString());
        rowMenu.dismiss();
    }

    @Test
    public void trackInfoOfATrackWithoutTagsShowsItsTitleAndDescription() throws Exception {
        d.contextMenu(0, 0);
        Dialog info = d.infoDialog();
        assertEquals("Kendang Koplo 3", ScreenDriver.text(info, R.id.title_text));
        assertEquals("A kendang pattern from the app", ScreenDriver.text(info, R.id.description_text));
        // The track has no tags, so only its title and description show and the artist section is
        // GONE.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
}
