package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags, executed with the asset's file descriptor, which it closes.
 * Delivers what FileMetadataTask does.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, AudioItem>
{
   AssetMetadataTask(MetadataTaskCallback<AudioItem> callback)
   {
      super(callback);
   }

   @Override
   protected AudioItem doInBackground(AssetFileDescriptor... descriptors)
   {
      AssetFileDescriptor descriptor = descriptors[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();

      try
      {
         // The asset is a stretch of the package file, so the retriever gets its offset and length.
         retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                 descriptor.getLength());
         return (FileMetadataTask.readTags(retriever));
      }
      catch (RuntimeException e)
      {
         return (null);
      }
      finally
      {
         FileMetadataTask.release(retriever);

         try
         {
            descriptor.close();
         }
         catch (IOException e)
         {
            // The descriptor is of no further use either way.
         }
      }
   }
}
