package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.os.AsyncTask;

/**
 * A track info lookup: reads the metadata off the main thread and hands it to the callback on the
 * main thread. A cancelled task delivers nothing, because AsyncTask then calls onCancelled instead
 * of onPostExecute.
 */
abstract class TrackInfoTask<Params, Metadata> extends AsyncTask<Params, Void, Metadata>
{
   private final MetadataTaskCallback<Metadata> callback;

   TrackInfoTask(MetadataTaskCallback<Metadata> callback)
   {
      this.callback = callback;
   }

   @Override
   protected void onPostExecute(Metadata metadata)
   {
      callback.onMetadataReady(metadata);
   }
}
