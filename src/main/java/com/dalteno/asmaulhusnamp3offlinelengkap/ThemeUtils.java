package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
final class ThemeUtils
{
   private ThemeUtils()
   {
   }

   /**
    * The resource the theme's attribute points to, for example the style of R.attr.toolbar_theme;
    * 0 when the theme does not set it.
    */
   static int resolveAttr(Context context, int attr)
   {
      TypedArray a = context.obtainStyledAttributes(new int[] { attr });

      try
      {
         return (a.getResourceId(0, 0));
      }
      finally
      {
         a.recycle();
      }
   }

   /**
    * The context with the given theme laid over its own.
    */
   static Context themedContext(Context context, int themeResId)
   {
      return (new ContextThemeWrapper(context, themeResId));
   }

   /**
    * The colour of text in the context's theme (its primary text colour).
    */
   static int colorOf(Context context)
   {
      TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });

      try
      {
         return (a.getColor(0, Color.BLACK));
      }
      finally
      {
         a.recycle();
      }
   }

   /**
    * The colour as the context's theme dims disabled things: its alpha scaled by the theme's
    * disabledAlpha (one half when the theme has none).
    */
   static int dimmedColorOf(Context context, int color)
   {
      TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
      float disabledAlpha;

      try
      {
         disabledAlpha = a.getFloat(0, 0.5f);
      }
      finally
      {
         a.recycle();
      }

      int alpha = Math.round(Color.alpha(color) * disabledAlpha);
      return ((alpha << 24) | (color & 0x00FFFFFF));
   }

   /**
    * The colour the theme's attribute gives, or -1 when the theme does not set it.
    */
   static int resolveColor(Context context, int attr)
   {
      TypedArray a = context.obtainStyledAttributes(new int[] { attr });

      try
      {
         return (a.hasValue(0) ? a.getColor(0, -1) : -1);
      }
      finally
      {
         a.recycle();
      }
   }
}
