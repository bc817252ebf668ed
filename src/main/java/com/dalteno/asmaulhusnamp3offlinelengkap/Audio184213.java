/*
 * Drives an audio player screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next commands as Intents to a bound AudioService whose
 * playlist it keeps in step with its own. A second binding to AudioCacheService lets CacheSyncTask
 * walk the playlist in the background, clearing download flags for missing files, starting queued
 * downloads and copying the service's playback state into cache entries. Loading, expanding and
 * saving the playlist happen in Audio184213_PlaylistManager, and their results come back as
 * broadcasts, as do playback and cache events, to receivers registered in onStart and removed in
 * onStop. Shuffle and repeat modes are kept in shared preferences and copied onto both playlists.
 * Setting a track as ringtone, notification or alarm sound runs through WRITE_SETTINGS and storage
 * permission requests that carry the pending request code and track index in fields between
 * callbacks.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteno.asmaulhusnamp3offlinelengkap.AudioService.PlaybackState;
import com.dalteno.asmaulhusnamp3offlinelengkap.Playlist.ExpandMode;
import com.dalteno.asmaulhusnamp3offlinelengkap.Playlist.PlaylistExpander;
import com.dalteno.asmaulhusnamp3offlinelengkap.Playlist.RepeatMode;
import com.dalteno.asmaulhusnamp3offlinelengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity registers itself as click listener for the control buttons in onCreate and passes
 * itself to PlaylistAdapter as both track click and context menu listener in refreshPlaylistView,
 * so all control and row events arrive at the methods of this class.
 */
public class Audio184213
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
   /**
    * Default repeat mode; getRepeatMode passes its name as the preference default when nothing has
    * been stored yet.
    */
   private static final RepeatMode DEFAULT_REPEAT_MODE = RepeatMode.OFF;
   /**
    * Default shuffle mode; getShuffleMode passes its name as the preference default when nothing
    * has been stored yet.
    */
   private static final ShuffleMode DEFAULT_SHUFFLE_MODE = ShuffleMode.SEQUENTIAL;
   /**
    * Dialog id handed to showDialog; onCreateDialog and onPrepareDialog switch on it to build and
    * fill the track info dialog.
    */
   static final int DIALOG_TRACK_INFO = 2;
   /**
    * Dialog id for the indeterminate progress dialog that is shown while track metadata is being
    * fetched; preparing it is what starts the fetch.
    */
   static final int DIALOG_BUFFERING = 3;
   /**
    * File name sent as the FILENAME extra with every LOAD, EXPAND and SAVE request to the playlist
    * manager, so all three act on the same saved playlist.
    */
   private static final String PLAYLIST_NAME = "Audio184213_playlist.json";
   /**
    * Cache file name; cacheServiceConnection compares it with the cache service's default file
    * name to decide whether to save, load or use the cache as it is.
    */
   private static final String CACHE_NAME = "Audio184213_cache.dat";
   /**
    * Key for the repeat mode in the shared preferences file used by setRepeatMode and read back by
    * getRepeatMode; the value stored is the enum constant's name.
    */
   private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
   /**
    * Key for the shuffle mode, stored as the ShuffleMode constant's name by setShuffleMode and
    * read back by getShuffleMode.
    */
   private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
   /**
    * One day, the largest age of a saved playlist that is loaded without expanding it again.
    */
   private static final long NEW_PLAYLIST_MILLISECS = DateUtils.DAY_IN_MILLIS;
   private static boolean enabled = true;
   /**
    * -1 marks the index as not yet resolved; onCreate fills it from AppInfo, and the share actions
    * pass it to AppInfo.getAppName for the fallback share text.
    */
   int appColorIndex = -1;
   /**
    * Shared by all instances because it is static; isParentReachable asks it whether the parent
    * screen can be reached.
    */
   private static AndromoActivity.SharedState sharedState = new AndromoActivity.SharedState();

   /**
    * Request code for the system WRITE_SETTINGS panel; onActivityResult recognises the result by
    * it and retries the pending sound request.
    */
   private static final int GRANT_WRITE_SETTINGS = 50;
   /**
    * The three storage request codes double as the choice of sound type:
    * onRequestPermissionsResult and requestStorageThenSet map each to a RingtoneManager type
    * constant.
    */
   private static final int GRANT_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
   private static final int GRANT_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
   private static final int GRANT_WRITE_EXTERNAL_STORAGE_ALARM = 3;
   /**
    * -1 means no sound request is pending. requestWriteSettings and requestStorageThenSet set both
    * pending fields, and a refusal, a cancel, or a finished request puts both back to -1.
    */
   private int pendingRequestCode = -1;
   /**
    * Track index kept for the pending sound request, since the permission callbacks only carry the
    * request code.
    */
   private int pendingTrackIndex = -1;
   /**
    * Background color for the music controls, taken from the toolbar swatch in
    * onToolbarSwatchReady.
    */
   private int controlsBackgroundColor;
   /**
    * Player type read from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Single toast reused by showToast, so a new status replaces the text of the one already shown
    * instead of stacking toasts.
    */
   private Toast toast = null;
   /**
    * Replaced by applyToolbarTheme when the toolbar theme attribute resolves or a color is passed
    * in; used to tint the controls and the active shuffle and repeat indicators.
    */
   private int accentColor = -0x20000001;
   /**
    * Tint for inactive shuffle and repeat indicators, recomputed in applyToolbarTheme from the
    * accent color.
    */
   private int mutedColor = -0x20000001;
   /**
    * Set when the playback service connects and cleared only in onDestroy, so it can still hold
    * the service after an unbind; the methods that use it check it for null first.
    */
   private AudioService audioService;
   /**
    * Each receiver field is non-null only while its receiver is registered: onStart creates and
    * registers a receiver only when its field is null, and onStop unregisters it and sets the
    * field back to null.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   /**
    * serviceBound turns true on connection; serviceBindRequested stops onStart from binding a
    * second time while a bind is still pending. onStop resets both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /**
    * Cache service reference and its bound flag, set in cacheServiceConnection; the flag is
    * cleared on disconnection and in onStop.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheServiceBound;
   /**
    * True once the connected cache service's cache is loaded, until onStop.
    */
   private boolean cacheLoaded;
   /**
    * The most recently started sync task; onStop cancels it and drops the reference.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Switches for the ringtone, notification, alarm and share entries of the track context menu;
    * the selection handler checks them again before acting.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Decides in onCreateOptionsMenu whether the share action is shown on the toolbar or removed
    * from the menu.
    */
   private boolean shareActionVisible = true;
   // Handles text view blinking
   private boolean blinkVisible = false;
   /**
    * Each run of this runnable flips the current time view between visible and invisible, which
    * makes the time blink while paused; startBlinking posts it through the controller's handler
    * and stopBlinking removes it and leaves the view visible.
    */
   private BlinkController blinkController = new BlinkController(new Runnable()
   {
      @Override
      public final void run()
      {
         // The view is looked up lazily by setCurrentTimeText, so it is null until a time has been
         // shown, and the toggle is skipped until then.
         if (currentTimeView != null)
         {
            if (blinkVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * Cached views; onStop sets seekBar and trackTitleView to null so they are looked up again, and
    * updateSeekBar looks the seek bar up on every call.
    */
   private SeekBar seekBar;
   private TextView currentTimeView, totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton, pauseButton;
   /**
    * Created with the activity, so it posts onto the looper of the thread that constructed the
    * activity; showTrackInfo and onPrepareDialog use it to run dialog work there.
    */
   private final Handler handler = new Handler();
   /**
    * Last text given to setTrackTitle; saved with the instance state and compared with the
    * no_track string to decide whether a stopped player clears the title.
    */
   private String statusText;
   /**
    * Content view of the track info dialog, set when that dialog is created and read when it is
    * prepared and when the instance state is saved.
    */
   private View trackInfoView;
   /**
    * Scroll offset and text fields of the track info dialog; they are saved in onSaveInstanceState
    * and restored in onCreate so an open dialog survives recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
      trackInfoDescription;
   /**
    * Item whose track info is being fetched; set before the buffering dialog is shown, saved as a
    * Parcelable, and cleared when the info is shown or the fetch is cancelled.
    */
   AudioItem gettingTrackInfo;
   /**
    * The running metadata task, so cancelling the buffering dialog or destroying the activity can
    * cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Compared with a stream's name by isNewStatus; a stream whose name equals it skips the
    * metadata fetch. Saved and restored with the instance state.
    */
   volatile String lastBadHtml;
   /**
    * True while the track info dialog is meant to be open; the OK button and cancelling clear it,
    * and onPrepareDialog fills the dialog only when it is set.
    */
   boolean showingTrackInfo;
   /**
    * The playlist this screen shows; it can be replaced by the service's own playlist object or by
    * one loaded or expanded by the playlist manager.
    */
   private Playlist playlist;
   private TrackDataCache trackDataCache;
   /**
    * playlistExpandable chooses between loading or expanding through the playlist manager and
    * building from resources in onCreate; refreshOnResume asks for the first track to be played
    * once the playlist and service are both ready.
    */
   private boolean playlistExpandable, refreshOnResume, retainingInstance;
   private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
   private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   // Allows refresh button to remain spinning on screen rotate.
   private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY =
      "StartProgressWhenActionReady";
   /**
    * Display rotation recorded in onCreate.
    */
   private int displayRotation = -1;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The toolbar refresh item, kept so its action view can be swapped for a progress spinner; null
    * when the menu has no refresh action.
    */
   private MenuItem refreshMenuItem;
   /**
    * Whether the menu keeps the refresh action; it is true for expandable playlists and is saved
    * with the instance state.
    */
   private boolean needRefreshAction;
   /**
    * Set when a spinner is requested before the refresh item exists; onCreateOptionsMenu shows the
    * spinner once the item has been found.
    */
   private boolean progressPending;
   /**
    * Called when connection with service is established
    */
   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder holds a reference to the service instance, which the activity then calls
         // directly; this only works because the service runs in the same process.
         ServiceBinder binder = (ServiceBinder)service;
         Audio184213.this.audioService = (AudioService)binder.serviceReference.get();
         Audio184213.this.serviceBound = true;
         // The seek bar needs audioService, so it is updated only after the field has been
         // assigned.
         updateSeekBar();

         // If audio is paused, start the blinking cursor.
         if (audioService.getPlaybackState() == PlaybackState.Paused)
         {
            startBlinking();
         }

         // Three cases: an empty service takes this playlist without playing it; a service already
         // holding a matching playlist lends its own object so the rows show its current index; a
         // service holding a different playlist is left alone.
         if ((playlist != null) && (audioService != null))
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
            {
               // There's no playlist in the service, so we'll set one here.
               audioService.setPlaylist(playlist);
               // startIndex is put back to 0 and play-on-prepare turned off each time the activity
               // hands the service a playlist, so handing over a playlist does not start playback
               // by itself.
               audioService.startIndex = 0;
               audioService.setPlayOnPrepare(false);
            }
            else if (playlist.matches(servicePlaylist))
            {
               // The service is playing the same thing as the activity, so we'll use the service
               // playlist for its info about which track is current, etc.
               playlist = servicePlaylist;
               audioService.startIndex = 0;
               audioService.setPlayOnPrepare(false);
               // The adapter is pointed at the service's playlist object too, otherwise the rows
               // would keep showing the activity's old copy.
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // A playback requested before the service was bound starts here with the first track,
            // and the flag is cleared so it happens once.
            if (refreshOnResume)
            {
               playTrack(0);
               refreshOnResume = false;
            }

         }

         // The indicators are redrawn from the stored modes, which getShuffleMode and
         // getRepeatMode read from preferences.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag changes; audioService keeps its last value until onDestroy.
         Audio184213.this.serviceBound = false;
      }
   };
   /**
    * Decides on each connection whether the cache service must save an old cache file, load this
    * screen's cache, or already holds it, and starts the cache sync at once only in the last case.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         audioCacheService = (AudioCacheService)binder.serviceReference.get();
         cacheServiceBound = true;
         AudioCacheService cacheService = audioCacheService;
         // A load started here leaves the cache sync to its LOADED broadcast, or to the playlist
         // if that arrives later.
         boolean loadStarted = false;

         // Switch from an old cache to the local cache if necessary
         if (CACHE_NAME.length() > 0)
         {
            // The service already has a default cache file. If it is a different file, CACHE_NAME
            // is recorded as pendingLoadName and the old file is saved; if it is this file, any
            // pending name is cleared and nothing is loaded.
            if ((cacheService.defaultFileName != null) && (cacheService.defaultFileName.length() != 0))
            {
               if (!CACHE_NAME.equals(cacheService.defaultFileName))
               {
                  cacheService.pendingLoadName = CACHE_NAME;
                  cacheService.startSave(cacheService.defaultFileName);
                  loadStarted = true;
               }
               else
               {
                  cacheService.pendingLoadName = "";
               }
            }
            else
            {
               // With no default file yet, this screen's cache is loaded; the LOADED broadcast
               // then starts the sync.
               cacheService.startLoad(CACHE_NAME);
               loadStarted = true;
            }
         }

         // Worked cases: service on another file gives loadStarted true, cacheLoaded false, no
         // sync yet; service on CACHE_NAME gives loadStarted false, cacheLoaded true, sync now;
         // service with no file gives a load, and sync waits for LOADED.
         cacheLoaded = !loadStarted;

         if (cacheLoaded)
         {
            startCacheSync();
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // The cache sync task reads audioCacheService, which is left set; only the flag and the
         // track data cache are dropped.
         cacheServiceBound = false;
         Audio184213.this.trackDataCache = null;
      }
   };
   /**
    * Refreshes the seek bar and current time, then reposts itself one second later only while the
    * service is playing, so pausing or stopping ends the loop after the next tick.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();

               // A position of -1 means the service has none; the bar is still set to it and the
               // time shows 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Receiver for handling broadcast Intents related to the playback Service.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Every action is ignored unless the service currently holds a playlist matching this
       * screen's, so events about another screen's playlist never touch these controls.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isPlayingCurrentPlaylist())
         {
            // The service currently has the playlist handled by this activity
            if ("com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.STATE_CHANGED".equals(action))
            {
               String playbackStateString =
                  intent.getStringExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.STATE");
               // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
               // for null or any other string.
               PlaybackState playbackState = PlaybackState.valueOf(playbackStateString);

               switch (playbackState)
               {
                  // Preparing shows the new title, the pause button, a steady time and zeroed
                  // progress before the track starts.
                  case Preparing:
                  {
                     if (audioService != null)
                     {
                        setTrackTitle(audioService.getTrackTitle());
                     }

                     updatePlayPauseButtons(true);
                     stopBlinking();

                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");
                     break;
                  }

                  // When stopped, the title is blanked unless it already reads no_track; a null
                  // statusText also leaves it as it is.
                  case Stopped:
                  {
                     resetProgress();
                     updatePlayPauseButtons(false);
                     stopBlinking();

                     if ((statusText != null) &&
                         (!statusText.equals(Audio184213.this.getString(R.string.no_track))))
                     {
                        setTrackTitle("");
                     }

                     break;
                  }

                  // Playing reloads duration and position through updateSeekBar, which also
                  // restarts the once-a-second progress loop.
                  case Playing:
                  {
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     break;
                  }

                  // Paused shows the play button and makes the current time blink.
                  case Paused:
                  {
                     updatePlayPauseButtons(false);
                     startBlinking();
                     break;
                  }

                  default:
                  {
                     break;
                  }
               }

               // Rows are redrawn after any state change so the highlighted row and its state
               // follow the service.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  // A missing position extra counts as 0, which shows as the start of the track.
                  int position = intent.getIntExtra(
                     "com.dalteno.asmaulhusnamp3offlinelengkap.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
            }
            else if ("com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action))
            {
               String nowPlayingText = intent.getStringExtra(
                  "com.dalteno.asmaulhusnamp3offlinelengkap.extra.NOW_PLAYING_TEXT");

               // An empty or missing text is replaced by the no_track string. A real text is
               // blanked while the service is stopped, unless the title already reads no_track;
               // for example, a stopped service with title "Track 1" shown receives a text and
               // shows an empty title instead.
               if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
               {
                  nowPlayingText = getString(R.string.no_track);
               }
               else
               {
                  if ((audioService != null) &&
                      (audioService.getPlaybackState() == PlaybackState.Stopped))
                  {
                     if ((statusText != null) &&
                         (!statusText.equals(Audio184213.this.getString(R.string.no_track))))
                     {
                        nowPlayingText = "";
                     }
                  }
               }

               setTrackTitle(nowPlayingText);
            }
            else if ("com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.ERROR".equals(action))
            {
               String errorMessage = intent.getStringExtra(
                  "com.dalteno.asmaulhusnamp3offlinelengkap.extra.ERROR_MESSAGE");

               // An error without a message leaves the title unchanged.
               if (errorMessage != null)
               {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   /**
    * Receiver for handling broadcast Intents related to the audio caching Service.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      /**
       * LOADED marks the cache as ready and starts a sync; DOWNLOADED and ALREADY_IN_CACHE only
       * matter when they carry a true AUTOPLAY extra and a playlist exists.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.broadcast.LOADED".equals(action))
         {
            // The loaded cache has replaced the service's map, so it is synced now; without a
            // playlist yet, the playlist's arrival starts the sync.
            cacheLoaded = true;
            startCacheSync();
         }
         else if ((playlist != null) &&
                  intent.getBooleanExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.AUTOPLAY", false))
         {
            // DOWNLOADED or ALREADY_IN_CACHE after "Download and play": the row of that item plays.
            String fromUri = intent.getStringExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.FROM_URI");

            // The first item whose name equals the FROM_URI extra exactly, letter case included,
            // is played; if none matches, nothing happens.
            for (int i = 0; i < playlist.size(); i++)
            {
               if ((fromUri != null) && fromUri.equals(playlist.getItemName(i)))
               {
                  playTrack(i);
                  break;
               }
            }
         }
      }
   }

   /**
    * Receiver for handling broadcast Intents related to setting ringtones, etc.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.dalteno.asmaulhusnamp3offlinelengkap.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.dalteno.asmaulhusnamp3offlinelengkap.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Receives playlist manager results: a loaded or expanded playlist replaces this screen's
    * playlist, a failed load triggers an expansion, and an expansion error hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
         {
            // Computed before the playlist field is replaced, because it compares the service's
            // playlist with the old one: the service gets the new playlist only if it had none or
            // was playing the old one.
            boolean replacePlaylist =
               ((audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                 (audioService.getPlaylist().matches(playlist))));
            // Modes come from preferences and overwrite those stored in the loaded playlist, so
            // the user's latest choice wins over the saved file.
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            // The manager hands over its result through a static field instead of the broadcast
            // extras.
            Playlist loadedPlaylist = Audio184213_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
               // With the cache loaded first, the sync starts here, unless the playlist held until
               // now matches this one and was synced already.
               boolean syncCache = (cacheLoaded && !loadedPlaylist.matches(playlist));
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // The service playlist is synced before the view is refreshed, so the new playlist
               // already carries the index of the track the service is on.
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // Saved again so the file holds the modes just applied.
               savePlaylist();

               if (replacePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();

               // If audio is paused, start the blinking cursor.
               if (audioService != null && (isPlayingCurrentPlaylist()) &&
                   (audioService.getPlaybackState() == PlaybackState.Paused))
               {
                  startBlinking();
               }

               if (syncCache)
               {
                  startCacheSync();
               }
            }
         }
         else if ("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                     .equals(action))
         {
            // When nothing could be loaded, the playlist is expanded from the track resources
            // instead.
            expandPlaylist();
         }
         else if ("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                     .equals(action))
         {
            boolean replacePlaylist =
               ((audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                 (audioService.getPlaylist().matches(playlist))));
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Audio184213_PlaylistManager.getCurrentPlaylist();

            if (expandedPlaylist != null)
            {
               // Same order as for a loaded playlist, but no save follows because the expand
               // request already asked the manager to save after expanding.
               boolean syncCache = (cacheLoaded && !expandedPlaylist.matches(playlist));
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (replacePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               if (syncCache)
               {
                  startCacheSync();
               }
            }

            // The spinner shown by expandPlaylist is hidden whether or not an expanded playlist
            // was available.
            hideProgressIndicator();
         }
         else if ("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.PLAYLIST_SAVED"
                     .equals(action))
         {
         }
         else if ("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.ERROR"
                     .equals(action))
         {
            String playlistStatus = intent.getStringExtra(
               "com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.STATUS");

            if (playlistStatus != null)
            {
               // The STATUS extra must name a PlaylistStatus constant; only an expansion error has
               // an effect here, which is hiding the refresh spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     hideProgressIndicator();
                     break;
                  }

                  default:
                  {
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * Runs through the playlist on a background thread, bringing cache entries in line with the
    * files on storage and with the playback service, and returns whether any entry changed so the
    * list can be redrawn.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Set by startCacheSync before execute; the task reads the activity's fields directly from
       * its background thread.
       */
      Audio184213 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean cacheChanged = false;

         if ((activity.playlist != null) && (activity.audioCacheService != null))
         {
            // Both "mounted" and "mounted_ro" count as available, since only reading the cached
            // files is needed to check that they exist.
            String externalStorageState = Environment.getExternalStorageState();
            boolean externalStorageAvailable =
               (("mounted".equals(externalStorageState)) ||
                ("mounted_ro".equals(externalStorageState)));
            boolean canDownload = NetworkUtils.isDownloadAllowed();

            // With a playback service, entries are also queued for download and given playing
            // states; without one, only download flags are checked.
            if (activity.audioService != null)
            {
               // When the service plays another playlist, AudioItem.none stands in for the current
               // item, and every PLAYING or STREAMING entry in this playlist is reset to STOPPED.
               boolean playlistActive =
                  activity.playlist.matches(activity.audioService.getPlaylist());
               AudioItem currentItem;

               if (playlistActive)
               {
                  currentItem = activity.audioService.getCurrentItem();
               }
               else
               {
                  currentItem = AudioItem.none();
               }

               int count = activity.playlist.size();

               for (int i = 0; i < count; i++)
               {
                  if (isCancelled())
                  {
                     break;
                  }

                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String itemName = item.name;

                     // Names are compared after AudioItem.normalize and without regard to letter
                     // case, so two names that differ only in case match.
                     boolean currentItemMatches =
                           ((currentItem != null) && (item.name != null) && (currentItem.name != null)) &&
                         (AudioItem.normalize(item.name).equalsIgnoreCase(AudioItem.normalize(currentItem.name)));

                     if (activity.audioCacheService.isCached(itemName))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemName);

                        // A downloaded item whose file is no longer there is marked as not downloaded.
                        if (cacheItem.downloaded &&
                            !(externalStorageAvailable && activity.cachedFileExists(itemName)))
                        {
                           activity.audioCacheService.setDownloaded(itemName, false);
                           cacheChanged = true;
                        }

                        CacheItem.State cacheItemState = cacheItem.state;

                        // Only QUEUED entries for downloadable, non-stream items start a download,
                        // and only when NetworkUtils allows downloading now.
                        if (canDownload && (cacheItemState == CacheItem.State.QUEUED))
                        {
                           if (item.isDownloadable() && (!item.type.isStream()))
                           {
                              activity.audioCacheService.startDownload(item.name, false, false);
                           }
                        }
                        else if (((cacheItemState == CacheItem.State.PLAYING) ||
                                  (cacheItemState == CacheItem.State.STREAMING)) &&
                                 ((!playlistActive) || (!currentItemMatches)))
                        {
                           // An entry still marked PLAYING or STREAMING that is not the item the
                           // service is on is set to STOPPED.
                           activity.audioCacheService.setState(itemName, CacheItem.State.STOPPED);
                           cacheChanged = true;
                        }
                     }

                     // The item the service is on gets STREAMING or PLAYING while playing, or
                     // PAUSED; this runs whether or not the item was found in the cache.
                     if ((playlistActive) && (currentItemMatches))
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.audioCacheService.setState(itemName, CacheItem.State.STREAMING);
                              cacheChanged = true;
                           }
                           else
                           {
                              activity.audioCacheService.setState(itemName, CacheItem.State.PLAYING);
                              cacheChanged = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setState(itemName, CacheItem.State.PAUSED);
                           cacheChanged = true;
                        }
                     }
                  }
               }
            }
            else
            {
               int count = activity.playlist.size();

               for (int i = 0; i < count; i++)
               {
                  if (isCancelled())
                  {
                     break;
                  }

                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String itemName = item.name;

                     if (activity.audioCacheService.isCached(itemName) &&
                         activity.audioCacheService.getItem(itemName).downloaded &&
                         !(externalStorageAvailable && activity.cachedFileExists(itemName)))
                     {
                        activity.audioCacheService.setDownloaded(itemName, false);
                        cacheChanged = true;
                     }
                  }
               }
            }
         }

         // Boxed because this AsyncTask is declared without type arguments, so its result travels
         // as Object.
         return (Boolean.valueOf(cacheChanged));
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // Runs on the main thread after doInBackground; the list is redrawn only when an entry
         // changed, the task was not cancelled and the recycler view still exists.
         boolean cacheChanged = ((Boolean)result).booleanValue();

         if ((!isCancelled()) && (cacheChanged) && (activity.recyclerView != null))
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return (false);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent class names come from a string array resource.
      return (getResources().getStringArray(R.array.activity_000_classes));
   }

   @Override
   protected boolean isParentReachable()
   {
      return (sharedState.isReachable(this, "material"));
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return (true);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return (false);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return ("Audio");
   }

   /**
    * Play, pause and stop are sent to the service as Intents built from its own action names, and
    * need a bound service; previous and next fall back to moving the local playlist when the
    * service holds another playlist.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int viewId = view.getId();

         if (viewId == R.id.play)
         {
            if (audioService != null)
            {
               // The service takes this playlist and starts at the playlist's current index, or at
               // 0 when there is no playlist.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent =
                  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.TRACK_INDEX",
                               ((playlist != null) ? playlist.getCurrentIndex() : 0));
               intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.PLAYER_TYPE", 0);
               startService(intent);
            }
         }
         else if (viewId == R.id.pause)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getPauseAction(), null, this,
                                       audioService.getClass()));
            }
         }
         else if (viewId == R.id.stop)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this,
                                       audioService.getClass()));
            }
         }
         else if (viewId == R.id.prev)
         {
            // Previous goes to the service only when it holds this playlist; otherwise only the
            // highlighted row moves and nothing plays.
            if (isPlayingCurrentPlaylist())
            {
               // The service currently has the playlist handled by this activity.
               startService(new Intent(audioService.getPreviousAction(), null, this,
                                       audioService.getClass()));
            }
            else
            {
               if (playlist != null)
               {
                  // Let's just change the UI, then.
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (viewId == R.id.next)
         {
            if (isPlayingCurrentPlaylist())
            {
               // The service currently has the playlist handled by this activity.
               startService(new Intent(audioService.getNextAction(), null, this,
                                       audioService.getClass()));
            }
            else
            {
               if (playlist != null)
               {
                  // Let's just change the UI, then.
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (viewId == R.id.indicator_shuffle)
         {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
            // new state.
            ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (viewId == R.id.indicator_repeat)
         {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // showing a toast at each step.
            RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
               case OFF:
               {
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }

               case ONE_TRACK:
               {
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }

               case ALL_TRACKS:
               {
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }

               default:
               {
                  break;
               }
            }
         }
      }
   }

   @Override
   public final void onTrackClicked(int position)
   {
      // Negative positions carry no track and are ignored.
      if (position >= 0)
      {
         playTrack(position);
      }
   }

   /**
    * The group id of each entry selects the action and the item id carries the track's position;
    * for example the ringtone entry for the fifth row has group Menu.FIRST and id 4, which
    * onContextItemSelected decodes.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      if ((playlist != null) && (playlist.isValidIndex(position)))
      {
         AudioItem item = playlist.getItem(position);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a non-null item; without one the header falls back to
            // a generic title and the other entries are still added.
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs a phone radio, since a ringtone is useless without one.
         if ((ringtoneMenuEnabled) && (hasTelephony()))
         {
            menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
         }

         if (notificationMenuEnabled)
         {
            menu.add(Menu.FIRST + 1, position, Menu.NONE,
                     R.string.audio_context_menu_notification_sound);
         }

         if (alarmMenuEnabled)
         {
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }

         if (shareMenuEnabled)
         {
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Each group id is one action and the item id is the playlist position; known groups return
    * true once handled, and unknown groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled;
      int position = item.getItemId();

      // Positions become IDs, so if the ID equals -1, the position
      // is also -1, and there is no track to act on.
      if (position != -1)
      {
         switch (item.getGroupId())
         {
            // Ringtone, notification and alarm share one pattern: with WRITE_SETTINGS already
            // granted, go straight to the storage permission step; otherwise ask for
            // WRITE_SETTINGS first, keeping the code and position for the retry in
            // onActivityResult.
            case Menu.FIRST:
            {
               if (ringtoneMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestStorageThenSet(GRANT_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                  }
                  else
                  {
                     // Starts an intent that lets user grant WRITE_SETTINGS permission.
                     requestWriteSettings(GRANT_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                  }
               }

               break;
            }

            case Menu.FIRST + 1:
            {
               if (notificationMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestStorageThenSet(GRANT_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                  }
                  else
                  {
                     // Starts an intent that lets user grant WRITE_SETTINGS permission.
                     requestWriteSettings(GRANT_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                  }
               }

               break;
            }

            case Menu.FIRST + 2:
            {
               if (alarmMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestStorageThenSet(GRANT_WRITE_EXTERNAL_STORAGE_ALARM, position);
                  }
                  else
                  {
                     // Starts an intent that lets user grant WRITE_SETTINGS permission.
                     requestWriteSettings(GRANT_WRITE_EXTERNAL_STORAGE_ALARM, position);
                  }
               }

               break;
            }

            // Share uses describeTrack; an empty description falls back to the listening_to text
            // with the app's name.
            case Menu.FIRST + 3:
            {
               if (shareMenuEnabled)
               {
                  Intent shareIntent = null;

                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(position);

                     if (audioItem != null)
                     {
                        String shareText = describeTrack(audioItem);

                        if (shareText.length() == 0)
                        {
                           shareText =
                              getString(R.string.listening_to, AppInfo.getAppName(this,
                                                                                  appColorIndex));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }

               break;
            }

            // Track info only records the item and shows the buffering dialog; onPrepareDialog
            // starts the metadata task that fills the info.
            case Menu.FIRST + 5:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);

                  if (audioItem != null)
                  {
                     gettingTrackInfo = audioItem;
                     showDialog(DIALOG_BUFFERING);
                  }
               }

               break;
            }

            // Download and play: a bound cache service is called directly, otherwise an Intent
            // starts the service. The Intent carries AUTOPLAY true, so AudioCacheServiceReceiver
            // plays the row when the download or already-in-cache broadcast arrives.
            case Menu.FIRST + 10:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);

                  if ((audioItem != null) && (audioItem.isDownloadable()) &&
                      (!audioItem.type.isStream()))
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.startDownload(audioItem.name, false, true);
                     }
                     else
                     {
                        // In case the service is not bound yet
                        Intent intent =
                           new Intent("com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.action.DOWNLOAD",
                                      null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.FROM_URI",
                                        audioItem.name);
                        intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.AUTOPLAY", true);
                        startService(intent);
                     }
                  }
               }

               break;
            }

            // Download only: same path as download and play, with AUTOPLAY false in the fallback
            // Intent.
            case Menu.FIRST + 11:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);

                  if ((audioItem != null) && (audioItem.isDownloadable()) &&
                      (!audioItem.type.isStream()))
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.startDownload(audioItem.name, false, false);
                     }
                     else
                     {
                        // In case the service is not bound yet
                        Intent intent =
                           new Intent("com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.action.DOWNLOAD",
                                      null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.FROM_URI",
                                        audioItem.name);
                        intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }

               break;
            }

            // Cancel download sends a CANCEL Intent to FileDownloader through the cache service's
            // context, and only when the cache reports the item as DOWNLOADING.
            case Menu.FIRST + 12:
            {
               if ((playlist != null) && (audioCacheService != null))
               {
                  AudioItem audioItem = playlist.getItem(position);

                  if (audioItem != null)
                  {
                     AudioCacheService cacheService = audioCacheService;
                     String itemName = audioItem.name;

                     // Only a download in progress is cancelled.
                     if ((cacheService.cache != null) && (itemName != null) && (itemName.length() > 0))
                     {
                        CacheItem.State state = cacheService.cache.getState(itemName);

                        if ((state != CacheItem.State.QUEUED) && (state == CacheItem.State.DOWNLOADING))
                        {
                           Intent intent =
                              new Intent("com.dalteno.asmaulhusnamp3offlinelengkap.FileDownloader.action.CANCEL",
                                         null, cacheService.getApplicationContext(), FileDownloader.class);
                           intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.FROM_URI",
                                           itemName);
                           cacheService.startService(intent);
                        }
                     }
                  }
               }

               break;
            }

            case Menu.FIRST + 13:
            {
               playTrack(position);
               break;
            }

            case Menu.FIRST + 14:
            {
               playTrack(position);
               break;
            }

            // Pause and stop apply only when the service holds this playlist and the position is
            // playable; the command goes to the service, not to the chosen row.
            case Menu.FIRST + 15:
            {
               if ((audioService != null) &&
                   ((playlist != null) && (playlist.matches(audioService.getPlaylist())) &&
                    (playlist.isPlayable(position))))
               {
                  audioService.startIndex = 0;
                  audioService.setPlayOnPrepare(false);
                  startService(new Intent(audioService.getPauseAction(), null, this,
                                          audioService.getClass()));
               }

               break;
            }

            case Menu.FIRST + 16:
            {
               if ((audioService != null) &&
                   ((playlist != null) && (playlist.matches(audioService.getPlaylist())) &&
                    (playlist.isPlayable(position))))
               {
                  audioService.startIndex = 0;
                  audioService.setPlayOnPrepare(false);
                  startService(new Intent(audioService.getStopAction(), null, this,
                                          audioService.getClass()));
               }

               break;
            }

            // Rewind seeks the service to 0 when it plays this playlist and the position is
            // playable, and zeroes the stored progress of that item in the cache, which is enough
            // even when the service plays something else.
            case Menu.FIRST + 17:
            {
               if ((audioService != null) && (playlist != null))
               {
                  boolean refreshList;

                  if ((playlist.matches(audioService.getPlaylist())) &&
                      (playlist.isPlayable(position)))
                  {
                     audioService.startIndex = 0;
                     audioService.setPlayOnPrepare(false);
                     audioService.seekTo(0);

                     if (audioCacheService != null)
                     {
                        audioCacheService.setProgress(playlist.getItemName(position), 0);
                     }

                     refreshList = true;
                  }
                  else if (audioCacheService != null)
                  {
                     audioCacheService.setProgress(playlist.getItemName(position), 0);
                     refreshList = true;
                  }
                  else
                  {
                     refreshList = false;
                  }

                  if (refreshList)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }

               break;
            }

            // Delete removes the item from the cache through the bound service, or through a
            // DELETE Intent when the service is not bound yet.
            case Menu.FIRST + 18:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);

                  if (audioItem != null)
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.deleteItem(audioItem.name);
                     }
                     else
                     {
                        // In case the service is not bound yet
                        Intent intent =
                           new Intent("com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.action.DELETE",
                                      null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.FROM_URI",
                                        audioItem.name);
                        startService(intent);
                     }
                  }
               }

               break;
            }

            default:
            {
               return (super.onContextItemSelected(item));
            }
         }

         // Any recognised group counts as handled, even when its checks let it do nothing.
         handled = true;
      }
      else
      {
         handled = super.onContextItemSelected(item);
      }

      return (handled);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio184213_activity_title);

      // The controls layout is put into the stub here; if inflation gives no view, the stub is
      // hidden.
      ViewStub stub = findViewById(R.id.music_controls);

      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the id of the inflated layout's root in place instead of giving it the
         // stub's inflated id.
         stub.setInflatedId(View.NO_ID);

         if (stub.inflate() == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // The buttons are looked up only when not already cached, and each one that exists gets this
      // activity as click listener.
      if (playButton == null)
      {
         playButton = findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton imageButton = findViewById(R.id.prev);

      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }

      imageButton = findViewById(R.id.next);

      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }

      imageButton = findViewById(R.id.indicator_shuffle);

      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }

      imageButton = findViewById(R.id.indicator_repeat);

      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }

      // The recycler view is used without a null check, so the layout must contain it; its size
      // does not depend on its content, which lets it skip some layout passes.
      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appColorIndex == -1)
      {
         appColorIndex = AppInfo.getAppColorIndex(this);
      }

      boolean restoringTrackInfo;

      // If savedInstanceState exists, we're being restored after an orientation change or
      // being revived after having been stopped in the background.
      if (savedInstanceState != null)
      {
         // Track info state is restored first; a lookup in progress or an open dialog makes
         // restoringTrackInfo true, which changes the age limit of the playlist load below.
         boolean wasShowingTrackInfo = showingTrackInfo =
            savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
         lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
         gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
         restoringTrackInfo = (gettingTrackInfo != null) ? true : wasShowingTrackInfo;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");

         // Putting the restored title back through setTrackTitle also stores it again as
         // statusText.
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         progressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         restoringTrackInfo = false;
      }

      // Nothing is played automatically on create.
      refreshOnResume = false;

      // When the manager is not already loading, an expandable playlist is loaded from its saved
      // file, and any other playlist is built right here from four parallel string arrays.
      if (!Audio184213_PlaylistManager.isLoading(this))
      {
         // The playlist is not being loaded
         playlistExpandable = Playlist.isExpandable(this);

         if (playlistExpandable)
         {
            needRefreshAction = true;
            // Load the saved playlist, subject to its age.
            startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? NEW_PLAYLIST_MILLISECS : 0);
         }
         else
         {
            // Playlist is not expandable; build it here from the resources.
            PlaylistExpander expander = new PlaylistExpander(this);
            expander.id = "Audio184213/playlist_658876_245788_184213";
            expander.state = PlaylistExpander.ExpanderState.LOADING;

            Resources resources = this.getResources();
            String[] files = resources.getStringArray(R.array.Audio184213_track_files);
            String[] titles = resources.getStringArray(R.array.Audio184213_track_titles);
            String[] descriptions = resources.getStringArray(R.array.Audio184213_track_descriptions);
            String[] types = resources.getStringArray(R.array.Audio184213_track_types);

            expander.items = null;
            expander.state = PlaylistExpander.ExpanderState.LOADING;

            // The four arrays must all exist and share one length, for example three files, three
            // titles, three descriptions and three types give three items in file order. If they
            // differ, items stay null yet the expander is still marked COMPLETE with a timestamp.
            expansion:
            {
               if ((files != null) && (titles != null) && (descriptions != null) && (types != null) &&
                   (files.length == titles.length) && (files.length == descriptions.length) &&
                   (files.length == types.length))
               {
                  expander.items = new ArrayList<>(files.length);

                  for (int i = 0, size = files.length; i < size; i++)
                  {
                     // A cancelled expansion is left unfinished.
                     if (expander.state == PlaylistExpander.ExpanderState.CANCELLED)
                     {
                        // Leaving the labelled block skips the timestamp and the COMPLETE state,
                        // so a cancelled expansion is never marked complete.
                        break expansion;
                     }

                     String file = files[i];
                     // Each entry of the types array must name an AudioItem.TrackType constant, or
                     // valueOf throws.
                     AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                     AudioItem.Builder audioItemBuilder = new AudioItem.Builder();
                     audioItemBuilder.file = file;
                     audioItemBuilder.name = titles[i];
                     audioItemBuilder.description = descriptions[i];
                     audioItemBuilder.type = type;
                     AudioItem item = audioItemBuilder.build();

                     expander.items.add(item);
                  }
               }

               expander.timestamp = System.currentTimeMillis();
               expander.state = PlaylistExpander.ExpanderState.COMPLETE;
            }

            // The expander takes the stored modes and this class's name before the playlist is
            // built.
            expander.expandMode = ExpandMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.className = getClass().getName();
            playlist = expander.build();
            refreshPlaylistView();
         }

      }
      else
      {
         // The playlist is currently being loaded
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this);
            needRefreshAction = playlistExpandable;
         }

         // A running expansion shows the spinner again, which is deferred through progressPending
         // until the menu exists.
         if (Audio184213_PlaylistManager.isExpanding(this))
         {
            showProgressIndicator();
         }
      }

      // Volume keys on this screen change the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

      // Detect the initial orientation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 asks applyToolbarTheme to take the accent color from the toolbar theme.
      applyToolbarTheme(-1);
   }

   /**
    * The track info dialog keeps its inflated view in trackInfoView for filling and scroll saving;
    * the buffering dialog cancels the metadata task when dismissed by the user.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId)
   {
      Dialog dialog = null;

      switch (dialogId)
      {
         case DIALOG_TRACK_INFO:
         {
            trackInfoView =
               LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog =
               builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                                                new DialogInterface.OnClickListener()
                  {
                     @Override
                     public final void onClick(DialogInterface dialogInterface, int i)
                     {
                        // Closing the dialog by button or by cancel clears the flag, so a later
                        // recreation does not reopen it.
                        showingTrackInfo = false;
                     }
                  }).setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public final void onCancel(DialogInterface dialogInterface)
                     {
                        showingTrackInfo = false;
                     }
                  }).create();

            break;
         }

         case DIALOG_BUFFERING:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                               {
                                                  @Override
                                                  public final void onCancel(DialogInterface dialog)
                                                  {
                                                     // Cancelling stops the task and removes the dialog,
                                                     // so the next showDialog builds a fresh one; with no
                                                     // task the dialog is just dismissed.
                                                     if (trackInfoTask != null)
                                                     {
                                                        trackInfoTask.cancel(true);
                                                        trackInfoTask = null;
                                                        gettingTrackInfo = null;
                                                        Audio184213.this.removeDialog(DIALOG_BUFFERING);
                                                     }
                                                  }
                                               });

            break;
         }

         default:
         {
            dialog = super.onCreateDialog(dialogId);

            break;
         }
      }

      return (dialog);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      final MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share item is forced onto the toolbar with its icon, or removed when the share action
      // is hidden.
      if (shareActionVisible)
      {
         MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // Hook up the refresh menu item
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (progressPending)
         {
            // User has started a task before the menu and
            // action bar were created, so show progress indicator.
            showProgressIndicator();
         }
      }
      else
      {
         refreshMenuItem = null;
         // Safe to call this even if R.id.refresh isn't currently installed.
         menu.removeItem(R.id.refresh);
      }

      // Calls the superclass's three-argument variant with the inflated menu.
      return (super.onCreateOptionsMenu(menuInflater, menu, false));
   }

   /**
    * Items left unhandled here, including the two shuffle items after they change the mode, are
    * passed on to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Anything not handled here goes to the superclass.
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         }

         // The repeat items change the mode only when a playlist exists; without one they fall
         // through to the superclass.
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            else
            {
               handled = false;
            }

            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            else
            {
               handled = false;
            }

            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            else
            {
               handled = false;
            }

            break;
         }

         // This item always shows the no_current_track toast.
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }

         // With a service track, the text is listening_to with the service title, if any and not
         // no_track, followed by the item name; for title "Song" and name "a.mp3" that is the
         // listening_to text for "Song" plus " a.mp3". Otherwise the local current item is
         // described, and an empty result uses the app name.
         case R.id.share:
         {
            String shareText = "";

            if ((audioService != null) && (audioService.hasTrack()))
            {
               String trackTitle = audioService.getTrackTitle();

               if ((trackTitle != null) && (trackTitle.length() > 0) &&
                   (!(trackTitle.equals(getString(R.string.no_track)))))
               {
                  shareText = getString(R.string.listening_to, trackTitle);
               }

               AudioItem audioItem = audioService.getCurrentItem();

               if ((audioItem != null) && (audioItem.hasName()))
               {
                  if (shareText.length() > 0)
                  {
                     shareText += " ";
                  }

                  shareText += audioItem.name;
               }
            }
            else
            {
               if ((playlist != null) && (playlist.getCurrentIndex() != -1))
               {
                  shareText = describeTrack(playlist.getCurrentItem());
               }
            }

            if (shareText.length() == 0)
            {
               shareText =
                  getString(R.string.listening_to, AppInfo.getAppName(this, appColorIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this,
                                       audioService.getClass()));
            }

            handled = true;
            break;
         }

         // The scroll position is saved before expanding again, so refreshPlaylistView can scroll
         // back to it afterwards.
         case R.id.refresh:
         {
            savePlaylistPosition();
            expandPlaylist();
            handled = true;
            break;
         }

         default:
         {
            handled = false;
            break;
         }
      }

      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }

      return (handled);
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Saving on each pause keeps the scroll row, player state and current track in preferences;
      // retainingInstance is cleared for the next configuration change.
      savePlaylistPosition();
      retainingInstance = false;
   }

   /**
    * Runs each time one of the dialogs is shown: the info dialog is filled from the stored fields,
    * and the buffering dialog starts the metadata task for gettingTrackInfo.
    */
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog)
   {
      super.onPrepareDialog(dialogId, dialog);

      switch (dialogId)
      {
         case DIALOG_TRACK_INFO:
         {
            // If showing track info, load it.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
               View headingView;

               // Track title
               TextView textView = trackInfoView.findViewById(R.id.title_text);

               if (textView != null)
               {
                  if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                  {
                     textView.setText(trackInfoTitle);
                  }
                  else
                  {
                     // An empty or missing title shows track_has_no_title instead of a blank.
                     textView.setText(getString(R.string.track_has_no_title));
                  }
               }

               // Artist, album, year, stream metadata and description each have a heading, a line
               // and a text view; all three are shown when the value is non-empty and set to GONE
               // otherwise, so empty sections take no space.
               headingView = trackInfoView.findViewById(R.id.artist_heading);

               View lineView = trackInfoView.findViewById(R.id.artist_line);
               textView = trackInfoView.findViewById(R.id.artist_text);

               // Artist
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }

                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               textView = trackInfoView.findViewById(R.id.album_text);

               // Album
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }

                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               textView = trackInfoView.findViewById(R.id.year_text);

               // Year
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }

                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = trackInfoView.findViewById(R.id.shoutcast_text);

               // Shoutcast Metadata
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }

                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               textView = trackInfoView.findViewById(R.id.description_text);

               // Description
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     final ScrollView scrollView =
                        trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null)
                     {
                        // Restore the saved scroll position once laid out.
                        scrollView.post(new Runnable()
                                        {
                                           @Override
                                           public final void run()
                                           {
                                              scrollView.scrollTo(0, trackInfoScrollY);
                                           }
                                        });
                     }
                  }
               }
               else
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }

                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
            }

            break;
         }

         // The task is chosen by item kind: streams get a MetadataTask unless isNewStatus says the
         // name was already found bad, assets get an AssetMetadataTask reading a file descriptor,
         // and other files get a FileMetadataTask given the name.
         case DIALOG_BUFFERING:
         {
            final AudioItem audioItem = this.gettingTrackInfo;

            if (audioItem != null)
            {
               if (audioItem.type.isStream())
               {
                  if (isNewStatus(audioItem.name))
                  {
                     MetadataTaskCallback callback = new StreamMetadataCallback(this, audioItem);
                     MetadataTask metadataTask = new MetadataTask(callback);
                     trackInfoTask = metadataTask;
                     metadataTask.execute(new String[] { audioItem.name });
                  }
                  else
                  {
                     // A stream rejected by isNewStatus shows its info with empty metadata and no
                     // fetch.
                     showTrackInfo(audioItem, IcecastMetadata.empty());
                  }
               }
               else
               {
                  MetadataTaskCallback callback = new TrackMetadataCallback(this, audioItem);

                  if (audioItem.isAsset())
                  {
                     // The metadata task reads the asset through its file descriptor.
                     AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                     trackInfoTask = assetTask;

                     try
                     {
                        String assetName = audioItem.name;
                        String folder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
                        // The asset path is the playlist folder plus the item name, for example
                        // folder "music" and name "a.mp3" give "music/a.mp3"; a null or empty
                        // folder uses the name alone. A lookup restored before the playlist is back
                        // uses the bundled tracks' folder.
                        String assetPath = ((folder != null) && (!"".equals(folder))) ?
                                           folder + "/" + assetName : assetName;
                        // openFd throws IOException when the asset is missing, which leads to the
                        // info being shown with empty metadata.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                     }
                     catch (IOException e)
                     {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfo = null;

                        // Removing the dialog and showing the info are posted to the handler, so
                        // they run after this preparation has finished.
                        if (handler != null)
                        {
                           handler.post(new Runnable()
                                        {
                                           @Override
                                           public final void run()
                                           {
                                              Audio184213.this.removeDialog(DIALOG_BUFFERING);
                                              showTrackInfo(audioItem, IcecastMetadata.empty());
                                           }
                                        });
                        }
                     }
                  }
                  else
                  {
                     FileMetadataTask fileTask = new FileMetadataTask(callback);
                     trackInfoTask = fileTask;
                     fileTask.execute(new String[] { audioItem.name });
                  }
               }
            }
            else if (handler != null)
            {
               handler.post(new Runnable()
                            {
                               @Override
                               public final void run()
                               {
                                  Audio184213.this.removeDialog(DIALOG_BUFFERING);
                               }
                            });
            }

            break;
         }
      }
   }

   /**
    * Checks the submenu items matching the stored modes; an unknown repeat mode checks the off
    * item.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      RepeatMode repeatMode;

      final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

      if (shuffleModeItem != null)
      {
         SubMenu subMenu = shuffleModeItem.getSubMenu();

         if (subMenu != null)
         {
            int checkedItemId;
            ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
               checkedItemId = R.id.shuffle_mode_off;
            }
            else
            {
               checkedItemId = R.id.shuffle_mode_on;
            }

            MenuItem checkedItem = subMenu.findItem(checkedItemId);

            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }

      final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

      if (repeatModeItem != null)
      {
         SubMenu subMenu = repeatModeItem.getSubMenu();

         if (subMenu != null)
         {
            int checkedItemId;
            repeatMode = getRepeatMode();

            switch (repeatMode)
            {
               case OFF:
               {
                  checkedItemId = R.id.repeat_mode_off;
                  break;
               }

               case ONE_TRACK:
               {
                  checkedItemId = R.id.repeat_mode_single;
                  break;
               }

               case ALL_TRACKS:
               {
                  checkedItemId = R.id.repeat_mode_all;
                  break;
               }

               default:
               {
                  checkedItemId = R.id.repeat_mode_off;
                  break;
               }
            }

            MenuItem checkedItem = subMenu.findItem(checkedItemId);

            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }

      return (super.onPrepareOptionsMenu(menu));
   }

   /**
    * Only the first grant result is checked; the pending fields are cleared after every result,
    * also for codes passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // The request code selects the sound type; pendingTrackIndex holds the track index.
      switch (requestCode)
      {
         case GRANT_WRITE_EXTERNAL_STORAGE_RINGTONE:
         {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
         }

         case GRANT_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
         {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
         }

         case GRANT_WRITE_EXTERNAL_STORAGE_ALARM:
         {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Coming back to an expandable playlist refreshes the ad, then re-expands when the manager's
    * status is EXPANDED or reloads with a one-day age limit when it is SAVED; any other status
    * changes nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdHelper.refresh();

         PlaylistStatus status = Audio184213_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else
         {
            if (status == PlaylistStatus.SAVED)
            {
               startPlaylistLoad(NEW_PLAYLIST_MILLISECS);
            }
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Only the state needed by onCreate is saved; the scroll offset is read from the dialog only
    * while it is showing, and the key is omitted otherwise, so onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (gettingTrackInfo != null)
      {
         outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
      }

      outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
      outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

      if ((showingTrackInfo) && (trackInfoView != null))
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      // Binds the playback service once per start unless a bind is already pending, binds the
      // cache service on every start to pair with the unbind in onStop, registers all four
      // receivers, and refreshes the seek bar.
      super.onStart();

      // Set the podcast player to whatever the user wants.
      playerType = PodcastPreferences.getPlayerType(this);

      if ((!serviceBound) && (!serviceBindRequested))
      {
         serviceBindRequested = true;
         Intent intent = new Intent("com.dalteno.asmaulhusnamp3offlinelengkap.audio.action.START", null,
                                    this, AudioService.class);
         // PLAYER_TYPE is 0 here as well as in the play command.
         intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      bindService(new Intent("com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.action.START", null, this,
                             AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

      if (audioServiceReceiver == null)
      {
         IntentFilter filter;

         // Register broadcast receiver for AudioService
         filter = new IntentFilter("com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.STATE_CHANGED");
         filter.addAction("com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.POSITION_CHANGED");
         filter.addAction("com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.TRACK_CHANGED");
         filter.addAction("com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.ERROR");
         // Each filter adds the default category to its actions.
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter;

         // Register a broadcast receiver for setting ringtones
         filter = new IntentFilter("com.dalteno.asmaulhusnamp3offlinelengkap.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dalteno.asmaulhusnamp3offlinelengkap.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
         {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter;

         // Register broadcast receiver for PlaylistManager
         filter =
            new IntentFilter("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
         {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }

      if (audioCacheServiceReceiver == null)
      {
         IntentFilter filter;

         // Register broadcast receiver for AudioCacheService
         filter = new IntentFilter("com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.broadcast.LOADED");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         registerReceiver(audioCacheServiceReceiver, filter);
      }

      // Updated before the service connects, so without a service the seek bar is just disabled.
      updateSeekBar();
   }

   @Override
   protected void onStop()
   {
      // Saves an expandable playlist unless a save is already running, stops the cache sync,
      // unbinds both services, unregisters all receivers and drops cached views so the next start
      // finds fresh ones.
      super.onStop();

      if (playlistExpandable)
      {
         if (!Audio184213_PlaylistManager.isSaving(this))
         {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      // cacheLoaded is cleared so the next connection decides again whether a load is needed
      // before syncing.
      cacheLoaded = false;

      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      if (audioCacheServiceReceiver != null)
      {
         unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;
      // The refresh spinner is taken down, since the expansion result may arrive after the
      // receivers are gone.
      hideProgressIndicator();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // A metadata task still running is cancelled so it does not update a destroyed activity.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      gettingTrackInfo = null;
      audioService = null;
   }

   @Override
   protected void onToolbarSwatchReady(int swatch, int alternateColor)
   {
      // A swatch of -1 leaves the controls background as it was; the alternate color still goes to
      // applyToolbarTheme.
      if (swatch != -1)
      {
         controlsBackgroundColor = swatch;
         LinearLayout controlsLayout = findViewById(R.id.music_controls);

         if (controlsLayout != null)
         {
            controlsLayout.setBackgroundColor(controlsBackgroundColor);
         }
      }

      applyToolbarTheme(alternateColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Asks the playlist manager to expand the playlist and save it.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.action.EXPAND",
                                 null, getApplicationContext(), Audio184213_PlaylistManager.class);
      // The expander carries only the id, modes and class name; it is published as the manager's
      // current playlist before the EXPAND request is sent.
      PlaylistExpander expander = new PlaylistExpander(this);
      expander.id = "Audio184213/playlist_658876_245788_184213";
      expander.expandMode = ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = this.getClass().getName();

      Audio184213_PlaylistManager.setCurrentPlaylist(expander.build());
      // The manager gets resource ids, not arrays, and reads the four parallel arrays itself.
      intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Audio184213_track_files);
      intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Audio184213_track_titles);
      intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Audio184213_track_descriptions);
      intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Audio184213_track_types);
      intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.FILENAME",
                      PLAYLIST_NAME);
      // Saving after expanding is why the EXPANDED handler does not save again.
      intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      true);

      startService(intent);
      // The spinner stays until an EXPANDED or ERROR_EXPANDING broadcast hides it.
      showProgressIndicator();
   }

   /**
    * Starts an async reconstruction of the playlist from the saved file,
    * subject to expiration threshold.
    *
    * @param deltaMillisecs expiration threshold, in milliseconds, if the playlist is to be
    *                       recreated from the saved file
    */
   private void startPlaylistLoad(long deltaMillisecs)
   {
      Intent intent =
         new Intent("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.action.LOAD", null,
                    this, Audio184213_PlaylistManager.class);
      intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.FILENAME",
                      PLAYLIST_NAME);
      intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                      deltaMillisecs);
      // The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
      // leads to an expansion.
      startService(intent);
   }

   /**
    * Makes the playlist in the service agree with the given playlist, keeping the
    * track the service is on as the current one.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         // With no service playlist, the new playlist is simply handed over.
         if (servicePlaylist != null)
         {
            Playlist.reset();
            Playlist current = playlist;
            boolean samePlaylist;

            // Two objects count as the same playlist when they are identical, or when all ten
            // listed fields are equal according to ObjectUtils.equal.
            if (current == servicePlaylist)
            {
               samePlaylist = true;
            }
            else if (current instanceof Playlist)
            {
               samePlaylist =
                  ObjectUtils.equal(servicePlaylist.id, current.id) &&
                  ObjectUtils.equal(servicePlaylist.className, current.className) &&
                  ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode) &&
                  ObjectUtils.equal(servicePlaylist.folder, current.folder) &&
                  ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) &&
                  ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp) &&
                  ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) &&
                  ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex) &&
                  ObjectUtils.equal(servicePlaylist.items, current.items) &&
                  ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems);
            }
            else
            {
               samePlaylist = false;
            }

            if (!samePlaylist)
            {
               // If the service plays a playlist that does not match the new one, the method
               // returns without handing anything to the service.
               if (!servicePlaylist.matches(newPlaylist))
               {
                  return;
               }

               // The service's own index is kept when it still points at the item being played;
               // otherwise the item is searched in the new list, first by equals and then by name
               // ignoring case. For a service on "b.mp3" and a new list [a.mp3, b.mp3, c.mp3], the
               // index becomes 1.
               int newIndex = servicePlaylist.getCurrentIndex();

               if ((newIndex == -1) ||
                   (!AudioItem.isSameTrack(servicePlaylist.getItem(newIndex),
                                           audioService.getCurrentItem())))
               {
                  // Point to the track that's actually playing in the service.
                  AudioItem currentItem = audioService.getCurrentItem();
                  newIndex = -1;

                  if (currentItem != null)
                  {
                     if (newPlaylist.items != null)
                     {
                        for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
                        {
                           if (currentItem.equals(newPlaylist.items.get(i)))
                           {
                              newIndex = i;
                              break;
                           }
                        }
                     }

                     if (newIndex == -1)
                     {
                        // Maybe only the item changed; look for its name.
                        String currentName = currentItem.name;

                        if ((newPlaylist.items != null) && (currentName != null))
                        {
                           for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
                           {
                              if (currentName.equalsIgnoreCase(newPlaylist.items.get(i).name))
                              {
                                 newIndex = i;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               // An index of -1, meaning no match, leaves the new playlist's own index unchanged.
               if (newPlaylist.isValidIndex(newIndex))
               {
                  newPlaylist.setCurrentIndex(newIndex);
               }
            }

            newPlaylist.playerState = audioService.getPlaybackState();
         }

         // Handed over even when the service had no playlist, with startIndex reset to 0.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   void showTrackInfo(final AudioItem audioItem, final IcecastMetadata metadata)
   {
      // Task state is cleared at once; the dialog work is posted to the handler, so it runs on the
      // handler's thread whichever thread calls this.
      trackInfoTask = null;
      gettingTrackInfo = null;

      if (this.handler != null)
      {
         this.handler.post(new Runnable()
                           {
                              @Override
                              public final void run()
                              {
                                 String newline;
                                 removeDialog(DIALOG_BUFFERING);

                                 // Missing or empty metadata gives just the item title and an
                                 // empty stream section.
                                 if ((metadata == null) || (metadata == IcecastMetadata.empty()))
                                 {
                                    trackInfoTitle = audioItem.title;
                                    trackInfoShoutcast = "";
                                 }
                                 else
                                 {
                                    // For a stream, the title gets a blank line and the stream
                                    // name when there is one, and the stream section lists online
                                    // status, listeners, peak, maximum and bitrate on separate
                                    // lines.
                                    newline = System.getProperty("line.separator");

                                    if (metadata.getStreamName().length() > 0)
                                    {
                                       trackInfoTitle =
                                          audioItem.title + newline + newline +
                                          metadata.getStreamName();
                                    }
                                    else
                                    {
                                       trackInfoTitle = audioItem.title;
                                    }

                                    trackInfoShoutcast =
                                       ((metadata.online != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                       newline +
                                       getString(R.string.metadata_current_listeners,
                                                 metadata.currentListeners,
                                                 metadata.uniqueListeners) + newline +
                                       getString(R.string.metadata_peak_listeners,
                                                 metadata.peakListeners) + newline +
                                       getString(R.string.metadata_max_listeners,
                                                 metadata.maxListeners) + newline +
                                       getString(R.string.metadata_bitrate, metadata.bitrate);
                                 }

                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = audioItem.description;
                                 trackInfoScrollY = 0;
                                 // showingTrackInfo will affect dialog handling.
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);
                                 isNewStatus(audioItem.name);
                              }
                           });
      }
   }

   /**
    * Builds the text used to share a track.
    */
   private String describeTrack(AudioItem item)
   {
      String description;

      if (item != null)
      {
         description = item.title;

         if ((description != null) && (description.length() > 0))
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            if (hasArtist || hasAlbum || hasYear)
            {
               String details = description + " (";

               if (hasArtist)
               {
                  details = details + artist;

                  if (hasAlbum)
                  {
                     details = details + ", " + album;
                  }

                  if (hasYear)
                  {
                     details = details + ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  details = details + album;

                  if (hasYear)
                  {
                     details = details + ", " + year;
                  }
               }
               else if (hasYear)
               {
                  details = details + year;
               }

               description = details + ")";
            }

            if (item.hasName())
            {
               if (description.length() > 0)
               {
                  description = description + " ";
               }

               description = description + item.name;
            }
         }
         else
         {
            String name = item.name;

            if ((name != null) && (name.length() > 0))
            {
               description = item.name;
            }
            else
            {
               description = "";
            }
         }
      }
      else
      {
         description = "";
      }

      // Never null; an empty description is returned empty, so callers fall back to the app's name.
      return ((description.length() > 0) ? getString(R.string.listening_to, description) : "");
   }

   /**
    * True for any non-null name different from lastBadHtml.
    */
   private boolean isNewStatus(final String html)
   {
      return ((html != null) && (!html.equals(lastBadHtml)));
   }

   private void setTrackTitle(String title)
   {
      // statusText is stored even when the view cannot be found yet, so the title can be saved and
      // shown later.
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = findViewById(R.id.track_title);
      }

      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   /**
    * With -1 the accent comes from the toolbar theme, if one resolves; otherwise the given color
    * is used. The muted color is derived from the accent, and the playback controls and times get
    * the accent while shuffle and repeat get the muted color.
    */
   private void applyToolbarTheme(int color)
   {
      if (color == -1)
      {
         int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

         if (toolbarTheme != 0)
         {
            // Use the color of the toolbar theme.
            Context toolbarContext = ThemeUtils.themedContext(this, toolbarTheme);
            accentColor = ThemeUtils.colorOf(toolbarContext);
         }
      }
      else
      {
         // Otherwise, use the given color.
         accentColor = color;
      }

      mutedColor = accentColor;
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0)
      {
         // Tint the shuffle and repeat indicators with a color derived from the toolbar theme.
         Context toolbarContext = ThemeUtils.themedContext(this, toolbarTheme);
         mutedColor = ThemeUtils.dimmedColorOf(toolbarContext, accentColor);
      }

      ImageView imageView;

      imageView = findViewById(R.id.play);

      if (imageView != null)
      {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = findViewById(R.id.pause);

      if (imageView != null)
      {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = findViewById(R.id.track_title);

      if (textView != null)
      {
         textView.setTextColor(accentColor);
      }

      textView = findViewById(R.id.time_current);

      if (textView != null)
      {
         textView.setTextColor(accentColor);
      }

      imageView = findViewById(R.id.prev);

      if (imageView != null)
      {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = findViewById(R.id.next);

      if (imageView != null)
      {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = findViewById(R.id.indicator_shuffle);

      if (imageView != null)
      {
         imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = findViewById(R.id.indicator_repeat);

      if (imageView != null)
      {
         imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
      }

      textView = findViewById(R.id.time_total);

      if (textView != null)
      {
         textView.setTextColor(accentColor);
      }
   }

   /**
    * Both time setters look their view up only once and ignore text when the layout has no such
    * view.
    */
   private void setCurrentTimeText(String time)
   {
      if (currentTimeView == null)
      {
         currentTimeView = findViewById(R.id.time_current);
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTimeText(String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = findViewById(R.id.time_total);
      }

      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   /**
    * Shows the specified text in a toast that is reused between calls.
    *
    * @param status the text to show
    */
   private void showToast(String status)
   {
      if ((status != null) && (status.length() > 0))
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(status);
            toast.show();
         }
      }
   }

   /**
    * The index is set on the playlist before the item is read from the adapter's playlist;
    * playback starts only when that item exists and the service is known.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = null;

      if (adapter != null)
      {
         audioItem = ((adapter.playlist != null) ? adapter.playlist.getItem(trackIndex) : null);
      }

      if ((audioItem != null) && (audioService != null))
      {
         // The whole playlist and the index are sent on each play, so the service plays this list
         // even if it held another.
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setPlayOnPrepare(false);
         Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());
         serviceIntent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.TRACK_INDEX", trackIndex);
         startService(serviceIntent);
         // The title view is dropped so updateSeekBar shows the new track's title.
         trackTitleView = null;

         // A service known but unbound is bound again; its connection callback then updates the
         // seek bar instead of this call.
         if (!serviceBound)
         {
            serviceBindRequested = true;
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateSeekBar();
         }
      }
   }

   /**
    * Creates the adapter once and later swaps its playlist, scrolls to the row saved by
    * savePlaylistPosition, and runs a pending playback request when the service is stopped, or
    * paused on a different playlist.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView != null)
      {
         if (recyclerView.getAdapter() == null)
         {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
         }
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

         if (prefs != null)
         {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
               // Restore the scroll offset
               layoutManager.scrollToPosition(listIndex);
            }
         }

         if (refreshOnResume && (playlist != null) && (audioService != null))
         {
            boolean playlistChanged = !playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
            {
               playTrack(0);
            }

            refreshOnResume = false;
         }
      }
   }

   /**
    * The seek bar is looked up again on every call; it is enabled only while the service holds
    * this playlist, with its maximum set to the track duration and the progress loop started while
    * playing.
    */
   private void updateSeekBar()
   {
      seekBar = findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         if ((audioService != null) && (isPlayingCurrentPlaylist()))
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());

               if (trackTitleView == null)
               {
                  setTrackTitle(audioService.getTrackTitle());
               }

               int position = audioService.getPosition();

               // Position and duration of -1 mean unknown and show as 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int duration = audioService.getDuration();

               if (duration != -1)
               {
                  setTotalTimeText(TimeFormatter.format(duration));
               }
               else
               {
                  setTotalTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  // Only drags by the user seek the service, and only when it plays this playlist;
                  // the time text follows the drag either way.
                  if (fromUser && (audioService != null))
                  {
                     if (isPlayingCurrentPlaylist())
                     {
                        audioService.seekTo(progress);
                     }

                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar)
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar)
               {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Sets progress and the time to zero, looking the seek bar up if it has not been found yet.
    */
   private void resetProgress()
   {
      if (seekBar == null)
      {
         seekBar = findViewById(R.id.seekbar);
      }

      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }

      setCurrentTimeText("0:00");
   }

   private void startBlinking()
   {
      if (blinkController != null)
      {
         BlinkController controller = blinkController;

         // The running flag stops a second post while blinking is already scheduled.
         if (!controller.running)
         {
            controller.handler.postDelayed(controller.blinkRunnable, controller.intervalMillis);
            controller.running = true;
         }
      }
   }

   /**
    * Stops the blinking and leaves the current time visible.
    */
   private void stopBlinking()
   {
      // Nothing is stopped when the time view has not been found yet.
      if ((blinkController != null) && (currentTimeView != null))
      {
         BlinkController controller = blinkController;
         controller.handler.removeCallbacks(controller.blinkRunnable);
         controller.running = false;
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * A new task is created each time because an AsyncTask can run only once; only the latest is
    * kept for onStop to cancel.
    */
   private void startCacheSync()
   {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio184213.this;
      cacheSyncTask.execute();
   }

   /**
    * True only for a non-empty name whose cache file path, as given by the cache service, exists
    * on storage.
    */
   private boolean cachedFileExists(String itemName)
   {
      return ((audioCacheService != null) && (itemName != null) && (itemName.length() > 0) &&
              (new File(audioCacheService.getFilePath(itemName)).exists()));
   }

   /**
    * Before the menu exists, the request is stored in progressPending and onCreateOptionsMenu
    * shows it later.
    */
   private void showProgressIndicator()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         progressPending = false;
      }
      else
      {
         // Shown once the menu item exists.
         progressPending = true;
      }
   }

   private void hideProgressIndicator()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, null);
      }

      progressPending = false;
   }

   private void updatePlayPauseButtons(boolean playing)
   {
      // The pause button shows only when playing and the service holds this playlist; in any other
      // case the play button shows.
      boolean playingCurrentPlaylist = (playing) && (isPlayingCurrentPlaylist());

      if (playButton == null)
      {
         playButton = findViewById(R.id.play);
      }

      if (playButton != null)
      {
         if (playingCurrentPlaylist)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         if (playingCurrentPlaylist)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * The first fully visible row is stored, or 0 when no row is fully visible, together with the
    * playlist's player state name and current index when a playlist exists.
    */
   private void savePlaylistPosition()
   {
      if (layoutManager != null)
      {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (listIndex == RecyclerView.NO_POSITION)
         {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Set during a configuration change and cleared again in onPause.
      retainingInstance = true;

      return (super.onRetainCustomNonConfigurationInstance());
   }

   /**
    * True only with a service and a playlist that matches the service's playlist.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return ((audioService != null) && (playlist != null) &&
              (playlist.matches(audioService.getPlaylist())));
   }

   /**
    * The mode goes to the service, the playlist, the indicator and preferences; a non-empty status
    * is shown as a toast.
    */
   private void setRepeatMode(RepeatMode mode, String status)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      // Save the mode to disk
      SharedPreferences prefs =
         getSharedPreferences("com.dalteno.asmaulhusnamp3offlinelengkap.AudioActivity",
                              Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
            editor.commit();
         }
      }
      if ((status != null) && (status.length() > 0))
      {
         showToast(status);
      }
   }

   /**
    * Shuffling reuses the activity's shuffled order for the service when the sizes agree or the
    * service list is empty, so both show the same order; for ten items on each side the order is
    * copied, otherwise the service shuffles on its own.
    */
   private void setShuffleMode(ShuffleMode mode, String status)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;

         if (mode == ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;

         if (mode == ShuffleMode.SHUFFLE)
         {
            boolean copiedFromPlaylist = false;

            // If the activity's playlist is already shuffled (and the shuffled list matches
            // the service playlist in size)...
            if ((playlist != null) && (playlist.shuffledItems != null) &&
                ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) ||
                 (playlist.shuffledItems.size() == servicePlaylist.items.size())))
            {
               // ...then reuse the shuffle order instead of generating a new one.
               servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
               copiedFromPlaylist = true;
            }

            if (!copiedFromPlaylist)
            {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);

      // Save the shuffle mode to disk
      SharedPreferences prefs =
         getSharedPreferences("com.dalteno.asmaulhusnamp3offlinelengkap.AudioActivity",
                              Context.MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
            editor.commit();
         }
      }
      if ((status != null) && (status.length() > 0))
      {
         showToast(status);
      }
   }

   /**
    * Shuffle on keeps the current icon and uses the accent tint; any other mode puts back the
    * shuffle icon with the muted tint.
    */
   private void updateShuffleIndicator(ShuffleMode shuffleMode)
   {
      ImageButton shuffle = findViewById(R.id.indicator_shuffle);

      if (shuffle != null)
      {
         switch (shuffleMode)
         {
            case SEQUENTIAL:
            {
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            case SHUFFLE:
            {
               shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            default:
            {
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Repeat one uses the repeat-one icon; repeat all and one use the accent tint, and off uses the
    * muted tint.
    */
   private void updateRepeatIndicator(RepeatMode repeatMode)
   {
      ImageView repeat = findViewById(R.id.indicator_repeat);

      if (repeat != null)
      {
         switch (repeatMode)
         {
            case OFF:
            {
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            case ONE_TRACK:
            {
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            case ALL_TRACKS:
            {
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            default:
            {
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * The preference holds a RepeatMode constant name, with the default's name when nothing is
    * stored; valueOf throws if another string was stored.
    */
   private RepeatMode getRepeatMode()
   {
      RepeatMode repeatMode = null;
      SharedPreferences prefs =
         getSharedPreferences("com.dalteno.asmaulhusnamp3offlinelengkap.AudioActivity",
                              Context.MODE_PRIVATE);

      if (prefs != null)
      {
         repeatMode =
            RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE, DEFAULT_REPEAT_MODE.name()));
      }

      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else
         {
            if (audioService != null)
            {
               repeatMode = audioService.getRepeatMode();
            }
            else
            {
               repeatMode = DEFAULT_REPEAT_MODE;
            }
         }
      }

      return (repeatMode);
   }

   /**
    * Reads the shuffle mode the same way, from the PLAYLIST_MODE preference with the default
    * constant's name.
    */
   private ShuffleMode getShuffleMode()
   {
      ShuffleMode shuffleMode = null;
      SharedPreferences prefs =
         getSharedPreferences("com.dalteno.asmaulhusnamp3offlinelengkap.AudioActivity",
                              Context.MODE_PRIVATE);

      if (prefs != null)
      {
         shuffleMode =
            ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFERENCE,
                                                DEFAULT_SHUFFLE_MODE.name()));
      }

      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else
         {
            if (audioService != null)
            {
               shuffleMode = audioService.getShuffleMode();
            }
            else
            {
               shuffleMode = DEFAULT_SHUFFLE_MODE;
            }
         }
      }

      return (shuffleMode);
   }

   /**
    * The playlist is handed to the manager through its static field before the SAVE request
    * starts.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.action.SAVE",
                                 null, this, Audio184213_PlaylistManager.class);
      intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.FILENAME",
                      PLAYLIST_NAME);
      Audio184213_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Storage must be mounted writable; streams are refused, and a ringtone also needs a phone
    * radio. Everything else is passed to SetRingtoneService with the item, folder and type.
    */
   private void setRingtone(int trackIndex, int ringtoneType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         String unableToSetRingtoneMessage;

         if (playlist != null)
         {
            AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

            if (audioItem != null)
            {
               if (audioItem.type.isStream())
               {
                  unableToSetRingtoneMessage =
                     getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
                  Toast.makeText(this, unableToSetRingtoneMessage, Toast.LENGTH_LONG).show();
               }
               else if ((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
               {
                  // Start a background service so we can display the
                  // progress indicator then set the ringtone without
                  // locking up the UI.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.SetRingtoneService.AUDIO_ITEM",
                                  audioItem);
                  intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.SetRingtoneService.AUDIO_FOLDER",
                                  playlist.folder);
                  intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.SetRingtoneService.RINGTONE_TYPE",
                                  ringtoneType);
                  startService(intent);
               }
               else
               {
                  // No phone here...
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                     .show();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         String unableToSetRingtoneMessage;
         unableToSetRingtoneMessage =
            getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
         Toast.makeText(this, unableToSetRingtoneMessage, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Determines whether the device has a phone radio.
    *
    * @return whether the device has a phone radio
    */
   private boolean hasTelephony()
   {
      // Assumed true when no TelephonyManager is available; only PHONE_TYPE_NONE makes it false.
      boolean telephony = true;

      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

      if (tm != null)
      {
         int type = tm.getPhoneType();

         if (type == TelephonyManager.PHONE_TYPE_NONE)
         {
            telephony = false;
         }
      }

      return (telephony);
   }

   /**
    * Returns the label to use for this type of ringtone. For example,
    * when setting ringtone type as RingtoneManager.TYPE_RINGTONE, the
    * returned string will be "ringtone". This may be used in toasts, etc.
    *
    * @param ringtoneManagerType The type constant.
    * @return A string displaying the ringtone type.
    */
   private String getTypeLabel(int ringtoneManagerType)
   {
      // Any type other than the three handled throws IllegalArgumentException.
      String typeString = null;

      switch (ringtoneManagerType)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            typeString = getString(R.string.ringtone);
            break;
         }

         case RingtoneManager.TYPE_NOTIFICATION:
         {
            typeString = getString(R.string.notification_sound);
            break;
         }

         case RingtoneManager.TYPE_ALARM:
         {
            typeString = getString(R.string.alarm_sound);
            break;
         }

         default:
         {
            throw new IllegalArgumentException("Invalid type: " + ringtoneManagerType);
         }
      }

      return (typeString);
   }

   /**
    * Requests the necessary permission to adjust sound settings on Android
    * 6 (API 23) or higher.
    *
    * @param requestCode an arbitrary integer that is used to identify
    *                    which request was received when it is received
    *                    back in onActivityResult()
    * @param trackIndex  the track index on which putative new sound settings
    *                    will be applied
    */
   private void requestWriteSettings(int requestCode, int trackIndex)
   {
      // Both values survive the trip to the settings panel.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      String message = getString(R.string.write_settings_permission_request);

      showConfirmDialog(message, new DialogInterface.OnClickListener()
                        {
                           @Override
                           public final void onClick(DialogInterface dialog, int button)
                           {
                              switch (button)
                              {
                                 case DialogInterface.BUTTON_POSITIVE:
                                 {
                                    // The panel opens for this package, and its result comes back
                                    // to onActivityResult under GRANT_WRITE_SETTINGS.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.dalteno.asmaulhusnamp3offlinelengkap"));
                                    startActivityForResult(intent, GRANT_WRITE_SETTINGS);
                                    break;
                                 }

                                 case DialogInterface.BUTTON_NEGATIVE:
                                 default:
                                 {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                 }
                              }
                           }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                           @Override
                           public final void onCancel(DialogInterface dialog)
                           {
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                           }
                        });
   }

   /**
    * Requests the permission to write external storage if needed, then sets
    * the sound. Assumes WRITE_SETTINGS permission has already been granted.
    *
    * @param requestCode an arbitrary integer that is used to identify
    *                    which request was received when it is received
    *                    back in onRequestPermissionsResult()
    * @param trackIndex  the track index on which putative new sound settings
    *                    will be applied
    */
   private void requestStorageThenSet(int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      // With storage permission already granted, the sound is set at once from the pending track
      // index and the pending fields are cleared.
      boolean needPermission =
         (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED);

      if (needPermission)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                 Manifest.permission
                                                                    .WRITE_EXTERNAL_STORAGE))
         {
            // Provide additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't choose to never be asked again.
            String message = getString(R.string.file_save_permission_request);

            showConfirmDialog(message, new DialogInterface.OnClickListener()
                              {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int button)
                                 {
                                    switch (button)
                                    {
                                       case DialogInterface.BUTTON_POSITIVE:
                                       {
                                          // Request the permission. The result will be received
                                          // in onRequestPermissionsResult().
                                          ActivityCompat.requestPermissions(Audio184213.this,
                                                                            new String[]
                                                                               { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                            pendingRequestCode);
                                          break;
                                       }

                                       case DialogInterface.BUTTON_NEGATIVE:
                                       default:
                                       {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                       }
                                    }
                                 }
                              },
                              new DialogInterface.OnCancelListener()
                              {
                                 @Override
                                 public final void onCancel(DialogInterface dialog)
                                 {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                 }
                              });
         }
         else
         {
            // Request the permission. The result will be received
            // in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.
                                              WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      }
      else
      {
         switch (requestCode)
         {
            case GRANT_WRITE_EXTERNAL_STORAGE_ALARM:
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               break;
            }

            case GRANT_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }

            case GRANT_WRITE_EXTERNAL_STORAGE_RINGTONE:
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }

            default:
            {
               break;
            }
         }

         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Shows a dialog asking the user to confirm a permission request.
    *
    * @param message        the string to show
    * @param buttonListener the listener for the dialog buttons
    * @param cancelListener the listener when the dialog is cancelled
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      // The same listener serves both buttons and tells them apart by the button argument.
      new AlertDialog.Builder(this).setMessage(message)
         .setPositiveButton(android.R.string.ok, buttonListener)
         .setNegativeButton(android.R.string.cancel, buttonListener)
         .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Determines whether app has the permission to adjust sound settings.
    *
    * @return whether user granted app permission to adjust sound settings
    */
   private boolean canWriteSettings()
   {
      boolean canWrite = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         // On API levels prior to 23 no permission is needed.
         canWrite = Settings.System.canWrite(this);
      }

      return (canWrite);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // A returning settings panel retries the pending request if the permission is now granted
      // and both pending values are set; otherwise the pending request is dropped.
      switch (requestCode)
      {
         case GRANT_WRITE_SETTINGS:
         {
            // This is where we get the result of a request to show the
            // "Modify System Settings" panel.
            if (canWriteSettings())
            {
               if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
               {
                  // Retry the action
                  requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
               }
            }
            else
            {
               // User did not allow the write settings permission, so we'll reset
               // settings for the pending ringtone request and forget about it.
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }

            break;
         }

         default:
         {
            break;
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
}
