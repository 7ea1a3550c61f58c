package com.mivorio.dev102374.app327326;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. A row layout holds TextViews title_text and description_text,
 * a View current_mark shown on the playlist's current track, and, where a cache is given, a
 * TextView status_text with the cache state of remote files the cache has a record of.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.RowHolder> {

    /** Told the position of a tapped row. */
    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    /**
     * Fills a row's context menu: items added as menu.add(action, position, ...) reach the
     * activity's onContextItemSelected.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** Marks a screen that colors its own controls (see MivorioActivity.applyThemeColors). */
    public interface ColorChangeListener {
    }

    /** Marks a screen that acts on its rows through their context menu. */
    public interface ItemActionListener {
    }

    private final Context context;
    private final ContextMenuListener contextMenuListener;
    private final ItemSelectListener itemSelectListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheHelper cache;

    public EpisodeAdapter(Context context, ContextMenuListener contextMenuListener,
                          ItemSelectListener itemSelectListener, Playlist playlist, int rowLayout) {
        this(context, contextMenuListener, itemSelectListener, playlist, null, rowLayout);
    }

    public EpisodeAdapter(Context context, ContextMenuListener contextMenuListener,
                          ItemSelectListener itemSelectListener, Playlist playlist, CacheHelper cache,
                          int rowLayout) {
        this.context = context;
        this.contextMenuListener = contextMenuListener;
        this.itemSelectListener = itemSelectListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** A null cache hides the cache state. */
    public void setCache(CacheHelper cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** @return the playlist's item at the position, or null */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        setText(holder.description, item.description);
        if (holder.currentMark != null) {
            holder.currentMark.setVisibility(
                    playlist.getCurrentIndex() == position ? View.VISIBLE : View.INVISIBLE);
        }
        if (holder.status != null) {
            CacheItem.CacheState state = cache != null && item.isRemote() && !item.isLiveStream()
                    ? cache.getStatus(item.url) : CacheItem.CacheState.NONE;
            setText(holder.status, state != CacheItem.CacheState.NONE ? state.getDisplayText(context) : null);
        }
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;
        final View currentMark;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            status = (TextView) row.findViewById(R.id.status_text);
            currentMark = row.findViewById(R.id.current_mark);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                itemSelectListener.onItemSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
