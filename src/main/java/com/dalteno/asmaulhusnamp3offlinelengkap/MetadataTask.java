package com.dalteno.asmaulhusnamp3offlinelengkap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a stream from the Shoutcast server's plain status page "/7.html", executed
 * with the stream's URL. The page holds one line of comma-separated values: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate and song title, possibly
 * wrapped in HTML tags. Delivers null when the page can't be read.
 */
class MetadataTask extends TrackInfoTask<String, IcecastMetadata>
{
   private static final int TIMEOUT_MILLISECS = 15000;

   MetadataTask(MetadataTaskCallback<IcecastMetadata> callback)
   {
      super(callback);
   }

   @Override
   protected IcecastMetadata doInBackground(String... urls)
   {
      try
      {
         URL streamUrl = new URL(urls[0]);
         // The status page sits at the root of the server that serves the stream.
         URL statusUrl =
            new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
         HttpURLConnection connection = (HttpURLConnection)statusUrl.openConnection();

         try
         {
            // A Shoutcast server sends the stream itself instead of the page to clients that
            // don't look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
               return (null);
            }

            StringBuilder page = new StringBuilder();
            BufferedReader reader =
               new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

            try
            {
               String line;

               while ((line = reader.readLine()) != null)
               {
                  page.append(line);
               }
            }
            finally
            {
               reader.close();
            }

            return (parseStatus(page.toString()));
         }
         finally
         {
            connection.disconnect();
         }
      }
      catch (IOException e)
      {
         return (null);
      }
   }

   /**
    * For example "<html><body>3,1,9,100,2,128,Song, Part 1</body></html>" gives 3 listeners
    * (2 unique), online, peak 9, maximum 100, 128 kbps and the song title "Song, Part 1"; null
    * when fewer than seven values or a number that doesn't parse.
    */
   private static IcecastMetadata parseStatus(String page)
   {
      // The song title is last and may hold commas itself.
      String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

      if (values.length < 7)
      {
         return (null);
      }

      try
      {
         IcecastMetadata metadata = new IcecastMetadata(values[6].trim());
         metadata.currentListeners = Integer.parseInt(values[0].trim());
         metadata.online = Integer.parseInt(values[1].trim());
         metadata.peakListeners = Integer.parseInt(values[2].trim());
         metadata.maxListeners = Integer.parseInt(values[3].trim());
         metadata.uniqueListeners = Integer.parseInt(values[4].trim());
         metadata.bitrate = Integer.parseInt(values[5].trim());
         return (metadata);
      }
      catch (NumberFormatException e)
      {
         return (null);
      }
   }
}
