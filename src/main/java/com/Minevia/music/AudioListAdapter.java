/*
 * Binds a Playlist to RecyclerView rows and passes row taps and long-press menus to listeners by
 * adapter position. The playlist is read on every bind; the current track is shown in bold with
 * its marker visible. setPlaylist swaps the list and redraws all rows. The row holder works out
 * the position for clicks and menus, so the listeners only ever see a position.
 */
package com.Minevia.music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: each shows its track's title, and the current track is marked. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Can be assigned directly, but only setPlaylist tells the RecyclerView to redraw.
     */
    public Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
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
        // A null playlist shows an empty list, so the adapter works before a playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the uri; a null item shows an empty row.
        String title = item == null ? "" : (item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean current = playlist.isCurrentIndex(position);

        holder.title.setText(title);
        // Typeface and marker are set on every bind, since a recycled row keeps the state of the
        // row it last showed.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.marker.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView marker;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            marker = row.findViewById(R.id.row_current);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than bind time, so it stays right
                    // after items move; NO_POSITION means the row has no current place in the
                    // list, and the click is dropped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && clickListener != null) {
                        clickListener.onTrackClick(position);
                    }
                }
            });

            // A long press opens the context menu; its items go to the activity's onContextItemSelected.
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                    int position = getAdapterPosition();
                    // Same position check as for clicks; without a position, the menu is left as
                    // the system built it.
                    if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                        contextMenuListener.onCreateTrackContextMenu(menu, position);
                    }
                }
            });
        }
    }
}
