/*
 * Binds each playlist entry to a row through getItem, which gives null for any index the playlist
 * does not hold, so binding and the context menu both cope with a missing playlist or an
 * out-of-date position. setPlaylist swaps the whole list and redraws every row. Each RowHolder
 * keeps the background its layout came with, so onBindViewHolder can put it back after a recycled
 * row was painted in the current-track colour. The context menu reads the current index and
 * playbackState when it opens, not when the row was bound.
 */
package com.dralerio.lagukenanganpanbers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, a row a track with its title and description, the playlist's current
 * track marked. A row's click goes to the ItemClickListener. A row's context menu is the screen's
 * (ContextMenuListener), then play for a row that is not the current track or is the current one while it
 * does not play, then the download items of an on-demand remote track, then pause, stop and from start
 * for the current track while it plays or is paused; each item's id is the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Group ids of the context-menu items; the item id is always the row position, so a selected
     * item carries both the action (its group) and the track (its id).
     */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_PLAY_CURRENT = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_FROM_START = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    /** Told the position of the row that was clicked. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the start of a row's context menu. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Resolved once from R.color.current_track in the constructor, so later colour changes reach
     * only a new adapter.
     */
    private final int currentTrackColor;
    /**
     * Not final because setPlaylist replaces it; it may be null, and every reader checks that,
     * directly or by first getting a non-null track from getItem.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.currentTrackColor = ContextCompat.getColor(context, R.color.current_track);
    }

    /** The track at position, null when there is none. */
    public AudioItem getItem(int position) {
        // Row callbacks pass getAdapterPosition straight in, which can be RecyclerView.NO_POSITION
        // (-1), so playlist.isValidIndex is what has to turn such a position into null.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Both the row count and the highlighted row may change with a new playlist, so every row
        // is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No playlist means an empty list, not an error.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout's params are built for it.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Setting null text when there is no track clears whatever a recycled row showed before.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Both branches set a background because holders are recycled; without the else branch, a
        // row that once held the current track would keep the highlight at its new position.
        if (playlist != null && playlist.isCurrentIndex(position)) {
            holder.itemView.setBackgroundColor(currentTrackColor);
        } else {
            holder.itemView.setBackground(holder.background);
        }
    }

    /**
     * Only called from the context menu after a track was found, so playlist is not null here.
     */
    private boolean isPlayingOrPaused() {
        return playlist.playbackState == AudioService.PlaybackState.Playing
                || playlist.playbackState == AudioService.PlaybackState.Paused;
    }

    /** A row: its views, and its click and context menu. */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        /** The row layout's own background, for rows that are not the current track. */
        final Drawable background;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            // Read before any bind, because setBackgroundColor replaces the view's background and
            // the original would be lost.
            background = row.getBackground();
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is passed on unchecked and can be NO_POSITION (-1) while the row is
            // being removed.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            AudioItem item = getItem(position);
            // With no track at this position the menu gets nothing, not even the screen's items.
            if (item == null) {
                return;
            }
            contextMenuListener.onCreateItemContextMenu(menu, position);
            // Example: track 3 is current and paused. Row 3 gets GROUP_PLAY_CURRENT plus pause,
            // stop and from start; row 5 gets GROUP_PLAY. While track 3 plays, row 3 gets no play
            // item.
            if (!playlist.isCurrentIndex(position)) {
                menu.add(GROUP_PLAY, position, 0, R.string.play);
            } else if (playlist.playbackState != AudioService.PlaybackState.Playing) {
                menu.add(GROUP_PLAY_CURRENT, position, 0, R.string.play);
            }
            // All four download items are added together, whatever the track's download state;
            // live streams never get them.
            if (item.isRemote() && !item.type.isLiveStream()) {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            }
            // Pause is offered while paused as well as while playing, since the check covers both
            // states.
            if (playlist.isCurrentIndex(position) && isPlayingOrPaused()) {
                menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(GROUP_FROM_START, position, 0, R.string.audio_context_menu_from_start);
            }
        }
    }
}
