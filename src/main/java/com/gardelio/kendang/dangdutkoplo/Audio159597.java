package com.gardelio.kendang.dangdutkoplo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Screen whose track-info helpers (TrackInfoLoadCallback, TrackInfoReadyCallback,
 * TrackInfoFallbackRunnable, TrackInfoErrorRunnable) fill its info fields and show its track info
 * dialog (id 2, from audio_track_info) or a toast, as the other audio screens do. Dialog 3 is the
 * progress dialog of a lookup, which the helpers remove.
 */
public class Audio159597 extends AndromoActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    private View trackInfoView;

    /**
     * Ends the lookup that was shown: the info fields of an earlier track are blanked and the
     * dialog counts as closed until a helper shows it again.
     */
    static void clearTrackInfoState(Audio159597 activity) {
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = "";
        activity.showingTrackInfo = false;
    }

    /**
     * Writes the info fields into the dialog's views, once the dialog exists. Empty sections are
     * hidden, and a missing title reads track_has_no_title.
     */
    static void bindTrackInfoViews(Audio159597 activity) {
        View view = activity.trackInfoView;
        if (view == null) {
            return;
        }
        TextView title = (TextView) view.findViewById(R.id.title_text);
        if (title != null) {
            title.setText(activity.infoTitle != null && activity.infoTitle.length() > 0
                    ? activity.infoTitle : activity.getString(R.string.track_has_no_title));
        }
        bindSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.infoArtist);
        bindSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.infoAlbum);
        bindSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.infoYear);
        bindSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.infoShoutcast);
        bindSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                activity.infoDescription);
    }

    private static void bindSection(View view, int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        View heading = view.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = view.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView text = (TextView) view.findViewById(textId);
        if (text != null) {
            text.setText(value);
            text.setVisibility(visibility);
        }
    }

    /**
     * Scrolls the dialog back to the top, so the next track's info opens there.
     */
    static void refreshTrackInfoUi(Audio159597 activity) {
        if (activity.trackInfoView != null) {
            ScrollView scrollView = (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Shows the stream-status result of a live stream: the title (with the stream title when
     * there is one), the status and listener lines, and the description. LoadResult.empty() (or
     * null) shows the title and description only.
     */
    static void showTrackInfoDialog(final Audio159597 activity, final AudioItem item, final LoadResult result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(3);
                clearTrackInfoState(activity);
                activity.infoTitle = item.title;
                if (result != null && result != LoadResult.empty()) {
                    String lineEnd = System.getProperty("line.separator");
                    if (result.getStreamTitle().length() > 0) {
                        activity.infoTitle = item.title + lineEnd + lineEnd + result.getStreamTitle();
                    }
                    activity.infoShoutcast = activity.getString(result.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineEnd + activity.getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners)
                            + lineEnd + activity.getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + lineEnd + activity.getString(R.string.metadata_max_listeners, result.maxListeners)
                            + lineEnd + activity.getString(R.string.metadata_bitrate, result.bitrate);
                }
                activity.infoDescription = item.description;
                bindTrackInfoViews(activity);
                activity.showingTrackInfo = true;
                refreshTrackInfoUi(activity);
                activity.showDialog(2);
            }
        });
    }

    /**
     * Dialog 2 is the track info dialog; closing it by button or cancel ends showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2) {
            return super.onCreateDialog(id);
        }
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        bindTrackInfoViews(this);
        return new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
    }
}
