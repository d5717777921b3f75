/*
 * Rows are bound lazily from whatever Playlist the adapter holds at bind time, so setPlaylist is
 * the one way to swap the list and redraw it. A null playlist counts as empty: getItemCount gives
 * 0, so no row is bound, and getItem gives null. Rows keep no position of their own. Each tap or
 * long press reads its adapter position at that moment and passes it to the listener, which can
 * then read the track back through getItem.
 */
package com.gardelio.kendang.dangdutkoplo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the screen's row layout: title, description and a
 * marker on the playlist's current track. A tap hands the row position to the TrackClickListener;
 * a long press opens the row's context menu, which the TrackMenuListener fills, and its items reach
 * the activity's onContextItemSelected.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    interface TrackClickListener {
        /** position is RecyclerView.NO_POSITION (-1) when the row is gone. */
        void onTrackClick(int position);
    }

    interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist replaces it; may be null.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the current-track marker to the new playlist's
        // current index.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is none.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // item is null only when the playlist has no track at position, and the row then shows
        // empty texts.
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        // Each view is looked up by id in the row layout, so a layout without that id leaves the
        // field null and its step is skipped.
        if (holder.title != null) {
            holder.title.setText(title);
        }
        if (holder.description != null) {
            holder.description.setText(description);
            // An empty or missing description is removed from the layout rather than left blank.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.state != null) {
            // playlist is not null here, because binding only runs for positions below
            // getItemCount, which is 0 without a playlist. INVISIBLE keeps the marker's space, so
            // rows line up whether or not they hold the current track.
            holder.state.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
