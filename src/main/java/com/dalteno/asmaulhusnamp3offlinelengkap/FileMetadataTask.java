package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags, executed with a file path or a URL. Delivers an item holding the title,
 * artist, album and year (null where a tag is missing), or null when the track can't be read.
 */
class FileMetadataTask extends TrackInfoTask<String, AudioItem>
{
   FileMetadataTask(MetadataTaskCallback<AudioItem> callback)
   {
      super(callback);
   }

   @Override
   protected AudioItem doInBackground(String... names)
   {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();

      try
      {
         // A path is read directly, a URL through the retriever's HTTP source.
         if (names[0].contains("://"))
         {
            retriever.setDataSource(names[0], new HashMap<String, String>());
         }
         else
         {
            retriever.setDataSource(names[0]);
         }

         return (readTags(retriever));
      }
      catch (RuntimeException e)
      {
         return (null);
      }
      finally
      {
         release(retriever);
      }
   }

   /**
    * The tags of the retriever's data source, in an item of their own.
    */
   static AudioItem readTags(MediaMetadataRetriever retriever)
   {
      AudioItem tags = new AudioItem();
      tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      return (tags);
   }

   static void release(MediaMetadataRetriever retriever)
   {
      try
      {
         retriever.release();
      }
      catch (IOException e)
      {
         // Nothing more to free.
      }
   }
}
