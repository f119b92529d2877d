/*
 * Binds a Playlist to RecyclerView rows: getItemCount and getItem read the playlist field,
 * onBindViewHolder fills each row's title, description and state icon from them, and every
 * TrackViewHolder forwards taps and context-menu requests to the two listeners given at
 * construction. The playlist field is the only mutable state, and setPlaylist replaces it and
 * rebinds every row. A null playlist is allowed and gives an empty list.
 */
package com.torlavel.dennycaknan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a Playlist, one row each, in the row layout the screen passes in. The row
 * layout has the views R.id.audio_item_title, R.id.audio_item_description and
 * R.id.audio_item_state. The playlist's current row shows the player state that AudioService keeps
 * in Playlist.state; the screens call notifyDataSetChanged() when that state changes. A tap goes
 * to the TrackClickListener and a long press builds the row's context menu through the
 * ContextMenuListener, both with the row's position (RecyclerView.NO_POSITION, -1, when the row
 * is no longer in the list).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Told about a tap on a row. */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener trackClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; every reader checks for that, so the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist, or the same one after its tracks changed. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ in size, order and current index.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is no playlist or no such track. */
    public AudioItem getItem(int position) {
        // Callers get null for -1 or a position past the end.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, which matches getItem returning null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params come from it.
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Every field is set on each bind because rows are recycled and would otherwise keep the
        // previous track's text; a missing item gets an empty title.
        holder.title.setText(item != null ? item.toString() : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE, not INVISIBLE, so a row without a description collapses instead of keeping a blank
        // line.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // Only the playlist's current row shows the player state; a stopped player shows none.
        AudioService.State state = null;
        // Example: with current index 3 and state Playing, row 3 gets the play icon and is
        // activated, while every other row keeps state null and gets no icon.
        if (playlist != null && playlist.getCurrentIndex() == position) {
            state = playlist.state;
        }
        holder.itemView.setActivated(state != null && state != AudioService.State.Stopped);
        if (state == AudioService.State.Playing) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.State.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.State.Preparing) {
            holder.state.setImageResource(android.R.drawable.ic_popup_sync);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setImageDrawable(null);
            // INVISIBLE, unlike GONE for the description, keeps the icon's space in the row.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder, so binding does not repeat findViewById.
            title = (TextView) itemView.findViewById(R.id.audio_item_title);
            description = (TextView) itemView.findViewById(R.id.audio_item_description);
            state = (ImageView) itemView.findViewById(R.id.audio_item_state);
            itemView.setOnClickListener(this);
            // This also makes the row long-clickable; the long press opens the context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than bind time, so it follows moves and
            // removals since the last bind; the listener must handle NO_POSITION.
            trackClickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick; the listener adds its items to the menu passed in.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
