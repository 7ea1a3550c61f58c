/*
 * Keeps an in-memory audio cache map and hands downloads, cache saves and cache loads to separate
 * services, tracking each item's state as the results come back. The CacheHelper methods other
 * than setListener pass straight through to the map and return defaults once it is null. Work is
 * started with startService intents; results return as broadcasts caught by three inner receivers
 * registered in onCreate, which update the map and re-broadcast under the AudioCache action
 * prefix. The fields loadingFile and savingFile name the request in flight, pendingFile holds a
 * switch target that loads only after the current map's save ends, and loadedFile names the file
 * the map came from. onDestroy unregisters the receivers, requests a save of loadedFile and drops
 * the map.
 */
package com.mivorio.dev102374.app327326;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev102374.app327326.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that holds the audio cache map and drives downloads, saving and loading of the map
 * through these receivers:
 * 
 * {@link com.mivorio.dev102374.app327326.AudioCacheService.FileDownloaderReceiver FileDownloaderReceiver}
 * {@link com.mivorio.dev102374.app327326.AudioCacheService.AudioCacheSaverReceiver AudioCacheSaverReceiver}
 * {@link com.mivorio.dev102374.app327326.AudioCacheService.AudioCacheLoaderReceiver AudioCacheLoaderReceiver}
 */
public class AudioCacheService extends Service implements CacheHelper {
	/**
	 * Outside listener kept on the service rather than on the map, because the map is replaced on
	 * every load; each map's own listener forwards to this field, so it survives a cache switch.
	 */
	private CacheListener listener;
	
	/**
	 * Starts as a fresh map, is replaced wholesale by the LOADED handler and is set to null in
	 * onDestroy, after which every delegating method falls back to its default.
	 */
	private CacheHelper cache = new AudioCacheMap();
	/**
	 * Each flag is set when a load or save request starts and cleared when its result arrives or
	 * the receivers are registered or unregistered.
	 */
	private boolean loading, saving;
	/**
	 * loadedFile starts empty, so the first switchCache loads directly with nothing to save;
	 * loadingFile and savingFile name the requests in flight, and results for any other file name
	 * are ignored.
	 */
	private String loadedFile = "", loadingFile, savingFile;
	/**
	 * Target of a switchCache call, held until the save of the current map reports back; empty
	 * means no switch is waiting.
	 */
	private String pendingFile = "";
	
	@Override
	public final CacheItem getItem(String fileName) {
		// Returns CacheItem.empty() instead of null once the map has been dropped in onDestroy.
		return cache != null ? cache.getItem(fileName) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheFolder() {
		return cache != null ? cache.getCacheFolder() : "";
	}
	
	/**
	 * The no-argument constructor binds this Handler to the looper of the thread that creates the
	 * service.
	 */
	private final Handler handler = new Handler();
	
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setPosition(String url, int position) {
		if(cache != null) cache.setPosition(url, position);
	}
	
	@Override
	public final void setPositionStatus(String url, int position, CacheState status) {
		if(cache != null) cache.setPositionStatus(url, position, status);
	}

	@Override
	public final void setStatus(String url, CacheState status) {
		if(cache != null) cache.setStatus(url, status);
	}
	
	@Override
	public final void setPath(String url, String path) {
		if(cache != null) cache.setPath(url, path);
	}
	
	@Override
	public final void setDownloaded(String url, boolean downloaded) {
		if(cache != null) cache.setDownloaded(url, downloaded);
	}
	
	/** Start download process
	 * @param uri source URI of the file
	 * @param overwrite if the file exists the download still continues
	 * @param autoplay passed on with the broadcasts to start playing when done
	 * @return true if the file is already in the cache or the download was started
	 */
	public final boolean download(final String uri, boolean overwrite, boolean autoplay) {
		// A null map or a null or empty uri rejects the call before any status is touched.
		if(cache == null || uri == null || uri.length() <= 0) return false;
		// The shortcut only applies when the file is also on disk; if the map says cached but the
		// file is gone, the code falls through and downloads again.
		if(!overwrite && cache.isCached(uri)) {
			final String path = cache.getFilePath(uri);
			if(new File(path).exists()) {
				final Intent alreadyCached = new Intent();
				alreadyCached.setAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.ALREADY_IN_CACHE");
				alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
				alreadyCached.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", uri);
				alreadyCached.putExtra("com.mivorio.dev102374.app327326.extra.TO_PATH", path);
				alreadyCached.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", autoplay);
				// The status is set to READY before the ALREADY_IN_CACHE broadcast goes out.
				cache.setStatus(uri, CacheState.READY);
				sendBroadcast(alreadyCached);
				return true;
			}
		}
		// Only a fresh download needs storage; when storage is unavailable this returns false and
		// leaves the item's status unchanged.
		if(!AudioPrefs.isExternalStorageAvailable()) return false;
		// QUEUED is set before the downloader starts, and cancelDownload relies on QUEUED or
		// DOWNLOADING to decide whether a cancel request is sent.
		cache.setStatus(uri, CacheState.QUEUED);
		final File dir = new File(cache.getCacheFolder());
		dir.mkdirs();
		// The new path is stored with setPath before TO_PATH is read back through getFilePath, so
		// the downloader gets whatever path the map now reports for this uri.
		final String path = cache.createPath(uri);
		cache.setPath(uri, path);
		final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev102374.app327326.extra.TO_PATH", cache.getFilePath(uri));
		intent.putExtra("com.mivorio.dev102374.app327326.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", autoplay);
		// The overwrite argument only decides whether the cached-file shortcut above is skipped;
		// the downloader itself always receives false here.
		intent.putExtra("com.mivorio.dev102374.app327326.extra.OVERWRITE", false);
		ArrayList<String> types = new ArrayList<String>();
		types.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev102374.app327326.extra.UNACCEPTABLE_MIME_TYPES", types);
		// A true result means only that the download was queued; how it ends arrives later through
		// FileDownloaderReceiver.
		startService(intent);
		return true;
	}

	

	/** Broadcast on cache error */
	final void broadcastError() {
		// Generic error with an empty FILE extra and no message, used when no detail is at hand.
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev102374.app327326.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/** Broadcast a status change of a cache item
	 * @param uri cache key of the item
	 * @param status new status
	 */
	final void broadcastStatusChange(String uri, CacheState status) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name string, not as a serialized enum.
		intent.putExtra("com.mivorio.dev102374.app327326.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev102374.app327326.extra.FILE", uri);
		sendBroadcast(intent);
	}
	
	
	@Override
	public final boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}
	
	@Override
	public final boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}
	
	@Override
	public final int getPosition(String uri) {
		// -1 stands for "no position" when the map is gone.
		return cache != null ? cache.getPosition(uri) : -1;
	}
	
	@Override
	public final CacheState getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(String uri) {
		return cache != null ? cache.getFilePath(uri) : "";
	}
	
	@Override
	public final String getDisplayName(String uri) {
		return cache != null ? cache.getDisplayName(uri) : "";
	}
	
	@Override
	public final String createPath(final String uri) {
		return cache != null ? cache.createPath(uri) : "";
	}
	
	/** Save the in-memory cache map to a file in the background
	 * @param filename name of the cache file
	 */
	final void saveCache(String filename) {
		// A second request for the file already being saved is dropped, but a different name
		// starts anyway and takes over savingFile, so results for the earlier save then fail the
		// name check in the receiver and are ignored.
		if(filename == null || filename.length() <= 0 || cache == null 
			|| filename.equals(savingFile)) return;
		final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		intent.putExtra("com.mivorio.dev102374.app327326.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.mivorio.dev102374.app327326.extra.FILENAME", filename);
		saving = true;
		savingFile = filename;
		startService(intent);
	}
	
	/** Load the cache map from a file; once loaded it replaces the in-memory cache map
	 * @param filename name of the cache file
	 */
	final void loadCache(String filename) {
		// The same guard as in saveCache, keyed on loadingFile.
		if(filename == null || filename.length() <= 0 || cache == null 
			|| filename.equals(loadingFile)) return;
		final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev102374.app327326.extra.FILENAME", filename);
		loading = true;
		loadingFile = filename;
		startService(intent);
		// Loading the switch target directly fulfils the pending switch, so it is cleared here.
		if(filename.equals(pendingFile)) pendingFile = "";
	}
	
	/** Switch loaded cache. The current cache is saved first, the new one is loaded afterwards
	 * @param cacheKey file name of the cache map to switch to
	 */
	public final void switchCache(String cacheKey) {
		// Example: with "a" loaded, switchCache("b") sets pendingFile to "b" and saves "a"; the
		// SAVED result for "a" then calls loadCache("b"), and LOADED sets loadedFile to "b".
		// Switching to the file already loaded just clears any pending target.
		if(cacheKey.length() <= 0) return;
		if(loadedFile == null || loadedFile.length() == 0) loadCache(cacheKey);
		else if(!cacheKey.equals(loadedFile)) {
			pendingFile = cacheKey;
			saveCache(loadedFile);
		} else pendingFile = "";
	}
	
	
	/** Cancel download process
	 * @param uri source URI of the download
	 */
	public final void cancelDownload(String uri) {
		// A cancel request is sent only while the item is QUEUED or DOWNLOADING; the status
		// becomes CANCELLED later, when the downloader broadcasts its CANCELLED action.
		if(cache == null || uri == null || uri.length() <= 0) return;
		CacheState status = cache.getStatus(uri);
		if(status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.mivorio.dev102374.app327326.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", uri);
			startService(intent);
		}
	}
	
	/** Delete a file for given cache item.
	 * 
	 * @param uri source URI of the cached file
	 * @return false if the cache, the uri or the storage is unavailable or the uri isn't cached, else true
	 */
	public final boolean deleteFile(final String uri) {
		// The do/while(false) block exists so each check can break out to the single return;
		// retval stays true both when there is nothing to delete and when an asynchronous delete
		// has been started.
		boolean retval = true;
		do {
			if(cache == null || uri == null || uri.length() <= 0) {
				retval = false;
				break;
			}
			if(!AudioPrefs.isExternalStorageAvailable()) {
				retval = false;
				break;
			}
			if(!cache.isCached(uri)) {
				retval = false;
				break;
			}
			final String path = cache.getFilePath(uri);
			// An empty path returns true and leaves the item unchanged.
			if(path == null || path.length() <= 0) {
				break;
			}
			// An existing file is deleted by a FileDeleteTask and the outcome is reported through
			// the callback below; a file already missing is marked as not downloaded straight
			// away.
			if(new File(path).exists()) {
				FileDeleteTask.DeleteCallback listener = new FileDeleteTask.DeleteCallback() {
					@Override
					public final void onDeleted(boolean deleted) {
						if(deleted) {
							// After a successful delete the item stays in the map, marked not
							// downloaded and READY.
							cache.setDownloaded(uri, false);
							cache.setStatus(uri, CacheState.READY);
							final Intent intent = new Intent();
							intent.setAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.DELETED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", uri);
							intent.putExtra("com.mivorio.dev102374.app327326.extra.TO_PATH", path);
							sendBroadcast(intent);
						} else {
							// On failure the item's state is left as it was, and the message names
							// the path that could not be removed.
							String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
							final Intent intent = new Intent();
							intent.setAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.ERROR");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.mivorio.dev102374.app327326.extra.ERROR_MESSAGE", message);
							intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", uri);
							sendBroadcast(intent);
						}
					}
				};
				new FileDeleteTask(listener).execute(path);
			} else {
				cache.setDownloaded(uri, false);
				cache.setStatus(uri, CacheState.READY);
			}
		} while(false);
		return retval;
	}

	/** Broadcast that saving or loading a cache file was cancelled
	 * @param filename file name of the cache
	 */
	final void broadcastCancelled(final String filename) {
		// The save and the load receivers both use this, so a listener can tell the two apart only
		// by the FILENAME extra.
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev102374.app327326.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Translates FileDownloader broadcasts into map updates and AudioCache broadcasts; a uri
	 * missing from the current map, for example after a cache switch, is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override public void onReceive (Context context, Intent intent) {
	        final String action = intent.getAction();
	        if("com.mivorio.dev102374.app327326.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	    		final String uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
	    		// The DOWNLOADING check is a separate if, but since the actions differ at most one
	    		// branch runs for a given intent.
	    		if(uri == null || uri.length() <= 0 || !cache.contains(uri)) return;
	    		final String path = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.TO_PATH");
				cache.setStatus(uri, CacheState.DOWNLOADING);
				final Intent downloading = new Intent();
				downloading.setAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADING");
				downloading.addCategory(Intent.CATEGORY_DEFAULT);
				downloading.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", uri);
				downloading.putExtra("com.mivorio.dev102374.app327326.extra.TO_PATH", path);
				sendBroadcast(downloading);
	        }
	        if("com.mivorio.dev102374.app327326.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	    		final String uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
	    		if(uri == null || uri.length() <= 0 || !cache.contains(uri)) return;
	    		final String path = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.TO_PATH");
				// setDownloaded comes before setStatus, so code reacting to the DOWNLOADED status
				// already finds the flag set.
				cache.setDownloaded(uri, true);
				cache.setStatus(uri, CacheState.DOWNLOADED);
				// The autoplay flag is passed from the downloader's broadcast on into the
				// DOWNLOADED broadcast.
				final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false);
				final Intent downloaded = new Intent();
				downloaded.setAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADED");
				downloaded.addCategory(Intent.CATEGORY_DEFAULT);
				downloaded.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", uri);
				downloaded.putExtra("com.mivorio.dev102374.app327326.extra.TO_PATH", path);
				downloaded.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", autoplay);
				sendBroadcast(downloaded);
	        } else if("com.mivorio.dev102374.app327326.FileDownloader.broadcast.CANCELLED".equals(action)) {
	    		final String uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
	    		if(uri == null || uri.length() <= 0 || !cache.contains(uri)) return;
				// A cancelled download only changes the item's status; no further broadcast is
				// sent here.
				cache.setStatus(uri, CacheState.CANCELLED);
	        } else if("com.mivorio.dev102374.app327326.FileDownloader.broadcast.ERROR".equals(action)) {
	    		final String uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
	    		if(uri == null || uri.length() <= 0 || !cache.contains(uri)) return;
				cache.setStatus(uri, CacheState.ERROR);
	    		final String error = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.ERROR_MESSAGE");
	    		// The downloader's message is forwarded when present; otherwise the generic
	    		// broadcastError is used.
	    		if(error != null && error.length() > 0) {
	    			final Intent errorIntent = new Intent();
	    			errorIntent.setAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.ERROR");
	    			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			errorIntent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", uri);
	    			errorIntent.putExtra("com.mivorio.dev102374.app327326.extra.ERROR_MESSAGE", error);
	    			sendBroadcast(errorIntent);
	    		}
	    		else broadcastError();
	        }
	    }
	}
	
	/**
	 * Accepts only results for savingFile; each of the three outcomes clears the saving state and
	 * then loads any pending target, so a cache switch goes ahead even if the save failed or was
	 * cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	    @Override public void onReceive (Context context, Intent intent) {
	        final String action = intent.getAction();
	        if("com.mivorio.dev102374.app327326.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        	final String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
	        	if(filename == null || !filename.equals(savingFile)) return;
	        	final Intent saved = new Intent();
	        	saved.setAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.SAVED");
	        	saved.addCategory(Intent.CATEGORY_DEFAULT);
	        	saved.putExtra("com.mivorio.dev102374.app327326.extra.FILENAME", filename);
	        	// SAVED is broadcast before the saving state is cleared and the pending load
	        	// starts.
	        	sendBroadcast(saved);
	    		saving = false;
	    		savingFile = "";
	    		if(pendingFile != null && pendingFile.length() > 0) {
	    			// The extra clear after loadCache also covers the case where loadCache
	    			// returned early without taking the target.
	    			loadCache(pendingFile);
	    			pendingFile = "";
	    		}
	        } else if ("com.mivorio.dev102374.app327326.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	final String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
	        	if(filename == null || !filename.equals(savingFile)) return;
	    		broadcastCancelled(filename);
	    		saving = false;
	    		savingFile = "";
	    		if(pendingFile != null && pendingFile.length() > 0) {
	    			loadCache(pendingFile);
	    			pendingFile = "";
	    		}
	        } else if ("com.mivorio.dev102374.app327326.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	final String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
	        	if(filename == null || !filename.equals(savingFile)) return;
	    		broadcastError();
	    		saving = false;
	    		savingFile = "";
	    		if(pendingFile != null && pendingFile.length() > 0) {
	    			loadCache(pendingFile);
	    			pendingFile = "";
	    		}
	        }
	    }
	}
	
	/**
	 * Accepts only results for loadingFile; only LOADED changes the map, so a cancelled or failed
	 * load keeps the current map and loadedFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	    @Override public void onReceive (Context context, Intent intent) {
	        final String action = intent.getAction();
	        if("com.mivorio.dev102374.app327326.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	        	final String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
	        	if(filename == null || !filename.equals(loadingFile)) return;
	    		loadedFile = filename;
	    		// The loaded map replaces the current one as a whole, and everything the old map
	    		// held is dropped from the service.
	    		cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev102374.app327326.extra.AUDIO_CACHE");
	    		// the pending switch target is the one just loaded
	    		if(filename.equals(pendingFile)) pendingFile = "";
	    		// The loaded map gets the same forwarding listener that onCreate attaches to the
	    		// first map, so status changes keep reaching broadcasts and the service listener.
	    		cache.setListener(new CacheListener() {
					@Override
					public void onStatusChanged(String key, CacheState state) {
						broadcastStatusChange(key, state);
						if(listener != null) listener.onStatusChanged(key, state);
					}
				});
	    		final Intent loaded = new Intent();
	    		loaded.setAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.LOADED");
	    		loaded.addCategory(Intent.CATEGORY_DEFAULT);
	    		loaded.putExtra("com.mivorio.dev102374.app327326.extra.FILENAME", filename);
	    		sendBroadcast(loaded);
	    		// Loading state is cleared only after the LOADED broadcast has been sent.
	    		loading = false;
	    		loadingFile = "";
	        } else if ("com.mivorio.dev102374.app327326.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	final String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
	        	if(filename == null || !filename.equals(loadingFile)) return;
	    		// The file stays unloaded, and loadedFile keeps naming the previous file.
	    		broadcastCancelled(filename);
	    		loading = false;
	    		loadingFile = "";
	        } else if ("com.mivorio.dev102374.app327326.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        	final String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
	        	if(filename == null || !filename.equals(loadingFile)) return;
	    		broadcastError();
	    		loading = false;
	    		loadingFile = "";
	        }
	    }
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new AudioServiceBinder wrapping this instance.
		return new AudioServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
	
	@Override
	public void onCreate() {
		// A null map, or the EMPTY map, is replaced by a fresh one before the listener is
		// attached.
		if(cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
		// Each status change in the map is broadcast and then passed on to the service listener,
		// if one is set.
		cache.setListener(new CacheListener() {
			@Override public void onStatusChanged(String url, CacheState status) {
				broadcastStatusChange(url, status);
				if(listener != null) listener.onStatusChanged(url, status);
			}
		});
		// The null checks keep a receiver from being registered twice; the receivers are inner
		// classes, so they read and write this service's fields.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app327326.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) registerReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app327326.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev102374.app327326.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev102374.app327326.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				registerReceiver(saverReceiver, filter);
				// Registering the saver resets the save state, so no earlier savingFile can block
				// the first save.
				saving = false;
				savingFile = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app327326.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev102374.app327326.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev102374.app327326.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				registerReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * A receiver field is null while that receiver is not registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	@Override
	public void onDestroy() {
		// Unregistering also resets the load and save state, so the save below is not blocked by
		// an earlier savingFile.
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// When no cache was ever loaded, loadedFile is empty and saveCache returns without doing
		// anything.
		saveCache(loadedFile);
		if(cache != null) cache.setListener(null);
		// From here on, every delegating method returns its default value.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each supported action maps to one public operation; an action not listed does nothing.
		final String action = intent.getAction();
		if(action.equals("com.mivorio.dev102374.app327326.AudioCache.action.START")) {
			// nothing to do, starting the service is enough
		} else if(action.equals("com.mivorio.dev102374.app327326.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
			// With no file name given, a fixed default cache file name is used.
			if(fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev102374.app327326_cache.dat";
			saveCache(fileName);
		} else if(action.equals("com.mivorio.dev102374.app327326.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
			if(fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev102374.app327326_cache.dat";
			loadCache(fileName);
		} else if(action.equals("com.mivorio.dev102374.app327326.AudioCache.action.SET_ITEM")) {
			// not handled here
		} else if(action.equals("com.mivorio.dev102374.app327326.AudioCache.action.DOWNLOAD")) {
			final String uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev102374.app327326.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false);
			download(uri, overwrite, autoplay);
		} else if(action.equals("com.mivorio.dev102374.app327326.AudioCache.action.DELETE")) {
			final String uri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
			deleteFile(uri);
		}
		// START_NOT_STICKY: once killed, the service is not restarted unless new intents arrive.
		return Service.START_NOT_STICKY;
	}
	
	
	
}
