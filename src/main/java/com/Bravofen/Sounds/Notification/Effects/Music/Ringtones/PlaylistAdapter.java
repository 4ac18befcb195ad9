/*
 * Binds a Playlist's tracks to RecyclerView rows. getItemCount and getItem read the current
 * playlist. onCreateViewHolder inflates a bare TextView row and wires its tap and context-menu
 * callbacks, and onBindViewHolder writes the title and sets the weight. setPlaylist swaps the list
 * and redraws every row, while the two listeners stay fixed from construction. The callbacks read
 * the holder's adapter position when they fire, not when they are created, because one holder is
 * reused for many positions.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track in bold. A tap on a row goes to
 * the ItemClickListener; a long press opens the context menu that the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    public interface ContextMenuListener {
        void onPopulateContextMenu(ContextMenu menu, int position);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        /**
         * The row's root view is this TextView itself, so the row layout must be a lone TextView
         * or the cast in onCreateViewHolder throws ClassCastException.
         */
        final TextView titleView;

        TrackHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null, in which case getItem returns null and getItemCount returns 0, so the list
     * shows empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * The track at position, or null off the list.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is invalidated because the new list may differ in length and in current track,
        // so titles and bold rows all have to be rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout params are resolved against it.
        final TrackHolder holder = new TrackHolder((TextView) inflater.inflate(R.layout.audio_playlist_row, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes taps do nothing. The position is read at tap time, so it
                // follows moves made since binding. It is RecyclerView.NO_POSITION (-1) while the
                // row is being removed, and that value is passed on unchanged.
                if (itemClickListener != null)
                    itemClickListener.onItemClicked(holder.getAdapterPosition());
            }
        });
        // This also makes the row long-clickable.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Returning without adding items leaves the menu empty, and Android then shows
                // nothing for the long press.
                if (contextMenuListener != null)
                    contextMenuListener.onPopulateContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item writes an empty title, so a recycled holder does not keep the previous row's
        // text.
        holder.titleView.setText(item != null ? item.title : "");
        // Both BOLD and NORMAL are set on every bind because holders are recycled; setting only
        // BOLD would leave reused rows bold. The playlist is non-null here in normal use, since
        // with a null playlist the count is 0 and RecyclerView binds nothing.
        holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }
}
