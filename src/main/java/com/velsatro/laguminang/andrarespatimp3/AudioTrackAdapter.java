/*
 * Adapts a Playlist to a RecyclerView, one row per track. Row count and contents come from the
 * playlist each time; a null playlist shows no rows. Each row's views are made once in
 * onCreateViewHolder, and its tap and long-press listeners are attached there too.
 * onBindViewHolder refills a row whenever it is reused for another position. Taps and context
 * menus go back to the two listeners with the row's position at that moment, and the caller
 * decides what to do with it.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item with its title and description; the current track's row is selected
 * and its title bold. A tap plays the row, a long press opens its context menu.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.row_title);
            descriptionView = (TextView)itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Not final: setPlaylist swaps it. May be null; every read below allows for that.
     */
    private Playlist playlist;

    public AudioTrackAdapter(Context context, OnTrackClickListener clickListener,
                             OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the old and new lists may differ in any position or length.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // A null playlist gives null. An out-of-range position also gives null, through
        // Playlist.getItem.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder. The position is read when the event fires, not
        // when the listener is made, so a holder reused for another row reports its new row. If
        // the row has been removed, getAdapterPosition gives RecyclerView.NO_POSITION, and that
        // value reaches the listener unchanged.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Depends on the playlist's cursor, so after the current track changes the caller must
        // redraw the affected rows.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        holder.titleView.setText((item != null) ? item.title : "");
        // Both typefaces are set because holders are reused. A row once bold would stay bold
        // unless it is set back to NORMAL here.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText((item != null) ? item.description : "");
        // Cleared as well as set, for the same reuse reason as the typeface.
        holder.itemView.setSelected(current);
    }
}
