package com.valvaLin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a Playlist in the row layout a screen gives it, the current track marked
 * as activated, with each track's cache state. A tap on a row and the row's context menu are
 * handed to the screen, the menu with the cache items that fit the track (groups 11-19 of the
 * screens' onContextItemSelected) added first.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        /** position is RecyclerView.NO_POSITION (-1) for a row that is no longer bound. */
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        /** Adds the items of the row's context menu; their selection reaches onContextItemSelected. */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    /** Redraws the rows while the list is on screen when AudioCacheService reports a new cache state or has loaded its map. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.example.player.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
        }
    };

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * The track's entry in the cache map that AudioCacheService keeps current: the screens make
     * "audio_cache.dat" current when they bind it, and their cache-sync task writes to it too.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView view) {
        view.addOnAttachStateChangeListener(windowListener);
        if (ViewCompat.isAttachedToWindow(view))
            windowListener.onViewAttachedToWindow(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        view.removeOnAttachStateChangeListener(windowListener);
        windowListener.onViewDetachedFromWindow(view);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        String state = "";
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            CacheItem cached = getCacheItem(item);
            state = context.getResources().getStringArray(R.array.cache_states)[
                    (cached.downloaded ? CacheItem.State.DOWNLOADED : cached.state).ordinal()];
        }
        holder.status.setText(state);
        holder.status.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The cache groups that fit a downloadable, non-live track's cache state; the item id is the track index. */
    private void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null || !item.isDownloadable() || item.type.isLiveStream())
            return;
        CacheItem cached = getCacheItem(item);
        if (cached.state == CacheItem.State.QUEUED || cached.state == CacheItem.State.DOWNLOADING) {
            menu.add(13, position, 0, R.string.cache_menu_cancel_download);
        } else if (!cached.downloaded) {
            menu.add(11, position, 0, R.string.cache_menu_download_and_play);
            menu.add(12, position, 0, R.string.cache_menu_download);
        }
        if (cached.downloaded)
            menu.add(14, position, 0, R.string.cache_menu_play);
        else
            menu.add(15, position, 0, R.string.cache_menu_stream);
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.cache_menu_rewind_and_pause);
            menu.add(17, position, 0, R.string.cache_menu_rewind_and_stop);
        }
        menu.add(18, position, 0, R.string.cache_menu_make_priority);
        if (cached.downloaded)
            menu.add(19, position, 0, R.string.cache_menu_delete);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        final TextView title, description, status;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            addCacheItems(menu, getAdapterPosition());
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            for (int i = 0; i < menu.size(); i++)
                menu.getItem(i).setOnMenuItemClickListener(this);
        }

        /** Hands the selection to the screen, whichever window shows the menu. */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return context instanceof Activity && ((Activity) context).onContextItemSelected(item);
        }
    }
}
