package com.dalvitix.dev3.englishaudiobible;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each; a tap plays the track, a long press opens its menu.
 * The row of the playlist's current track is marked as activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** One row: its title and description; a tap and a long press go to the adapter's listeners. */
    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title_text);
            descriptionView = (TextView) itemView.findViewById(R.id.description_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist, or the same one after it changed. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }
}
