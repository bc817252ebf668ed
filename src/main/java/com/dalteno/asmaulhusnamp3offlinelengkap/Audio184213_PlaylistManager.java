package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Loading, expanding and saving a playlist are all handled by this one
 * intent service, one request at a time.
 */
public class Audio184213_PlaylistManager extends IntentService
{

	// These are constants describing the various playlist operations supported.
	
	// Expand the current Playlist. This can cause a slight delay.
	public static final String ACTION_EXPAND="com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.action.EXPAND";
	
	// Load in a serialized playlist from a file. This can cause a slight delay.
	public static final String ACTION_LOAD="com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.action.LOAD";
	
	// Save the current Playlist to a file.
	public static final String ACTION_SAVE = "com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.action.SAVE";

	// Cancel the current playlist operation. 
	public static final String ACTION_CANCEL = "com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.action.CANCEL";
	
	
	// Some broadcasts are sent by the manager as well...
	
	public static final String BROADCAST_ERROR="com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED="com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED="com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED="com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED="com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.PLAYLIST_SAVED";


	// Constants for the intent extras used as parameters to the service.
	public static final String EXTRA_FILENAME="com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_DESCRIPTIONS_RES_ID="com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID="com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS="com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING="com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TITLES_RES_ID="com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID="com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID="com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS="com.dalteno.asmaulhusnamp3offlinelengkap.PlaylistManager.extra.STATUS";
	
	// The "current" playlist. This is the playlist being managed by this service.
	private static Playlist currentPlaylist = null;
	
	// The status of the last playlist operation attempted.
	private volatile PlaylistStatus status;	
	
	// The loader used for the current load or save.
	private volatile Playlist.PlaylistLoader loader;
	
	// True if the current (background) playlist operation is cancelled.
	private volatile boolean cancelled;

	// The expander used for the current expand.
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio184213_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio184213_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * @return Returns the last Playlist managed by the service, whether
	 * expanded or read in from a file.
	 */
	static Playlist getCurrentPlaylist()
	{
		return (Audio184213_PlaylistManager.currentPlaylist);
	}
	
	/**
	 * Returns null when the file is missing, unreadable, failed, cancelled or stale, setting
	 * NOT_FOUND, ERROR_LOADING or STALE where an outcome is known.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist p = null;
		
		// Create a new loader.
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null)
		{
			try
			{
				// Set the start time of the load, used to work out the
				// age of the saved playlist.
				long startTime = System.currentTimeMillis();
				
				// Load the file.
				this.loader.load(this, filename);
				
				// If the file load was successful and not cancelled, build a playlist.
				if (!this.loader.isCancelled() &&
						this.loader.state != 
						Playlist.PlaylistLoader.LoaderState.FAILED)
				{	
					// Check the age of the playlist...
					
					// Figure out the age of the playlist in milliseconds.
					// A negative age means the clock was set back after the
					// save; such a playlist is treated as stale.
					long age = startTime - this.loader.timestamp;
					
					// If the playlist is only as old as the passed-in
					// maximum allowed age, or if 0 or a negative age
					// has been passed in, the playlist is fresh. If
					// no age limit is desired, pass in a max age of 0.
					if ((maxAge <= 0) || (age >= 0 && age <= maxAge))
					{
						// The playlist has been read back from storage
						// so set fresh so an expand operation is not needed.		
						p = new Playlist(this.loader, this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				// If the load was cancelled or failed, the playlist stays null.
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(p);
	}

	/**
	 * Get the status of the last playlist operation, as stored in the
	 * shared preferences.
	 * 
	 * @return the stored status, or <code>UNKNOWN</code> if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.example.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager",
    			Activity.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
			// a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sp.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}
	
	/**
	 * Sets the "current" playlist.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		Audio184213_PlaylistManager.currentPlaylist = p;
	}
		
	/**
	 * A failure is reported as ERROR_SAVING with an error broadcast rather than thrown.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if (p != null && filename != null && !"".equals(filename))
		{
			// Create a loader for the current playlist.
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(p);
			
			try
			{
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
					DataOutputStream stream = null;
					try
					{
						// MODE_PRIVATE replaces any existing file of that name.
						stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Activity.MODE_PRIVATE)));
						this.loader.write(stream);
						this.loader.state = Playlist.PlaylistLoader.LoaderState.FINISHED;
					}
					catch (IOException e)
					{
						this.loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
						// Rethrown so the outer catch skips the SAVED broadcast and falls through
						// to ERROR_SAVING.
						throw e;
					}
					finally
					{
						if (stream != null)
						{
							// An IOException from flush or close also reaches the outer catch and
							// is reported as ERROR_SAVING; close runs even when flush fails.
							try
							{
								stream.flush();
							}
							finally
							{
								stream.close();
							}
						}
					}
					this.setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(Audio184213_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Audio184213_PlaylistManager.EXTRA_FILENAME, filename);
					this.sendBroadcast(i);
				}
				// Returning here is what keeps a successful save from reaching the error broadcast
				// below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or any write failure; a null
		// filename is left out of the broadcast.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename,null);
	}
	
	/**
	 * Set the Status of the Playlist Activity
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Status is kept in shared preferences as well as the field, so that components without a
		// reference to the service can read it through getStatus.
		SharedPreferences sp = this.getSharedPreferences(
				"com.example.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager",
    			Activity.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS",status.name());
				// commit() writes synchronously, so the stored status is already in place when the
				// broadcast that follows is received.
				editor.commit(); 
			}
		}
	}
		
	// -----------------------------------------------------------
	//    Sending broadcast when an error occurs...
	// -----------------------------------------------------------
	private void broadcastError(String filename, String playlistId) 
	{
		Intent i = new Intent();
		i.setAction(Audio184213_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
    	// Callers must call setStatus before this, since the broadcast carries the status as it
    	// stands at send time.
    	i.putExtra(Audio184213_PlaylistManager.EXTRA_STATUS, this.status.name());
    	if (filename != null)
    	{
    		i.putExtra(Audio184213_PlaylistManager.EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null)
    	{
    		i.putExtra(Audio184213_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    	}
    	this.sendBroadcast(i);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (Audio184213_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = Audio184213_PlaylistManager.getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can be
		// followed by a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = Audio184213_PlaylistManager.getStatus(context);	
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy() 
	{
		// If loading the playlist, cancel the loader at once.
		if (this.status != PlaylistStatus.SAVING &&
				this.loader != null && (this.loader.state 
						== Playlist.PlaylistLoader.LoaderState.PENDING || this.loader.state 
						== Playlist.PlaylistLoader.LoaderState.RUNNING))
		{
			this.loader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Stop the expander if it has not finished yet.
		if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING 
				|| this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
	        String action = intent.getAction();
	        if (Audio184213_PlaylistManager.ACTION_LOAD.equals(action))
	        {
	    		this.setStatus(PlaylistStatus.LOADING);
	    		
	        	// Get the filename parameter passed in. No file name...
	        	// nothing to do here.
	            String filename = intent.getStringExtra(Audio184213_PlaylistManager.EXTRA_FILENAME);
	            
	            // Get the maximum age of the file, in milliseconds (default one day).
	            long maxAge = intent.getLongExtra(Audio184213_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	            
	            // If no filename was passed in, then error out - 
	            // Can't load a playlist from a null file.
	            if (filename != null && !"".equals(filename))
	            {
		            Playlist p = this.loadPlaylist(filename,maxAge);

		    		// If this operation, the loader or the expander was
		    		// cancelled, report the cancellation instead of a result.
		    		if (this.cancelled ||
		    				(this.loader != null && 
		    					this.loader.isCancelled()) ||
		    				(this.expander != null && 
		    					this.expander.isCancelled()))
		    		{
		    			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			this.broadcastError(filename,null);
		    		}
		    		else if (p != null)
		    		{
		    			Intent i = new Intent();
		    			i.setAction(Audio184213_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		    			i.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The static playlist is replaced before the broadcast is sent, so
		    			// receivers that call getCurrentPlaylist get the new one.
		    			Audio184213_PlaylistManager.currentPlaylist = p;
		    			i.putExtra(Audio184213_PlaylistManager.EXTRA_FILENAME, filename);
		    			this.sendBroadcast(i);
		    		}
		    		else
		    		{
		    			Intent i = new Intent();
		    			i.setAction(Audio184213_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		    			i.addCategory(Intent.CATEGORY_DEFAULT);
		    			// If the loader reports FAILED without throwing, no status was set during
		    			// the load, so LOADING is what is sent here.
		    			i.putExtra(Audio184213_PlaylistManager.EXTRA_STATUS, this.status.name());
		    			i.putExtra(Audio184213_PlaylistManager.EXTRA_FILENAME, filename);
		    			this.sendBroadcast(i);
		    		}
	            }
	            else
	            {
		    		this.setStatus(PlaylistStatus.ERROR_LOADING);
		    		this.broadcastError(filename,null);
	            }
	        } 
	        else if (Audio184213_PlaylistManager.ACTION_EXPAND.equals(action))
	        {
	    		this.setStatus(PlaylistStatus.EXPANDING);

	        	Playlist oldPlaylist = Audio184213_PlaylistManager.currentPlaylist;

	    		// If there is no existing playlist to expand, broadcast an error.
	    		if (oldPlaylist != null)
	    		{
	    			// Get the parameters passed in.
	    			String oldPlaylistId = oldPlaylist.id;
	    			// All four resource ids must be passed; getStringArray throws
	    			// Resources.NotFoundException for the default of 0.
	    			int filesResId = intent.getIntExtra(Audio184213_PlaylistManager.EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(Audio184213_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(Audio184213_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(Audio184213_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String filename = intent.getStringExtra(Audio184213_PlaylistManager.EXTRA_FILENAME);
		        	// "".equals(null) is false, so a null filename passes this check; savePlaylist
		        	// then rejects it with ERROR_SAVING.
		        	boolean writeToDisk = (!"".equals(filename) && intent.getBooleanExtra(Audio184213_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
		            
		     		// Start the expander 
		    		Resources r = null;
		            Playlist newPlaylist = null;
		    		// A cancel that arrived before the expander was created is reported without
		    		// building anything, once: an earlier request's expander is let go, and the
		    		// checks below report nothing more.
		    		if (this.cancelled)
		    		{
		    			this.expander = null;
		    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			this.broadcastError(null,oldPlaylist.id);
		    		}
		    		else if ((r = this.getResources()) != null)
		    		{	
		    			this.expander = new Playlist.PlaylistExpander(oldPlaylist.id,oldPlaylist.name);
		    			if (this.expander != null)
		    			{
		    				String[] files = r.getStringArray(filesResId);
		    				String[] titles = r.getStringArray(titlesResId);
		    				String[] descriptions = r.getStringArray(descriptionsResId);
		    				String[] trackTypes = r.getStringArray(trackTypesResId);
		    				
		    				// Set which display fields to use when expanding.
		    				this.expander.displayFiles = oldPlaylist.displayFiles;
		    				this.expander.displayDescriptions = oldPlaylist.displayDescriptions;
		    				this.expander.displayTitles = oldPlaylist.displayTitles; 
		    				this.expander.displayTrackTypes = oldPlaylist.displayTrackTypes;

		    				// Expand the playlist.
		    		    	newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
		    			}
		    		}

		    		// Was the playlist expanded? If not, then error out.
		    		if (this.expander != null && this.expander.isCancelled())
		    		{
		    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			this.broadcastError(null,oldPlaylistId);
		    		}
		    		else if (newPlaylist != null)
		    		{
		    			this.setStatus(PlaylistStatus.EXPANDED);
		    			Intent i = new Intent();
		    			i.setAction(Audio184213_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		    			i.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The expanded playlist becomes the current playlist.
		    			Audio184213_PlaylistManager.currentPlaylist = newPlaylist;
		    			i.putExtra(Audio184213_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
		    			this.sendBroadcast(i);
		    			if (writeToDisk)
		    			{
		    				// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
		    				// ERROR_SAVING.
		    				this.savePlaylist(newPlaylist,filename);
		    			}
		    		}
		    		else if (!this.cancelled)
		    		{
		    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			this.broadcastError(null,oldPlaylistId);
		    		}
	    		}
	    		else 
	    		{
	    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			this.broadcastError(null,null);
	    		}
	        }
	        else if (Audio184213_PlaylistManager.ACTION_SAVE.equals(action))
	        {
	    		// Set before the filename is checked, so even an invalid request briefly reads as
	    		// saving.
	    		this.setStatus(PlaylistStatus.SAVING);
	    		
	    		// Save the current playlist to the file named in the intent.
	    		String filename = intent.getStringExtra(Audio184213_PlaylistManager.EXTRA_FILENAME);
	    		this.savePlaylist(Audio184213_PlaylistManager.currentPlaylist,filename);
	        }
	        else if (Audio184213_PlaylistManager.ACTION_CANCEL.equals(action))
	        {
                // Cancellation is handled in onStartCommand.
	        }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel requests are handled here right away instead of being queued.

        if (intent != null)
        {
	        String action = intent.getAction();
	        // The cancel flags are volatile so the worker thread running onHandleIntent sees them
	        // without locking.
	        if (Audio184213_PlaylistManager.ACTION_CANCEL.equals(action))
	        {
	        	// Mark this operation as cancelled...
    			this.cancelled = true;
    			
    			// Cancel the loader...
    			if (this.loader != null)
    			{
    				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			
    			// Cancel the expander... 
    			if (this.expander != null)
    			{
    				this.expander.cancel();
    			}
    			
    			// Shutdown the service...
    			this.stopSelf();
    		}
        }

		// CANCEL is acted on here, on the main thread, because onHandleIntent runs one request at
		// a time; queued behind a running load or expand, it would arrive too late. The intent is
		// still queued by super, and onHandleIntent ignores it.
		return(super.onStartCommand(intent, flags, startId));
	}

}
