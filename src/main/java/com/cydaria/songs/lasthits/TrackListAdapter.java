/*
 * Binds a Playlist to RecyclerView rows: the row count and contents come from the playlist, the
 * current track is bold and activated, and a status line shows the track's download state from the
 * cache service. Row taps and long-press menus are forwarded with the row's adapter position as
 * the track index. Replacing the playlist through setPlaylist redraws every row.
 */
package com.cydaria.songs.lasthits;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The track list: one row per track of a playlist, the current track marked. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            status = (TextView) itemView.findViewById(R.id.track_row_status);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Assigning this directly does not refresh the rows; setPlaylist does.
     */
    public Playlist playlist;
    /** The bound cache service, whose items give the rows' download states; null shows none. */
    public AudioCacheService cacheService;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list rather than failing.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, as RecyclerView attaches the row itself.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not bind time, so it follows moves; it is
                // RecyclerView.NO_POSITION (-1) when the row has no current position.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Typeface, visibility and activation are set on every bind because recycled rows keep the
        // previous track's state.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
        // A string resource id, or 0 for no status, which hides the line.
        int status = getCacheStatus(item.uri);
        if (status == 0) {
            holder.status.setVisibility(View.GONE);
        } else {
            // setText with an int takes it as a string resource id.
            holder.status.setText(status);
            holder.status.setVisibility(View.VISIBLE);
        }
    }

    /**
     * QUEUED and DOWNLOADING take precedence; any other state shows the downloaded label only when
     * isItemCached is true, and nothing otherwise.
     */
    private int getCacheStatus(String uri) {
        // No service, no URI or a URI the service does not track all give no status.
        if (cacheService == null || uri == null || !cacheService.hasItem(uri)) {
            return 0;
        }
        CacheItem.CacheState state = cacheService.getItem(uri).state;
        if (state == CacheItem.CacheState.QUEUED) {
            return R.string.status_queued;
        } else if (state == CacheItem.CacheState.DOWNLOADING) {
            return R.string.status_downloading;
        }
        return cacheService.isItemCached(uri) ? R.string.status_downloaded : 0;
    }
}
