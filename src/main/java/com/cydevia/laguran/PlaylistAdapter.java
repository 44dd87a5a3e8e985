/*
 * Shows a Playlist's tracks as RecyclerView rows. Each row shows a title and a description, and
 * marks the current track. A tap and a context-menu request on a row are both passed to the
 * listeners with the row's adapter position. setPlaylist swaps the list and redraws every row, and
 * a null playlist shows no rows.
 */
package com.cydevia.laguran;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks: a tap plays a row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistItemListener {
        void onTrackSelected(int trackIndex);
    }

    public interface PlaylistActionListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistActionListener actionListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
                           PlaylistActionListener actionListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.actionListener = actionListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new playlists can differ anywhere, so every row is rebound rather than only
        // the changed ones.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null when there is no playlist or the position is out of range, and
        // onBindViewHolder then shows empty text.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder, which calls playlist.isCurrent
        // without a null check, is never reached.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // INVISIBLE keeps the marker's space in the layout, so text does not move when the current
        // track changes.
        holder.playing.setVisibility(playlist.isCurrent(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final View playing;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
            playing = itemView.findViewById(R.id.item_playing);
            // The holder is its own click and context-menu listener and forwards both to the
            // adapter's listeners.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at click time, so it reflects the row's current place in
            // the list.
            itemListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            actionListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
