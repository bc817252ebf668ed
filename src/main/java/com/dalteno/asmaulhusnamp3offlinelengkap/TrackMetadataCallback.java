package com.dalteno.asmaulhusnamp3offlinelengkap;

/**
 * Shows a file's tags in the activity's track info dialog: the tagged title (the item's title
 * when untagged), artist, album and year, and the item's description.
 */
class TrackMetadataCallback implements MetadataTaskCallback<AudioItem>
{
   private final Audio184213 activity;
   private final AudioItem audioItem;

   TrackMetadataCallback(Audio184213 activity, AudioItem audioItem)
   {
      this.activity = activity;
      this.audioItem = audioItem;
   }

   @Override
   public void onMetadataReady(AudioItem tags)
   {
      if (tags == null)
      {
         // An unreadable file gets the dialog of the item alone.
         activity.showTrackInfo(audioItem, IcecastMetadata.empty());
         return;
      }

      // showTrackInfo would blank the tags, so the dialog is set up here the same way.
      activity.trackInfoTask = null;
      activity.gettingTrackInfo = null;
      activity.removeDialog(Audio184213.DIALOG_BUFFERING);
      activity.trackInfoTitle =
         ((tags.title != null) && (tags.title.length() > 0)) ? tags.title : audioItem.title;
      activity.trackInfoArtist = tags.artist;
      activity.trackInfoAlbum = tags.album;
      activity.trackInfoYear = tags.year;
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = audioItem.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(Audio184213.DIALOG_TRACK_INFO);
   }
}
