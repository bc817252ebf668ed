package com.dalteno.asmaulhusnamp3offlinelengkap;

/**
 * The status of a stream as its server reports it.
 */
class IcecastMetadata
{
   /**
    * Stands for a stream without status; showTrackInfo tells it apart by identity.
    */
   private static final IcecastMetadata EMPTY = new IcecastMetadata("");
   /**
    * Non-zero when the server has a source for the stream.
    */
   int online;
   int currentListeners, uniqueListeners, peakListeners, maxListeners;
   /**
    * In kbps.
    */
   int bitrate;
   private final String streamName;

   IcecastMetadata(String streamName)
   {
      this.streamName = streamName;
   }

   static IcecastMetadata empty()
   {
      return (EMPTY);
   }

   /**
    * The title the stream is playing now; empty when the server gives none.
    */
   String getStreamName()
   {
      return (streamName);
   }
}
