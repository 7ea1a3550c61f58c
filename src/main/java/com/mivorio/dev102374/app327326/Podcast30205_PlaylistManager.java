/*
 * Background IntentService that loads, expands and saves a playlist, keeping the result in a
 * static currentPlaylist that other classes reach through getPlaylist and setPlaylist. The action
 * of each request intent picks the job, and onHandleIntent runs jobs one at a time on the worker
 * thread. onStartCommand intercepts ACTION_CANCEL on the main thread so it can stop a running job.
 * Each job records progress with setStatus, which also persists the status so the static
 * isLoading, isExpanding and isSaving queries work from any context. Results go out as implicit
 * broadcasts with the default category.
 */
package com.mivorio.dev102374.app327326;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30205_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	/**
	 * Result broadcasts; ERROR carries EXTRA_STATUS plus EXTRA_FILENAME for load and save failures
	 * or EXTRA_PLAYLIST_ID for expand failures.
	 */
	public static final String PLAYLIST_SAVED = "com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR = "com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_LOADED = "com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_PREFIX = "com.mivorio.dev102374.app327326.PlaylistManager.extra.";
	/**
	 * Keys for request extras and for result extras; the four RES_ID extras name string-array
	 * resources and are read only by ACTION_EXPAND.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String PLAYLIST_MANAGER_NAME = "com.mivorio.dev102374.app327326.Podcast30205.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * Static so a loaded or expanded playlist outlives this service instance within the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by ACTION_CANCEL and not cleared anywhere in this class, so it applies to every
	 * later LOAD or EXPAND this instance handles.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistErrorType status = PlaylistErrorType.UNKNOWN;
	
	static Playlist getPlaylist() { return currentPlaylist; }
	static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * ERROR broadcast; only success sends PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistErrorType.SAVING);
			
			// Storing the saver in the loader field lets ACTION_CANCEL reach it, while onDestroy
			// skips it because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistErrorType.SAVED);

					Intent mIntent = new Intent();
					mIntent.setAction(PLAYLIST_SAVED);
					mIntent.addCategory(Intent.CATEGORY_DEFAULT);
					mIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(mIntent);
					return;
				}
				catch (IOException ex) { ex.printStackTrace(); }
			}
		}
		setStatus(PlaylistErrorType.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	/**
	 * Persists the enum name with commit, which writes synchronously, so readStatus elsewhere sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistErrorType status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers must call setStatus first or the broadcast reports the
	 * previous state; a null filename or id is simply left out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent mIntent = new Intent();
		mIntent.setAction(ERROR);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) mIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) mIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(mIntent);
	}

	/**
	 * Returns a playlist only for a load that is neither cancelled nor failed and is fresh enough;
	 * otherwise it returns null and the reason stays in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// now is taken before loading, so time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader returns null and leaves the status unchanged; a failed one
				// gives ERROR_LOADING.
				if ((!loader.isCancelled()) && (!loader.isFailed()))
				{
					// With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms before
					// now is STALE; a timestamp later than now makes dt negative and is STALE too.
					// A maxAgeMs of zero or less skips the test.
					long dt = now - loader.timestamp;
					if ((maxAgeMs > 0) && ((dt < 0) || (dt > maxAgeMs)))
					{
						setStatus(PlaylistErrorType.STALE);
					}
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistErrorType.FRESH);
					}
				}
				else if (loader.isFailed()) setStatus(PlaylistErrorType.ERROR_LOADING);
			}
			catch (FileNotFoundException ex) { setStatus(PlaylistErrorType.NOT_FOUND); }
			catch (IOException ex) { ex.printStackTrace(); setStatus(PlaylistErrorType.ERROR_LOADING); }
		}
		return(playlist);
	}

	/**
	 * These read the persisted status rather than the field, so they need no service instance;
	 * EXPANDING also makes isLoading and isSaving true.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return(readStatus(context) == PlaylistErrorType.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistErrorType status = readStatus(context);
		return((status == PlaylistErrorType.LOADING) || (status == PlaylistErrorType.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistErrorType status = readStatus(context);
		return((status == PlaylistErrorType.SAVING) || (status == PlaylistErrorType.EXPANDING));
	}
	
	/**
	 * UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a stored name
	 * that matches no constant.
	 */
	private static PlaylistErrorType readStatus(ContextWrapper context)
	{
		PlaylistErrorType status = PlaylistErrorType.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS)))
			status = PlaylistErrorType.valueOf(prefs.getString(STATUS, PlaylistErrorType.UNKNOWN.name()));
		return(status);
	}
	
	public Podcast30205_PlaylistManager()
	{
		super("Podcast30205_PlaylistManager");
	}
	
	@Override
    public void onCreate()
	{
        super.onCreate();
    }

	
	@Override
    public void onDestroy()
	{
		// On shutdown a pending or running load is marked CANCELLED unless a save is in progress,
		// since saving also runs through loader; a pending or running expand is cancelled in every
		// case.
		if ((status != PlaylistErrorType.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
    }

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
        // Runs on the worker thread, one queued intent at a time in arrival order.
        if (intent != null)
		{
        	final String action = intent.getAction();
	
        	if (ACTION_LOAD.equals(action))
			{
        		setStatus(PlaylistErrorType.LOADING);

    			String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is 24 hours, 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				
    			if ((filename == null) || ("".equals(filename)))
    			{
    				setStatus(PlaylistErrorType.ERROR_LOADING);
			    	broadcastError(filename, null);
    			}
    			else
    			{
    				Playlist playlist = loadPlaylist(filename, maxAgeMs);
    				
    				// Cancellation wins even when a playlist came back: the flag, a cancelled
    				// loader or a cancelled expander left from an earlier expand each give
    				// CANCELLED_LOADING.
    				if (((cancelled) || ((loader != null) && loader.isCancelled()) || (expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistErrorType.CANCELLED_LOADING);
				    	broadcastError(filename, null);
					}
    				else if (playlist != null)
    				{
    					if (playlist != null)
    					{
    	    				Intent mIntent = new Intent();
    	    				mIntent.setAction(PLAYLIST_LOADED);
    	    				mIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    				// The static playlist is replaced only on success, so failed or
    	    				// cancelled loads keep the previous one.
    	    				currentPlaylist = playlist;
    	    				mIntent.putExtra(EXTRA_FILENAME, filename);
    	    				sendBroadcast(mIntent);
    					}
    				}
    				else
    				{
        				Intent mIntent = new Intent();
        				mIntent.setAction(PLAYLIST_NOT_LOADED);
        				mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// Carries the reason loadPlaylist left, such as NOT_FOUND, STALE or
        				// ERROR_LOADING.
        				mIntent.putExtra(EXTRA_STATUS, status.name());
        				mIntent.putExtra(EXTRA_FILENAME, filename);
        				sendBroadcast(mIntent);
    				}
    			}
			}
        	else if (ACTION_EXPAND.equals(action))
    		{
        		setStatus(PlaylistErrorType.EXPANDING);
    			Playlist oldPlaylist = currentPlaylist;
    			Playlist newPlaylist = null;
    			// Expanding needs a playlist already loaded. Its id and title, load mode, playback
    			// order, repeat mode and activity class name carry over to the new one.
    			if (oldPlaylist != null)
    			{
    				// Captured up front so the cancel and error broadcasts below can name the
    				// playlist even when nothing was built.
    				String id = oldPlaylist.id;
					// A missing extra leaves id 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException for it.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is set and filename is not the empty
					// string.
					boolean saveAfterExpanding = (!"".equals(filename)) 
							&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		    		
					// A cancel that arrived before this point ends the job before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistErrorType.CANCELLED_EXPANDING);
				    	broadcastError(null, oldPlaylist.id);
				    	return;
					}
					else if (oldPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null)
							{
				    			String [] files = res.getStringArray(fileResId);
				    			String [] titles = res.getStringArray(titleResId);
				    			String [] descriptions = res.getStringArray(descResId);
								String [] trackTypes = res.getStringArray(typeResId);
								expander.loadMode = oldPlaylist.loadMode;
								expander.playbackOrder = oldPlaylist.playbackOrder;
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.activityClassName = oldPlaylist.activityClassName;
				    			newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked before the result, so a playlist built during a cancel is discarded
					// and currentPlaylist keeps the old one.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistErrorType.CANCELLED_EXPANDING);
				    	broadcastError(null, id);
					}
					else if (newPlaylist != null)
	    			{
	    				// A successful expand with saving persists EXPANDING, EXPANDED, then
	    				// SAVING and SAVED or ERROR_SAVING, in that order.
	    				setStatus(PlaylistErrorType.EXPANDED);
    					if (newPlaylist != null)
    					{
    	    				Intent mIntent = new Intent();
    	    				mIntent.setAction(PLAYLIST_EXPANDED);
    	    				mIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    				currentPlaylist = newPlaylist;
    	    				mIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
    	    				sendBroadcast(mIntent);
    					}
    					// Runs after PLAYLIST_EXPANDED is sent, so receivers learn of the new
    					// playlist before it is written and then get a separate PLAYLIST_SAVED or
    					// ERROR.
    					if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
    				}
	    			else
        			{
        				setStatus(PlaylistErrorType.ERROR_EXPANDING);
        		    	broadcastError(null, id);
        			}
    			}
    			else
    			{
    				// With no loaded playlist there is no id to report, so ERROR carries only the
    				// status.
    				setStatus(PlaylistErrorType.ERROR_EXPANDING);
			    	broadcastError(null, null);
    			}
    		}
    		else if (ACTION_SAVE.equals(action))
    		{
    			setStatus(PlaylistErrorType.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever currentPlaylist holds, so a LOAD, EXPAND or setPlaylist must have
    			// stored one first; otherwise the result is ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
    		}
    		else if (ACTION_CANCEL.equals(action))
    		{
    			// cancelling is handled in onStartCommand
    		}
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so ACTION_CANCEL reaches a job
		// already running instead of waiting behind it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf ends the service, and onDestroy repeats the cancellation for anything
				// still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
