/*
 * Feeds a RecyclerView from a Playlist. getItemCount sizes the list, onCreateViewHolder inflates a
 * row, and onBindViewHolder fills it, setting the bold type, background and a state marker only on
 * the row at the playlist's current index. Each RowHolder registers itself for taps and
 * context-menu creation, and passes its adapter position to the listeners given to the
 * constructor.
 */
package oblanix.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track marked with the
 * playlist's playback state. A tap and a long press on a row go to the two listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClicked(int itemNumber);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemNumber);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Setting this field directly, rather than through setPlaylist, does not make the RecyclerView
     * rebind its rows.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this, rows bound from the old playlist stay on screen.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder, which reads playlist without a
        // null check, is never reached.
        return playlist != null ? playlist.count() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row layout's parameters apply, but attachToRoot is false
        // because the RecyclerView attaches the row itself.
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = position == playlist.getCurrentIndex();
        // A null or empty title falls back to the track's uri.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;

        // Any playback state other than Playing or Paused leaves the current title without a
        // prefix.
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
            title = "\u25B6 " + title;
        } else if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
            title = "\u2016 " + title;
        }

        holder.title.setText(title);
        // Holders are reused, so both cases of each property are set; a row that was current gets
        // normal type and a transparent background when rebound to another track.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so an empty description takes no space.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.row_current) : Color.TRANSPARENT);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while data changes are pending, and
            // listeners receive it unchanged.
            if (itemClickListener != null) itemClickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
