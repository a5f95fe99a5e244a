/*
 * Binds each track of a Playlist to a row view with a title and a description. It forwards a row
 * tap or a context-menu request to the listeners given to the constructor, passing the row's
 * index. The adapter reads the playlist it holds on each bind, so a change of playlist goes
 * through setPlaylist, which asks the list to redraw every row.
 */
package com.lorralio.sariswas;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a row per track; a tap and a long press reach the screen's listeners. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
	interface OnItemClickListener
	{
		void onItemClick(int index);
	}

	interface OnItemContextListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		TrackViewHolder(View view)
		{
			super(view);
			title = (TextView) view.findViewById(R.id.track_row_title);
			description = (TextView) view.findViewById(R.id.track_row_description);
		}
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextListener contextListener;
	Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextListener contextListener, Playlist playlist)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, final int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// The current track is shown in bold.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// An empty or null description hides its view, so the row shrinks to the title alone.
		holder.description.setVisibility((item.description != null && item.description.length() > 0) ? View.VISIBLE : View.GONE);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is the one captured at bind time, so both listeners get the row's
				// index as it was when bound.
				clickListener.onItemClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				contextListener.onCreateItemContextMenu(menu, position);
			}
		});
	}

	@Override
	public int getItemCount()
	{
		// With no playlist yet, the list shows no rows.
		return (playlist != null) ? playlist.size() : 0;
	}
}
