/*
 * Rows are read straight from the Playlist the adapter holds, so a change of its current index or
 * playback state shows only once the screen asks for a redraw, as setPlaylist does. Each RowHolder
 * forwards its tap and its context menu to the two listeners, which are called without a null
 * check, so both must be set.
 */
package com.dorvivia.IslamicDuaMp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item: title, description, and on the current row whether it plays or is
 * paused. A tap and a long press are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface TrackClickListener {
		void onTrackClicked(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * The layout must hold the views row_title, row_description and row_state, which RowHolder
	 * looks up and casts.
	 */
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn, since the new playlist may differ in size and order.
		notifyDataSetChanged();
	}

	/** The item on a row, or null for a position the playlist does not hold. */
	public AudioItem getItem(int position) {
		return (playlist != null && playlist.isValidIndex(position)) ? playlist.itemAt(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// An empty description is removed from the layout, so the title row takes less height.
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		// Only the current row shows a state. With currentIndex 2 and Paused, row 2 gets the
		// paused icon and all others get null and hide it. The playlist is never null here,
		// because getItemCount gives 0 rows without one.
		AudioService.PlaybackState state = position == playlist.currentIndex() ? playlist.playbackState : null;
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
			holder.state.setImageResource(R.drawable.ic_row_playing);
			holder.state.setVisibility(View.VISIBLE);
		}
		else if (state == AudioService.PlaybackState.Paused) {
			holder.state.setImageResource(R.drawable.ic_row_paused);
			holder.state.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE keeps the icon's space, so row text stays in line across all rows.
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			state = (ImageView) itemView.findViewById(R.id.row_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// While an update is pending, the position can be RecyclerView.NO_POSITION (-1), for
			// which getItem returns null.
			clickListener.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
