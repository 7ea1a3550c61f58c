/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a broadcast carrying the filename or playlist id. A successful load
 * or expand is stored in a static current playlist, which the expand and save actions then read,
 * so those two only have input after an earlier success. Every step records its status in a
 * volatile field and in a private SharedPreferences file, and the static isLoading, isExpanding
 * and isSaving checks read that file from any context. CANCEL requests arrive on the main thread
 * through onStartCommand and mark the loader and builder that the worker is using.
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
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results by broadcast.
 */
public class Podcast30206_PlaylistManager extends IntentService {
	/**
	 * Last step reached, starting at UNKNOWN. broadcastError copies it into the STATUS extra, and
	 * onDestroy reads it to avoid cancelling a save. It is volatile because onDestroy and
	 * onStartCommand run on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistErrorType status = PlaylistErrorType.UNKNOWN;
	/**
	 * Holds the most recent loader, from either a load or a save, so the main-thread cancel paths
	 * can reach it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Static so it outlives this service instance. Load and expand set it; expand and save read
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only the CANCEL action sets this, and nothing here clears it, so later load or expand
	 * requests handled by the same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast30206_PlaylistManager() {
		super("Podcast30206_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// We want to cancel any running loading tasks, but not
		// any running saving tasks.
		if (status != PlaylistErrorType.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once even while onHandleIntent is busy. The intent is still passed to super,
		// and onHandleIntent ignores it.
		if (intent != null && "com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancel any loading or expanding task and stop the service.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns a playlist only when the load succeeds and is not too old; otherwise it returns null
	 * and the status says why. A cancelled load returns null without setting a status, because the
	 * caller checks for cancellation itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the time spent loading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of zero or less turns the check off. Example: with maxAge 86400000
					// and a timestamp 90000000 ms before now, age exceeds maxAge, so the result is
					// STALE and null. A timestamp in the future gives a negative age, which is
					// also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistErrorType.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistErrorType.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistErrorType.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistErrorType.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistErrorType.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename. Otherwise it replaces loader with one
	 * that wraps the playlist and writes it, then broadcasts PLAYLIST_SAVED, or ERROR with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistErrorType.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before loader is replaced, so an onDestroy in between leaves the new
			// save running.
			setStatus(PlaylistErrorType.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistErrorType.SAVED);

					// Broadcast 'Playlist Saved' Intent
					Intent plSaved = new Intent();
					plSaved.setAction("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.PLAYLIST_SAVED");
					plSaved.addCategory(Intent.CATEGORY_DEFAULT);
					plSaved.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(plSaved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistErrorType.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistErrorType.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000 /* 1 day */);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
				    setStatus(PlaylistErrorType.ERROR_LOADING);
                    broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a load cancelled after it
					// finished is still reported as CANCELLED_LOADING. The check also looks at any
					// expander left from an earlier expand request.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistErrorType.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// broadcast load playlist complete
						if (playlist != null) {
							Intent plLoaded = new Intent();
							plLoaded.setAction("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.PLAYLIST_LOADED");
							plLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist changes only on a successful, uncancelled load.
							setCurrentPlaylist(playlist);
							plLoaded.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(plLoaded);
						}
					} else {
						// broadcast load playlist not loaded
						Intent plNotLoaded = new Intent();
						plNotLoaded.setAction("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						plNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						plNotLoaded.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.STATUS", status.name());
						plNotLoaded.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(plNotLoaded);
					}
				}
			} else if ("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistErrorType.EXPANDING);
				// Expansion builds a full playlist from the current one plus four string arrays
				// from resources, whose ids come as extras. All four ids must be supplied.
				final Playlist srcPlaylist = getCurrentPlaylist();
				Playlist destPlaylist = null;
				if (srcPlaylist != null) {
                    String playlistId = srcPlaylist.id;

                    int filesArrayResId = intent.getIntExtra(
                            "com.mivorio.dev102374.app327326.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra(
                            "com.mivorio.dev102374.app327326.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsArrayResId = intent.getIntExtra(
                            "com.mivorio.dev102374.app327326.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra(
                            "com.mivorio.dev102374.app327326.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME");

                    // save after expanding only if asked to and the filename is not empty
                    boolean updateFile = (!"".equals(filename) && intent.getBooleanExtra(
                            "com.mivorio.dev102374.app327326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistErrorType.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    srcPlaylist.id,
                                    srcPlaylist.title);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descs = resources.getStringArray(descsArrayResId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypesArrayResId);
                                // Copies the shell's settings so the expanded playlist keeps them.
                                expander.loadMode = srcPlaylist.loadMode;
                                expander.playbackOrder = srcPlaylist.playbackOrder;
                                expander.repeatMode = srcPlaylist.repeatMode;
                                expander.activityClassName = srcPlaylist.activityClassName;
                                destPlaylist = expander
                                        .addTracks(fileNames, titles, descs, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation during the build takes priority over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistErrorType.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (destPlaylist != null) {
                        setStatus(PlaylistErrorType.EXPANDED);
                        // broadcast expand playlist complete
                        if (destPlaylist != null) {
                            Intent plExpanded = new Intent();
                            plExpanded.setAction("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            plExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later SAVE writes the
                            // expanded version.
                            setCurrentPlaylist(destPlaylist);
                            plExpanded.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.PLAYLIST_ID", destPlaylist.id);
                            sendBroadcast(plExpanded);
                        }

                        if (updateFile) {
                            // Saving happens after the EXPANDED broadcast, so listeners receive
                            // EXPANDED before PLAYLIST_SAVED or ERROR.
                            savePlaylist(destPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistErrorType.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the ERROR broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistErrorType.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if ("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistErrorType.SAVING);
				final Playlist srcPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME");
				// A null current playlist here results in ERROR_SAVING.
				savePlaylist(srcPlaylist, filename);
			} else if ("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Uses commit(), which writes synchronously, so the static getters see the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistErrorType value) {
		this.status = value;
		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager",
						0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", value.name()).commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the status first, as every
	 * caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistErrorType status = getStatus(context);
		return (status == PlaylistErrorType.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistErrorType status = getStatus(context);
		// Returns true while loading or expanding.
		return (status == PlaylistErrorType.LOADING ||  status == PlaylistErrorType.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistErrorType status = getStatus(context);
		// Returns true while saving or expanding.
		return (status == PlaylistErrorType.SAVING ||  status == PlaylistErrorType.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	private static PlaylistErrorType getStatus(ContextWrapper context) {
		PlaylistErrorType status = PlaylistErrorType.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistErrorType.valueOf(
					prefs.getString("STATUS", PlaylistErrorType.UNKNOWN.name()));
		}
		return status;
	}
}
