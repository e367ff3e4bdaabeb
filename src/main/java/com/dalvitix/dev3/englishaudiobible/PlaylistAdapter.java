package com.dalvitix.dev3.englishaudiobible;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;

/**
 * Shows a playlist's tracks, one row each; a tap plays the track, a long press opens its menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(android.view.View itemView) {
            super(itemView);
        }
    }

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) { throw new UnsupportedOperationException("TODO"); }

    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public AudioItem getItem(int position) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public int getItemCount() { throw new UnsupportedOperationException("TODO"); }
}
