/*
 * Binds a RecyclerView to a Playlist: each row shows one item's title and description, and the row
 * at the current index is highlighted with an icon for playerState. Taps go to the click listener
 * by adapter position. A long press first lets the context-menu listener fill the menu, then adds
 * fixed play and download actions, each tagged with the row position as its item id. setPlaylist
 * refreshes every row; changes made inside the same playlist object show only after the caller
 * notifies the adapter.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalteno.asmaulhusnamp3offlinelengkap.AudioService.PlaybackState;

/**
 * Shows a playlist's tracks, one row each, with the current track marked by its play state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
   public interface TrackClickListener
   {
      void onTrackClicked(int position);
   }

   public interface TrackContextMenuListener
   {
      /**
       * Fills the context menu of the row at the position; the adapter adds the row actions
       * after it.
       */
      void onCreateTrackContextMenu(ContextMenu menu, int position);
   }

   /**
    * May be null, in which case the list shows no rows, so onBindViewHolder is never called.
    */
   public Playlist playlist;
   private final LayoutInflater inflater;
   private final TrackClickListener trackClickListener;
   private final TrackContextMenuListener trackContextMenuListener;

   public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
                          TrackContextMenuListener trackContextMenuListener, Playlist playlist)
   {
      this.inflater = LayoutInflater.from(context);
      this.trackClickListener = trackClickListener;
      this.trackContextMenuListener = trackContextMenuListener;
      this.playlist = playlist;
   }

   public void setPlaylist(Playlist playlist)
   {
      this.playlist = playlist;
      notifyDataSetChanged();
   }

   @Override
   public int getItemCount()
   {
      return ((playlist != null) ? playlist.size() : 0);
   }

   @Override
   public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      return (new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false)));
   }

   @Override
   public void onBindViewHolder(TrackViewHolder holder, int position)
   {
      // For a position outside the playlist, item is null, so the row shows the no-title text and
      // hides the description.
      AudioItem item = playlist.getItem(position);
      String title = (item != null) ? item.title : null;
      String description = (item != null) ? item.description : null;

      if ((title != null) && (title.length() > 0))
      {
         holder.titleView.setText(title);
      }
      else
      {
         holder.titleView.setText(R.string.track_has_no_title);
      }

      // Set even when null or empty, so a recycled row never keeps an earlier track's text before
      // it is hidden.
      holder.descriptionView.setText(description);
      holder.descriptionView.setVisibility(((description != null) && (description.length() > 0)) ?
                                           View.VISIBLE : View.GONE);

      // The current track's row is activated (highlighted) and its mark shows the play state; the
      // mark's tint is selected while the track plays.
      boolean current = (position == playlist.getCurrentIndex());
      PlaybackState state = playlist.playerState;
      // Set for every row, and not only the current one, because holders are reused and would
      // otherwise stay highlighted.
      holder.itemView.setActivated(current);

      if (current)
      {
         if (state == PlaybackState.Paused)
         {
            holder.stateView.setImageResource(R.drawable.ic_pause_black_24dp);
         }
         else if (state == PlaybackState.Stopped)
         {
            holder.stateView.setImageResource(R.drawable.ic_stop_black_24dp);
         }
         else
         {
            // Any state other than Paused or Stopped, including Playing, shows the play arrow.
            holder.stateView.setImageResource(R.drawable.ic_play_arrow_black_24dp);
         }

         holder.stateView.setSelected(state == PlaybackState.Playing);
         holder.stateView.setVisibility(View.VISIBLE);
      }
      else
      {
         // Cleared on reuse, since this holder may have shown the current track before. INVISIBLE
         // rather than GONE keeps the icon's space, so text lines up on every row.
         holder.stateView.setSelected(false);
         holder.stateView.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Adds the row actions that the activity handles by group id, with the position as item id:
    * the download actions for a remote file that is not a stream, and play, pause, stop and rewind
    * for every track.
    */
   private void addRowActions(ContextMenu menu, int position)
   {
      // No item, or no playlist, means no actions are added.
      AudioItem item = (playlist != null) ? playlist.getItem(position) : null;

      if (item == null)
      {
         return;
      }

      // The download group ids are Menu.FIRST + 10, 11, 12 and 18; the activity tells the actions
      // apart by group id and finds the track from the position passed as the item id.
      if (item.isDownloadable() && (!item.type.isStream()))
      {
         menu.add(Menu.FIRST + 10, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
         menu.add(Menu.FIRST + 11, position, Menu.NONE, R.string.audio_context_menu_download);
         menu.add(Menu.FIRST + 12, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
         menu.add(Menu.FIRST + 18, position, Menu.NONE, R.string.audio_context_menu_delete_download);
      }

      menu.add(Menu.FIRST + 13, position, Menu.NONE, R.string.audio_context_menu_play);
      menu.add(Menu.FIRST + 15, position, Menu.NONE, R.string.audio_context_menu_pause);
      menu.add(Menu.FIRST + 16, position, Menu.NONE, R.string.audio_context_menu_stop);
      menu.add(Menu.FIRST + 17, position, Menu.NONE, R.string.audio_context_menu_rewind);
   }

   class TrackViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener
   {
      final TextView titleView;
      final TextView descriptionView;
      final TintableImageView stateView;

      TrackViewHolder(View view)
      {
         super(view);
         titleView = view.findViewById(R.id.track_row_title);
         descriptionView = view.findViewById(R.id.track_row_description);
         stateView = view.findViewById(R.id.track_row_state);
         view.setOnClickListener(this);
         // A long press opens the row's context menu.
         view.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View view)
      {
         // NO_POSITION occurs while the row is being removed or the data is changing; the tap is
         // then dropped.
         int position = getAdapterPosition();

         if (position != RecyclerView.NO_POSITION)
         {
            trackClickListener.onTrackClicked(position);
         }
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
      {
         int position = getAdapterPosition();

         // Without a position the menu stays empty, because neither the listener nor the row
         // actions are asked.
         if (position == RecyclerView.NO_POSITION)
         {
            return;
         }

         trackContextMenuListener.onCreateTrackContextMenu(menu, position);
         addRowActions(menu, position);
      }
   }
}
