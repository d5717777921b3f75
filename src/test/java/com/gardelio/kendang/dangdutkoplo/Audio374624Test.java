package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio374624 screen, with AudioService bound and started as the system would. */
public class Audio374624Test extends BuiltListScreenTest<Audio374624> {
    public Audio374624Test() {
        super(Audio374624.class, Audio374624_PlaylistManager.class, R.string.Audio374624_activity_title,
                R.array.Audio374624_track_titles, R.array.Audio374624_track_descriptions);
    }

    /** This screen's flags turn share off, in the options and in the row's context menu. */
    @Override
    void checkShare() {
        assertNull(d.preparedMenu().findItem(R.id.share));
        assertTrue(d.row(1).performLongClick());
        AlertDialog rowMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, rowMenu.getListView().getAdapter().getCount());
        assertEquals(d.activity.getString(R.string.audio_context_menu_track_info), rowMenu.getListView().getAdapter().getItem(0).toString());
        rowMenu.dismiss();
    }

    @Test
    public void trackInfoOfATrackWithoutTagsIsOnlyAToast() throws Exception {
        // No info dialog here, only a toast that names the track. (Robolectric's removeDialog does
        // not dismiss, so the progress dialog stays the latest one.)
        d.contextMenu(1, 0);
        d.pump(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Kendang Koplo download", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
