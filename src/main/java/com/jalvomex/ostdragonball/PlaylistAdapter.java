/*
 * Shows a playlist's tracks in a RecyclerView. Each row holder is built once, with click and
 * context-menu listeners that look up the row's position only when the event fires. Binding fills
 * in the title and, for the current track, a play or pause marker. setPlaylist swaps the playlist
 * and redraws every row. The marker reads the playlist's player state, so a state change shows
 * only once the rows are bound again.
 */
package com.jalvomex.ostdragonball;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist, in the screen's row layout: the title (@id/title) and, on the
 * current track, a playing or paused marker (@id/status). A tap and a row's context menu go to the
 * screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface AdapterClickListener {
        void onItemClick(int position);
    }

    public interface AdapterContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the two views once per inflated row, so binding only has to set them.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            status = (ImageView) row.findViewById(R.id.status);
        }
    }

    private final LayoutInflater inflater;
    private final AdapterClickListener clickListener;
    private final AdapterContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; while it is, the adapter reports no rows and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, AdapterClickListener clickListener,
                           AdapterContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the titles and the marker follow the new playlist.
        notifyDataSetChanged();
    }

    /** The track at a position, null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the holder was made, so a
                // recycled holder reports the row it shows now. It is passed on unchecked, which
                // includes RecyclerView.NO_POSITION (-1) while a change is waiting for layout.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Reads the position at menu time in the same way, so the screen's menu handler
                // gets the row that was long-pressed.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText((item != null) ? item.title : "");
        // 0 stands for no marker, since resource ids are never 0. Only the current row gets a
        // marker, and only while the state is Playing or Paused; any other state leaves it blank.
        int marker = 0;
        // playlist is not checked for null here; with a null playlist getItemCount is 0, so no row
        // is ever bound.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playerState == AudioService.State.Playing) {
                marker = R.drawable.ic_play_black_24dp;
            }
            else if (playlist.playerState == AudioService.State.Paused) {
                marker = R.drawable.ic_pause_black_24dp;
            }
        }
        if (marker != 0) {
            holder.status.setImageResource(marker);
            holder.status.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the marker's space, so titles line up across rows.
            // It also clears a recycled row that last showed a marker.
            holder.status.setVisibility(View.INVISIBLE);
        }
    }
}
