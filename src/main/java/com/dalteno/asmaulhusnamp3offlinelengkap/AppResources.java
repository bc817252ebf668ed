package com.dalteno.asmaulhusnamp3offlinelengkap;

/**
 * The app's resources that its views read by index.
 */
final class AppResources
{
   private AppResources()
   {
   }

   /**
    * The attribute sets of the app's custom views, as declared in res/values/attrs.xml.
    */
   static final class Styleables
   {
      private Styleables()
      {
      }

      /**
       * Index 0: duration.
       */
      static final int[] SlidingPanel = R.styleable.SlidingPanel;

      /**
       * Index 0: tint.
       */
      static final int[] TintableImageView = R.styleable.TintableImageView;
   }
}
