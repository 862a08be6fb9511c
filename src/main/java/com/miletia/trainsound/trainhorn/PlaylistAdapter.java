/*
 * Binds a Playlist to a RecyclerView. onCreateViewHolder inflates one row layout, and
 * onBindViewHolder fills it from getItem, marking the row whose index equals the playlist's
 * currentIndex. Each ViewHolder forwards taps and context-menu requests to the two listeners given
 * at construction. The playlist may be null or replaced through setPlaylist; a null playlist shows
 * as an empty list.
 */
package com.miletia.trainsound.trainhorn;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: title and description, the current track marked. A tap plays the
 * row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface ItemClickListener {
        void onItemClick(int index);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Resolved once in the constructor, so every row bound later uses this same colour int.
     */
    private final int currentColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.currentColor = ContextCompat.getColor(context, R.color.current_row);
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size, order and current index.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        // Only a null playlist gives null here; any position is passed to itemAt as it is.
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // An empty or null description is hidden with GONE rather than INVISIBLE, so the row
        // shrinks to the title alone.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Only the row whose position equals currentIndex is highlighted. Because selection and
        // background are set both ways, a recycled view never keeps an earlier highlight.
        boolean current = playlist != null && playlist.currentIndex() == position;
        holder.itemView.setSelected(current);
        holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the event happens, not at bind time, so a tap reaches the
            // row's current position after inserts or removals. NO_POSITION drops the event.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                menuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
