/*
 * Runs load, expand and save requests for playlists one at a time on the service's worker thread
 * and reports each outcome as a broadcast. A cancel request is caught in onStartCommand on the
 * main thread, where it sets the cancelled flag and cancels the loader or builder now in progress.
 * Each status change is kept in a field and also written to shared preferences under "STATUS", so
 * the static isLoading, isSaving and isExpanding checks can read it from other components. The
 * static current playlist is shared state: a successful load or expand replaces it, expand reads
 * it as input, and save writes it out.
 */
package com.mivorio.dev102374.app327326;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding or saving playlists on a background thread.
 */
public class Audio38010_PlaylistManager extends IntentService {
	
	public Audio38010_PlaylistManager()
	{
		// IntentService needs this no-argument constructor; the name given labels its worker
		// thread.
		super("Audio38010_PlaylistManager");
	}
	
    /**
     * Set on the main thread by a cancel and read on the worker thread, hence volatile. Nothing
     * resets it, so later load or expand requests on this instance that get past their input
     * checks also report cancellation.
     */
    private volatile boolean                  cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistErrorType        status  = PlaylistErrorType.UNKNOWN;
    /**
     * The loader and builder of the running request are kept in fields so that onStartCommand and
     * onDestroy, on the main thread, can cancel them.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * Static, so it outlives any one service instance and is reached through the getter and setter
     * below.
     */
    private static   Playlist                 currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
    	return(currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist newCurrent)
    {
    	currentPlaylist = newCurrent;
    }


    
    
	/**
	 * LOAD PART
	 */

    private Playlist loadPlaylist(String fileName, long maxAge)
    {
    	// Returns null when the file is missing, stale, cancelled or has an error. If the loader
    	// reports its own error, the status is ERROR_LOADING.
    	Playlist    result   = null;
		// Each request makes a new loader and replaces the field, so a cancel reaches only the
		// most recent one.
		loader = new Playlist.PlaylistLoader();

    	if (loader != null)
    	{
    		try
    		{
    			// The time is taken before reading, so the age is measured from the start of the
    			// request.
    			long  now = System.currentTimeMillis();
				loader.load(this, fileName);
        		
        		// A cancelled load that did not fail sets no status here; the status stays LOADING
        		// and onHandleIntent detects the cancel through the loader.
        		if (!loader.isCancelled() && !loader.isFailed())
        		{
        			long  age = now - loader.timestamp;
        			
        			// A maxAge of zero or less turns the check off. Example: with maxAge 86400000
        			// (one day) and a timestamp 90000000 ms before now, age exceeds maxAge, the
        			// status becomes STALE and null is returned. A timestamp later than now gives
        			// a negative age, which also counts as stale.
        			if (maxAge > 0 && (age < 0 || age > maxAge))
        				setStatus(PlaylistErrorType.STALE);
        			else
        			{
	        			result = loader.toPlaylist(this);
	        			setStatus(PlaylistErrorType.FRESH);
        			}
        		}
        		else if (loader.isFailed())
        			setStatus(PlaylistErrorType.ERROR_LOADING);
			}
    		catch (FileNotFoundException e)
    		{
    			// FileNotFoundException is a subclass of IOException, so it must be caught first
    			// to get its own NOT_FOUND status.
    			setStatus(PlaylistErrorType.NOT_FOUND);
			}
    		catch (IOException e)
    		{
				e.printStackTrace();
    			setStatus(PlaylistErrorType.ERROR_LOADING);
			}
    	}
    	
    	return(result);
    }

    
    
    /**
     * SAVE PART
     */
    
    private void savePlaylist(Playlist playlist, String fileName)
    {
    	// A missing playlist or an empty or null name fails at once, without making a loader.
    	if (playlist == null || fileName == null || "".equals(fileName))
    	{
    		setStatus(PlaylistErrorType.ERROR_SAVING);
			broadcastError(fileName, null);
    	}
    	else
    	{
        	setStatus(PlaylistErrorType.SAVING);
			// Storing the saving loader in the shared field means onDestroy can see it, but
			// onDestroy skips cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	    	
	    	if (loader != null)
	    	{
	    		try
				{
					loader.save(this, fileName);
					setStatus(PlaylistErrorType.SAVED);
	    			Intent  intent = new Intent();
	    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    			intent.addCategory(Intent.CATEGORY_DEFAULT);
	    			intent.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
	    			sendBroadcast(intent);
	    			// Returning here skips the error path below, which is reached only when the
	    			// save throws.
	    			return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
	    	}

        	setStatus(PlaylistErrorType.ERROR_SAVING);
			broadcastError(fileName, null);
    	}
    	
    }

    
    private void setStatus(PlaylistErrorType newStatus)
    {
    	status = newStatus;
    	// The preferences file is named after TAG, the same one readStatus opens.
    	SharedPreferences  prefs = getSharedPreferences(TAG, MODE_PRIVATE);
    	
    	if (prefs != null)
    	{
    		SharedPreferences.Editor  editor = prefs.edit();
    		
    		if (editor != null)
    		{
    			editor.putString("STATUS", newStatus.name());
    			// commit writes synchronously, so a static status read made right after this call
    			// sees the new value.
    			editor.commit();
    		}
    	}
    }

    
    private void broadcastError(String fileName, String playlistId)
    {
    	// Broadcast the current error status.

    	Intent  intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always sent; the file name and id extras only when they are
		// non-null.
		intent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());

		if (fileName != null)
			intent.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
		
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

		sendBroadcast(intent);
    }
    
    
    
    
	/**
	 * STATIC PART
	 */

	static private final String	TAG																			   = "com.mivorio.dev102374.app327326.Audio38010.PlaylistManager";
    /**
     * Every broadcast also carries CATEGORY_DEFAULT, and receivers tell outcomes apart by these
     * action strings.
     */
    static public final  String BROADCAST_ERROR                                                                    = TAG + ".broadcast.ERROR";
	static public final  String BROADCAST_PLAYLIST_LOADED                                                          = TAG + ".broadcast.PLAYLIST_LOADED";
    static public final  String BROADCAST_PLAYLIST_NOT_LOADED                                                      = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	static public final  String BROADCAST_PLAYLIST_EXPANDED                                                        = TAG + ".broadcast.PLAYLIST_EXPANDED";
	static public final  String BROADCAST_PLAYLIST_SAVED                                                           = TAG + ".broadcast.PLAYLIST_SAVED";

	public static final  String PLAYLIST_FILENAME_EXTRA												                = "com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME";
    public static final  String PLAYLIST_MAX_AGE_MILLISECS_EXTRA                                                   = "com.mivorio.dev102374.app327326.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final  String PLAYLIST_ID_EXTRA                    		                            		   = "com.mivorio.dev102374.app327326.PlaylistManager.extra.PLAYLIST_ID";
	public static final  String PLAYLIST_STATUS_EXTRA									          				   = "com.mivorio.dev102374.app327326.PlaylistManager.extra.STATUS";

	public static final  String PLAYLIST_FILES_RES_ID_EXTRA								         			       = "com.mivorio.dev102374.app327326.PlaylistManager.extra.FILES_RES_ID";
	public static final  String PLAYLIST_TITLES_RES_ID_EXTRA								         		       = "com.mivorio.dev102374.app327326.PlaylistManager.extra.TITLES_RES_ID";
	public static final  String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA								         		   = "com.mivorio.dev102374.app327326.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final  String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA								         		   = "com.mivorio.dev102374.app327326.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final  String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA								         		   = "com.mivorio.dev102374.app327326.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final  String ACTION_LOAD      															   	   = TAG + ".action.LOAD";
	public static final  String ACTION_EXPAND    															   	   = TAG + ".action.EXPAND";
	public static final  String ACTION_SAVE      															   	   = TAG + ".action.SAVE";
	public static final  String ACTION_CANCEL    															   	   = TAG + ".action.CANCEL";


	/**
	 * STATIC EXTERNALLY ADDRESSABLE METHODS
	 */
	
	// "is expanding" status

	static boolean isExpanding(ContextWrapper context)
	{
		return(readStatus(context) == PlaylistErrorType.EXPANDING);
	}
	
	// "is loading" status
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistErrorType  status = readStatus(context);
		
		// EXPANDING counts as loading and, below, as saving, so a caller polling either check sees
		// a busy state during an expand, which may end in a save.
		return(status == PlaylistErrorType.LOADING || status == PlaylistErrorType.EXPANDING);
	}
	
	// "is saving" status
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistErrorType  status = readStatus(context);
		
		return(status == PlaylistErrorType.SAVING || status == PlaylistErrorType.EXPANDING);
	}
	
	private static PlaylistErrorType readStatus(ContextWrapper context)
	{
    	PlaylistErrorType  status  = PlaylistErrorType.UNKNOWN;
    	SharedPreferences  prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
    	
    	// With no stored status the result is UNKNOWN; a stored string that is not a constant name
    	// makes valueOf throw IllegalArgumentException.
    	if (prefs != null && prefs.contains("STATUS"))
    		status = PlaylistErrorType.valueOf(prefs.getString("STATUS", PlaylistErrorType.UNKNOWN.name()));
    	
    	return(status);
	}
	

	/**
	 * SERVICE OVERRIDES
	 */

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left running; an active builder is cancelled
		// whatever the status.
		if (status != PlaylistErrorType.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist  playlist = null;
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistErrorType.LOADING);

				final String fileName = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);	
				// Default maximum age: one day
				final long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 86400000L);
				
				// An empty or missing file name is reported as ERROR_LOADING without any attempt
				// to read.
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistErrorType.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					
					// A cancel takes priority over the result, so a playlist that loaded anyway is
					// dropped. A builder left cancelled by an earlier expand on this instance also
					// counts here.
					if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled())
					{
						setStatus(PlaylistErrorType.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
		    			if (playlist != null)
		    			{
			    			Intent  bintent = new Intent();
				    		bintent.setAction(BROADCAST_PLAYLIST_LOADED);
			    			bintent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Replaced only on success, and before the broadcast, so receivers
			    			// calling getCurrentPlaylist() see the new one.
			    			currentPlaylist = playlist;
			    			bintent.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
				    		sendBroadcast(bintent);
		    			}
					}
					else 
					{
		    			// Reached when nothing was cancelled and loadPlaylist returned null.
		    			Intent  bintent = new Intent();
			    		bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			bintent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The status says why: STALE, NOT_FOUND or ERROR_LOADING.
		    			bintent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
		    			bintent.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
			    		sendBroadcast(bintent);
			    		
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistErrorType.EXPANDING);
				
				// The static field is read once, so a concurrent setCurrentPlaylist cannot change
				// the input partway through the expand.
				Playlist  input = currentPlaylist;
				
				if (input == null)
				{
					setStatus(PlaylistErrorType.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String  playlistId = input.id;
					// The four resource ids default to 0 when absent; the arrays read from them
					// are passed to addTracks in the order files, titles, descriptions, types.
					int     filesId = intent.getIntExtra(PLAYLIST_FILES_RES_ID_EXTRA, 0);
					int     titlesId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID_EXTRA, 0);
					int     descriptionsId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
					int     trackTypesId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
					String  filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);	
					// Saving needs the flag to be true and a non-empty name; a null name passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false);	
					
					if (cancelled)
					{
						setStatus(PlaylistErrorType.CANCELLED_EXPANDING);
						broadcastError(null, input.id);
						return;
					}
					else 
					{
						if (input != null)
						{
							Resources  resources = getResources();
							
							if (resources != null)
							{
								// The new builder takes the input's id and title, and the lines
								// below copy its load mode, playback order, repeat mode and
								// activity class name.
								builder = new Playlist.PlaylistBuilder(input.id, input.title);
								
								if (builder != null)
								{
									String[]   files        = resources.getStringArray(filesId);
									String[]   titles       = resources.getStringArray(titlesId);
									String[]   descriptions = resources.getStringArray(descriptionsId);
									String[]   types        = resources.getStringArray(trackTypesId);
									Playlist.PlaylistBuilder  currentBuilder = builder;
									currentBuilder.loadMode = input.loadMode;
									currentBuilder.playbackOrder = input.playbackOrder;
									currentBuilder.repeatMode = input.repeatMode;
									currentBuilder.activityClassName = input.activityClassName;
									playlist = currentBuilder.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
					
					// Cancellation is checked again after the build, so a cancel during the build
					// drops its result.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistErrorType.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// We have a full playlist, so report the "expanded" broadcast.

						setStatus(PlaylistErrorType.EXPANDED);
	
	    				if (playlist != null)
	    				{
			    			Intent  bintent = new Intent();
				    		bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			bintent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// As with loading, the playlist is replaced before the broadcast is
			    			// sent.
			    			currentPlaylist = playlist;
			    			bintent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
				    		sendBroadcast(bintent);
	    				}

	    				if (saveAfter)
	    				{
		    				// The save's SAVED or ERROR_SAVING status replaces EXPANDED, and its
		    				// own broadcast follows the expanded one.
		    				savePlaylist(playlist, filename);
	    				}
					}
					else 
					{
						setStatus(PlaylistErrorType.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				
				
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the current playlist; if none is set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistErrorType.SAVING);
				final String fileName = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);	
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null)
        {
            final String action = intent.getAction();

            // A cancel is handled here on the main thread so that it acts at once, rather than
            // waiting in the queue behind the running request.
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	
            	if (builder != null)
            		builder.cancel();
            	
                stopSelf();
            }
        }

    	// Every intent, a cancel included, is still passed on and queued; onHandleIntent does
    	// nothing with a queued cancel.
    	return super.onStartCommand(intent, flags, startId);
	}
}
