package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the app's screens: it sets the subclass's layout, makes the layout's toolbar the
 * action bar, shows Up when a parent screen can be reached, and tells the subclass the toolbar's
 * colours once they are known.
 */
public abstract class AndromoActivity extends FragmentActivity
{
   /**
    * Answers whether an activity's parent screen can be reached. One instance is shared by all
    * instances of an activity class, so the class names are only looked up once.
    */
   public static class SharedState
   {
      /**
       * Reachability by activity class name.
       */
      private final Map<String, Boolean> reachable = new HashMap<>();

      /**
       * Whether one of the activity's parent classes exists in the app, so that Up can lead
       * there.
       *
       * @param activity the activity asking
       * @param style    the app's navigation style; the app has one, so it does not change the
       *                 answer
       */
      public boolean isReachable(Activity activity, String style)
      {
         String key = activity.getClass().getName();
         Boolean answer = reachable.get(key);

         if (answer == null)
         {
            answer = (findParentClass(activity) != null);
            reachable.put(key, answer);
         }

         return (answer);
      }
   }

   /**
    * The first class of the activity's parent class names that is an activity of the app other
    * than itself, or null.
    */
   static Class<?> findParentClass(Activity activity)
   {
      if (!(activity instanceof AndromoActivity))
      {
         return (null);
      }

      String[] names = ((AndromoActivity)activity).getParentClassNamesArray();

      if (names != null)
      {
         for (String name : names)
         {
            if ((name == null) || (name.length() == 0) || name.equals(activity.getClass().getName()))
            {
               continue;
            }

            try
            {
               Class<?> parent = Class.forName(name, false, activity.getClassLoader());

               if (Activity.class.isAssignableFrom(parent))
               {
                  return (parent);
               }
            }
            catch (ClassNotFoundException e)
            {
               // Not part of this app; try the next name.
            }
         }
      }

      return (null);
   }

   /**
    * Sets the activity's layout; called first thing in onCreate.
    */
   protected abstract void setContentView();

   /**
    * Whether the base colours the window's status bar with the toolbar's colour.
    */
   protected abstract boolean getHandleCustomWindowColor();

   /**
    * The class names of the screens that Up may lead to, most wanted first.
    */
   public abstract String[] getParentClassNamesArray();

   protected abstract boolean isParentReachable();

   /**
    * Whether the layout's toolbar (id toolbar) is made the action bar.
    */
   protected abstract boolean isToolbarEnabled();

   /**
    * Whether the screen shows the details of one item rather than a list.
    */
   protected abstract boolean isDetailActivity();

   /**
    * The kind of screen, as an analytics report would name it.
    */
   protected abstract String getActivityTypeForAnalytics();

   /**
    * Called after onCreate with the toolbar's background colour and the colour of its text and
    * icons, both from the theme; -1 stands for a colour the theme does not give.
    */
   protected void onToolbarSwatchReady(int swatch, int alternateColor)
   {
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView();

      if (isToolbarEnabled())
      {
         Toolbar toolbar = findViewById(R.id.toolbar);

         if (toolbar != null)
         {
            setActionBar(toolbar);
            ActionBar actionBar = getActionBar();

            if ((actionBar != null) && isParentReachable())
            {
               actionBar.setDisplayHomeAsUpEnabled(true);
            }
         }
      }
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState)
   {
      super.onPostCreate(savedInstanceState);

      // The subclass has laid out all its views by now, so it can colour them.
      int swatch = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
      int alternateColor = -1;
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0)
      {
         alternateColor = ThemeUtils.colorOf(ThemeUtils.themedContext(this, toolbarTheme));
      }

      if (getHandleCustomWindowColor() && (swatch != -1))
      {
         getWindow().setStatusBarColor(swatch);
      }

      onToolbarSwatchReady(swatch, alternateColor);
   }

   /**
    * Shows the string as the title of the toolbar and of the activity.
    */
   protected void setToolbarTitle(int resId)
   {
      setTitle(resId);
      ActionBar actionBar = getActionBar();

      if (actionBar != null)
      {
         actionBar.setTitle(resId);
      }
   }

   /**
    * The base's part of the options menu, after the subclass has inflated its items: unless
    * keepIconColors, the items' icons take the toolbar's text colour so they show on the
    * toolbar. The base has no items of its own.
    */
   public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean keepIconColors)
   {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

      if ((!keepIconColors) && (toolbarTheme != 0))
      {
         Context toolbarContext = ThemeUtils.themedContext(this, toolbarTheme);
         int color = ThemeUtils.colorOf(toolbarContext);

         for (int i = 0; i < menu.size(); i++)
         {
            Drawable icon = menu.getItem(i).getIcon();

            if (icon != null)
            {
               icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
         }
      }

      return (super.onCreateOptionsMenu(menu));
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Up leads to the parent screen, which is brought to the front.
      if ((item.getItemId() == android.R.id.home) && isParentReachable())
      {
         Class<?> parent = findParentClass(this);

         if (parent != null)
         {
            Intent intent = new Intent(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return (true);
         }
      }

      return (super.onOptionsItemSelected(item));
   }
}
