/*
 * Binds a Playlist to a RecyclerView as one text row per track, and hands each tap or long press
 * on a row to the listener given at construction, together with that row's adapter position. When
 * building a row's title, an empty or missing title falls back to the track's uri. The playlist's
 * current index is drawn bold, selected and on a faint accent background.
 */
package com.Solleren.NehaKakkarJukebox;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, showing its title (its uri when it has none), with the current track
 * marked. A tap selects the track; a long press opens the track menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;

    private final TrackSelectListener selectListener;

    private final TrackMenuListener menuListener;

    /**
     * Package-visible and may be null; getItemCount then reports no rows, so onBindViewHolder
     * never runs against a null playlist.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist can differ in size as well as in which track
        // is current.
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setText(title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.titleView.setSelected(current);
        // Masking with 0x40FFFFFF keeps the accent's RGB and cuts an opaque alpha to 0x40, so
        // 0xFFFF4081 becomes 0x40FF4081. Rows that are not current get 0, a transparent
        // background, which also clears a recycled holder that once showed the current track.
        holder.titleView.setBackgroundColor(current ? ThemeUtils.resolveColor(context, R.attr.colorAccent) & 0x40FFFFFF : 0);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            itemView.setOnClickListener(this);
            // Registering for context menus makes a long press on the row reach
            // onCreateContextMenu below, which builds the track menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public final void onClick(View view) {
            // getAdapterPosition accounts for changes not yet laid out, and is
            // RecyclerView.NO_POSITION for a row no longer bound to data, so listeners may receive
            // -1.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
