/*
 * Binds a Playlist to a RecyclerView, one row per track. onCreateViewHolder inflates the row
 * layout passed to the constructor, and onBindViewHolder fills a TrackHolder with the item's title
 * and description and marks the playlist's current track. Each holder sends taps and context-menu
 * creation to the two listener interfaces, passing its adapter position. setPlaylist swaps the
 * list and redraws every row. The static addCacheMenuItems builds a track's download and playback
 * menu entries from the cache service's state for the URL and the player's state.
 */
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
    /**
     * Gets the adapter position of the tapped row. This can be RecyclerView.NO_POSITION (-1) while
     * the row is being removed; Podcast18297.onTrackClicked ignores negative positions.
     */
    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    /**
     * Called while the system builds a row's context menu. The implementer adds the entries, and
     * the position is the row's adapter position.
     */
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
            // The holder registers itself on the row view, so every row made by onCreateViewHolder
            // reports taps and long presses without extra wiring at bind time.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition follows moves and removals made since binding, so a recycled row
            // reports the track it now shows.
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
        // notifyDataSetChanged rebinds every visible row, which also moves the activated mark to
        // the new current track.
        notifyDataSetChanged();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // only so the row's layout params are resolved against it.
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // Rows are recycled, so activation is set both ways. With current index 3, row 3 is
        // activated and a recycled row bound at 5 is cleared; an index of -1 activates no row.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    /**
     * Adds a row's download and playback entries to its context menu, under the group ids that
     * every Audio screen's onContextItemSelected handles (11-19), with the row position as item
     * id; offered while the cache service is bound. Download for a downloadable track that is no
     * live stream and is neither cached nor on its way, cancel while it is on its way, stream or
     * play, pause and stop for the service's current track (current: the player holds this
     * playlist and this row is its current track), reset where a position is kept, delete for a
     * cached file.
     */
    public static void addCacheMenuItems(ContextMenu menu, int position, AudioItem item,
                                         AudioCacheService cache, AudioService player, boolean current) {
        if (item == null || cache == null) {
            return;
        }
        // cached is true only when the URL has a cache entry whose file flag is set; state alone
        // does not decide it.
        CacheItem.CacheState state = cache.getState(item.uri);
        boolean cached = cache.hasEntry(item.uri) && cache.getItem(item.uri).cached;
        boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // A remote track without a local copy gets group 15 with the stream label. A cached or
        // local track gets group 14 with the play label.
        if (!current || !player.isPlaying()) {
            menu.add(item.isRemote() && !cached ? 15 : 14, position, 0,
                    item.isRemote() && !cached ? R.string.audio_context_menu_stream : R.string.audio_context_menu_play);
        }
        if (current && player.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && !player.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Reset appears for the current track once playback has moved past 0 ms, or for any track
        // whose saved progress for the URL is above 0.
        if ((current && player.getCurrentPosition() > 0) || cache.getProgress(item.uri) > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }
}
