/*
 * Binds a Playlist to a RecyclerView, one row per playlist index. It reads titles and descriptions
 * through getItem, and finds the marked row through the playlist's current index and playerState.
 * Rows are built once in onCreateViewHolder, where their tap and context-menu listeners are
 * attached, and refilled in onBindViewHolder each time RecyclerView reuses them. setPlaylist can
 * swap the playlist or set it to null, and a null playlist gives an empty list rather than an
 * error.
 */
package com.garleno.skssf;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as a list, a row a track (for the radio, a station): its title and description,
 * and on the playlist's current track the player's state. A tap goes to the ItemClickListener, a
 * long press builds the row's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row; with a null listener a tap does nothing.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        /** Fills menu for the row of playlist index id. */
        void onCreateItemContextMenu(ContextMenu menu, int id);
    }

    /**
     * Holds the row's three text views, looked up once when the row is inflated so that binding
     * does no view lookups.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Rows read the playlist only when bound, so a change to it, its current index or its
     * playerState shows only after a notify call such as this one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, null when there is none. */
    public AudioItem getItem(int position) {
        return ((playlist != null) && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty, so RecyclerView asks for no rows.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(R.layout.radio_playlist_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at creation, because the
                // holder is reused for other positions; it is NO_POSITION while the row's place is
                // not known, e.g. after notifyDataSetChanged and before the next layout.
                int position = holder.getAdapterPosition();
                if ((position != RecyclerView.NO_POSITION) && (clickListener != null)) {
                    clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same late lookup as for taps, so the menu is built for the index the row shows
                // now.
                int position = holder.getAdapterPosition();
                if ((position != RecyclerView.NO_POSITION) && (menuListener != null)) {
                    menuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A position with no item gets blank text instead of keeping the recycled row's old text.
        holder.title.setText((item != null) ? item.title : "");
        holder.description.setText((item != null) ? item.description : "");
        // stateText returns a string resource id, and 0 can mean "no mark" because Android never
        // gives a resource the id 0.
        int state = stateText(position);
        boolean marked = (state != 0);
        // Every bind resets typeface and visibility, so a recycled row that once showed the
        // current track loses its mark.
        holder.title.setTypeface(null, marked ? Typeface.BOLD : Typeface.NORMAL);
        holder.state.setVisibility(marked ? View.VISIBLE : View.GONE);
        if (marked) {
            holder.state.setText(state);
        }
    }

    /** The text marking the row: the player's state on the current track, 0 on the others. */
    private int stateText(int position) {
        // Only the playlist's current index is marked: with current index 3 and playerState
        // Paused, row 3 gets the paused text and every other row gets 0.
        if ((playlist == null) || (playlist.playerState == null) || !playlist.isCurrentIndex(position)) {
            return 0;
        }
        switch (playlist.playerState) {
            case Playing:
                return R.string.radio_state_playing;
            case Paused:
                return R.string.radio_state_paused;
            case Preparing:
                return R.string.radio_state_preparing;
            // Any state other than the three above shows as stopped.
            default:
                return R.string.radio_state_stopped;
        }
    }
}
