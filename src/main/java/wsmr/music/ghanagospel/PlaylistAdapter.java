/*
 * Binds a Playlist to RecyclerView rows. Each row shows an item's title, and when it is the
 * current index the title is bold and the playback state's name is shown. Each holder passes taps
 * and context-menu creation to the two listeners given at construction, with the row's adapter
 * position as the index. setPlaylist swaps the data and redraws every row; while the playlist is
 * null the list has no rows.
 */
package wsmr.music.ghanagospel;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: its title, and for the current track the playback state as well. A tap plays
 * the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * which is the row's adapter position, read when the tap happens; RecyclerView gives
     * NO_POSITION (-1) for a row that is already removed but not yet laid out.
     */
    public interface TrackClickListener {
        void onTrackClicked(int which);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int which);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Package-private and replaced by setPlaylist; null means no rows, so onBindViewHolder never
     * reads it then.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // An empty or null title falls back to the uri, e.g. title "" and uri "a.mp3" shows
        // "a.mp3".
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Typeface and state are set for every row because holders are reused: a recycled holder
        // would otherwise keep an earlier row's bold title and state.
        holder.state.setText(current ? playlist.playbackState.name() : "");
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            state = (TextView) itemView.findViewById(R.id.track_row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
