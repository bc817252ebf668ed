package com.dalteno.asmaulhusnamp3offlinelengkap;

/**
 * Receives the result of a track info task on the main thread.
 */
interface MetadataTaskCallback<Metadata>
{
   /**
    * @param metadata what the task read, or null when it could not be read.
    */
   void onMetadataReady(Metadata metadata);
}
