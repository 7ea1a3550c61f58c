/*
 * Runs playlist jobs on an IntentService worker thread: a LOAD intent reads a playlist file and
 * accepts it only if it is recent enough, EXPAND rebuilds the current playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. The jobs share the
 * static currentPlaylist, which LOAD and EXPAND replace on success and EXPAND and SAVE read, so
 * EXPAND and SAVE depend on an earlier LOAD, EXPAND or setCurrentPlaylist call. Every status
 * change goes through setStatus, which also stores it in private SharedPreferences so the static
 * isLoading, isExpanding and isSaving checks can read it from any context. Outcomes go out as
 * broadcasts carrying the file name, playlist id or status name, and a CANCEL intent is handled in
 * onStartCommand so it can stop a job that is already running.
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
 * Intent Service which loads, expands and saves playlists in the background and
 * reports the outcome through broadcasts.
 */
public class Radio182292_PlaylistManager extends IntentService
{
    public Radio182292_PlaylistManager()
    {
        // The name given to IntentService is used for its worker thread, where onHandleIntent
        // handles queued intents one at a time.
        super(Radio182292_PlaylistManager.class.getSimpleName());
    }

    /**
     * Static, so the playlist outlives each service instance and callers can read or seed it
     * through the static accessors.
     */
    private static Playlist            currentPlaylist;
    /**
     * The builder and loader of the job in progress live in volatile fields because onStartCommand
     * and onDestroy run on the main thread and cancel them while onHandleIntent uses them on the
     * worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader  loader;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistErrorType        status    = PlaylistErrorType.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean           cancelled = false;

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called in this
     * process.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loaded and is fresh enough. Status ends as FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING (also when the loader reports failure). If the loader was
     * cancelled, the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeInMilliseconds)
    {
        // Stored in the field before loading so a CANCEL arriving during load() can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                // The time is taken before load(), so age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);

                if (!loader.isCancelled())
                {
                    if (!loader.isFailed())
                    {
                        // Example: with the default maximum of 86,400,000 ms, a file stamped two
                        // hours earlier gives age 7,200,000 and is FRESH; a negative age, from a
                        // timestamp later than now, is STALE, and a maximum of 0 or less skips the
                        // age check.
                        long age = now - loader.timestamp;
                        if ((maxAgeInMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeInMilliseconds)))
                        {
                            // Only a fresh file becomes a playlist; for STALE the method returns
                            // null just as for a failure.
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistErrorType.FRESH);
                        }
                        else
                        {
                            setStatus(PlaylistErrorType.STALE);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistErrorType.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException fnfex)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistErrorType.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistErrorType.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets a caller provide the playlist that a later EXPAND or SAVE intent works on without
     * loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name; a null playlist, a
     * null or empty name, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName)
    {
        if ((playlist != null) && (playlistFileName != null) && !"".equals(playlistFileName))
        {
            setStatus(PlaylistErrorType.SAVING);
            // The loader wraps the playlist and is stored in the field; while the status is
            // SAVING, onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistErrorType.SAVED);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", playlistFileName);
                    sendBroadcast(i);
                    // Returning here keeps the success path from reaching the ERROR_SAVING lines
                    // below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistErrorType.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Status goes both to the field and to preferences; commit blocks until the value is stored,
     * so a getStatus call from another component right after sees it.
     */
    private void setStatus(PlaylistErrorType status)
    {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the error status first; file name and
     * playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            i.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null)
        {
            i.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(i);
    }

    /**
     * These static checks read the persisted status, so they work from any context; the status
     * keeps its last value after a job ends, such as SAVED or ERROR_LOADING.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistErrorType.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistErrorType status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistErrorType.LOADING || status == PlaylistErrorType.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistErrorType status = getStatus(context);
        return (status == PlaylistErrorType.SAVING || status == PlaylistErrorType.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing was stored yet; a stored name that is not a PlaylistErrorType
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistErrorType getStatus(ContextWrapper context)
    {
        PlaylistErrorType status = PlaylistErrorType.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                String statusName = preferences.getString("STATUS", PlaylistErrorType.UNKNOWN.name());
                status = PlaylistErrorType.valueOf(statusName);
            }
        }
        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * While a save is under way the loader is left alone, so only a running or pending load is
     * marked cancelled; a running or pending expansion is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistErrorType.SAVING)
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The action string picks LOAD, EXPAND or SAVE; a null intent or an unknown action does
     * nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistErrorType.LOADING);
                {
                    String playlistFileName = intent.getStringExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME");
                    // Without the extra, the maximum age is 86400 * 1000 = 86,400,000 ms, one day.
                    long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400 * 1000);

                    if ((playlistFileName != null) && !"".equals(playlistFileName))
                    {
                        Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMilliseconds);

                        // Any cancellation, by flag, loader or builder, turns the result into
                        // CANCELLED_LOADING even if a playlist was read.
                        if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                        {
                            if (playlist != null)
                            {
                                if (playlist != null)
                                {
                                    Intent i = new Intent();
                                    i.setAction("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The shared playlist is replaced before broadcasting, so
                                    // receivers can fetch it with getCurrentPlaylist.
                                    currentPlaylist = playlist;
                                    i.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", playlistFileName);
                                    sendBroadcast(i);
                                }
                            }
                            else
                            {
                                Intent i = new Intent();
                                i.setAction("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                                i.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.STATUS", status.name());
                                i.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", playlistFileName);
                                sendBroadcast(i);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistErrorType.CANCELLED_LOADING);
                            broadcastError(playlistFileName, null);
                        }
                    }
                    else
                    {
                        // A missing or empty file name ends as ERROR_LOADING without touching any
                        // file.
                        setStatus(PlaylistErrorType.ERROR_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                }
            }
            else if ("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistErrorType.EXPANDING);

                // A local reference keeps the expansion on one playlist even if setCurrentPlaylist
                // runs meanwhile.
                Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist != null)
                {
                    Playlist playlist = null;

                    String id = initialPlaylist.id;

                    // All four resource ids default to 0, which names no resource, so
                    // getStringArray throws Resources.NotFoundException unless the caller supplies
                    // each one.
                    int filesResId = intent.getIntExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileName = intent.getStringExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a name that is not empty; a
                    // null name still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(playlistFileName)) && (intent.getBooleanExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    // A CANCEL that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistErrorType.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The new playlist keeps the id, title, load mode, playback order,
                            // repeat mode and activity class name of the current one and takes its
                            // tracks from the four arrays.
                            expander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder builder = expander;
                                builder.loadMode = initialPlaylist.loadMode;
                                builder.playbackOrder = initialPlaylist.playbackOrder;
                                builder.repeatMode = initialPlaylist.repeatMode;
                                builder.activityClassName = initialPlaylist.activityClassName;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                                                  .build();
                            }
                        }
                    }

                    // A cancelled builder wins over a built playlist, so a cancelled expansion
                    // never replaces the shared playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistErrorType.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistErrorType.EXPANDED);
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared one before the broadcast
                            // goes out.
                            currentPlaylist = playlist;
                            i.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs on the same worker thread, moving the status from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, playlistFileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistErrorType.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // Expanding needs a current playlist; without one the error broadcast carries
                    // neither file name nor id.
                    setStatus(PlaylistErrorType.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistErrorType.SAVING);
                // SAVE writes the shared current playlist; savePlaylist reports an error if it is
                // null.
                Playlist playlist = currentPlaylist;
                String playlistFileName = intent.getStringExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistFileName);
            }
            else if ("com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a job already
     * running on the worker thread; the CANCEL intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && "com.mivorio.dev102374.app327326.Radio182292.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then repeats the cancellation for a loader
            // or builder still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
