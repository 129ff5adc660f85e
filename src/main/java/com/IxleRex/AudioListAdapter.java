/*
 * Binds a Playlist to a RecyclerView. The count and rows come from the playlist, which may be null
 * (no rows). setPlaylist swaps the playlist and redraws every row. Clicks and context-menu
 * creation on a row go to the two listeners from the constructor, with the row's current adapter
 * position. The caller's row layout must hold the views row_title, row_description and row_state.
 */
package com.IxleRex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title (the uri when the title is empty), description, and a play-state
 * mark on the current track.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(Context c, ItemClickListener click, ContextMenuListener menu, Playlist p, int rowLayout) {
		this.inflater = LayoutInflater.from(c);
		this.clickListener = click;
		this.menuListener = menu;
		this.playlist = p;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist p) {
		playlist = p;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int i) {
		return playlist != null ? playlist.getItem(i) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, not captured at creation, because a holder
				// is reused for other rows. It can be RecyclerView.NO_POSITION while the row is
				// being removed.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		RowHolder holder = (RowHolder) viewHolder;
		AudioItem item = getItem(position);
		// An item with a null or empty title shows its uri instead.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		holder.description.setText(item.description);
		// Only the current track shows the player's state. Every other row is treated as Stopped
		// and its mark hidden.
		AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlaybackState.Stopped;
		if (state == AudioService.PlaybackState.Paused) {
			holder.state.setImageResource(R.drawable.ic_pause);
			holder.state.setVisibility(View.VISIBLE);
		} else if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
			holder.state.setImageResource(R.drawable.ic_play);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE lets the row's layout close up the space. It is set on
			// every bind because holders are reused and may still show an earlier row's mark.
			holder.state.setVisibility(View.GONE);
		}
	}

	static final class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
		}
	}
}
