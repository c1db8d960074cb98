/*
 * The row layout a screen passes holds these views, by id; each is optional:
 *   @android:id/text1    TextView: the track's title (bold on the current track's row)
 *   @android:id/text2    TextView: the track's description, GONE when it has none
 *   @id/track_state      TextView: the current track's play state (Loading, Playing, Paused,
 *                        Stopped); GONE on the other rows
 * The row's root is activated on the current track's row: android:background=
 * "@drawable/playlist_row_background" highlights it.
 */
package com.syvatec.lagusedihbanget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. A tap goes to the ItemClickListener; a long press opens the
 * row's context menu with the player and download entries the screens handle (group = action,
 * item id = position), to which the ContextMenuListener adds the screen's own.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESET_POSITION = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        if (holder.title != null) {
            holder.title.setText(item.title);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            boolean hasDescription = item.description != null && item.description.length() > 0;
            holder.description.setText(hasDescription ? item.description : "");
            holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
        if (holder.state != null) {
            int stateText = current ? stateText(playlist.playerState) : 0;
            if (stateText != 0) {
                holder.state.setText(stateText);
            }
            holder.state.setVisibility(stateText != 0 ? View.VISIBLE : View.GONE);
        }
    }

    private static int stateText(AudioService.PlayerState state) {
        if (state == null) {
            return 0;
        }
        switch (state) {
            case Preparing:
                return R.string.track_state_preparing;
            case Playing:
                return R.string.track_state_playing;
            case Paused:
                return R.string.track_state_paused;
            default:
                return R.string.track_state_stopped;
        }
    }

    /**
     * The entries every screen handles in onContextItemSelected. The download entries are only
     * for a track that can be cached, which a live stream cannot.
     */
    void addPlayerEntries(ContextMenu menu, int position) {
        menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        menu.add(GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
        AudioItem item = playlist.getItem(position);
        if (item != null && item.isCacheable() && !item.type.isLive()) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            description = view.findViewById(android.R.id.text2);
            state = view.findViewById(R.id.track_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || playlist == null) {
                return;
            }
            addPlayerEntries(menu, position);
            if (contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
