package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.content.Context;

/**
 * Facts about the app itself.
 */
final class AppInfo
{
   private AppInfo()
   {
   }

   /**
    * The index of the app's colour scheme. The app has one, its theme AppTheme, so the index is 0.
    */
   static int getAppColorIndex(Context context)
   {
      return (0);
   }

   /**
    * The app's label from the manifest; the one colour scheme has no name of its own.
    */
   static String getAppName(Context context, int colorIndex)
   {
      return (context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
   }
}
