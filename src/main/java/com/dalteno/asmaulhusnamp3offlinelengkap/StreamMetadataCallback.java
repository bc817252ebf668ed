package com.dalteno.asmaulhusnamp3offlinelengkap;

/**
 * Shows a stream's status in the activity's track info dialog.
 */
class StreamMetadataCallback implements MetadataTaskCallback<IcecastMetadata>
{
   private final Audio184213 activity;
   private final AudioItem audioItem;

   StreamMetadataCallback(Audio184213 activity, AudioItem audioItem)
   {
      this.activity = activity;
      this.audioItem = audioItem;
   }

   @Override
   public void onMetadataReady(IcecastMetadata metadata)
   {
      if (metadata == null)
      {
         // Remembered, so the next time this stream's dialog opens at once without a lookup.
         activity.lastBadHtml = audioItem.name;
         metadata = IcecastMetadata.empty();
      }

      activity.showTrackInfo(audioItem, metadata);
   }
}
