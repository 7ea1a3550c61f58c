/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the playlist straight
 * from resource arrays or, when those arrays need expanding, asks Podcast30206_PlaylistManager for
 * it; the manager answers by broadcast to PlaylistManagerReceiver, which swaps the `playlist`
 * field and pushes it to the adapter and the service. onStart binds both services and registers
 * four receivers, and onStop saves the playlist, cancels CacheStatusTask and undoes each binding
 * and registration. Per-track actions come from a context menu whose group id is the action and
 * item id the track index. Track info runs through progress dialog 3 and then info dialog 2, and
 * setting a ringtone chains a write-settings check and a storage permission check.
 */
package com.mivorio.dev102374.app327326;

import android.Manifest;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// This variant uses a RecyclerView, Episode list, and a PlaylistManager (see Podcast30206_PlaylistManager).
public class Podcast30206 extends MivorioActivity
		implements View.OnClickListener, EpisodeAdapter.ColorChangeListener, EpisodeAdapter.ItemActionListener,
		           EpisodeAdapter.ContextMenuListener, EpisodeAdapter.ItemSelectListener {
	/**
	 * Static, so it is shared by every instance. It gates only the two download entries (groups 11
	 * and 12) in onCreateItemContextMenu; the cancel, stream, pause, stop and rewind entries do
	 * not read it.
	 */
	private static boolean cacheEnabled = true;

	//region Variables
	int activityIndex = -1;
	/**
	 * Set in onCreate. Later code such as playTrack, onStop and the receivers calls
	 * recyclerView.getAdapter() without a null check, so this must be assigned before any of them
	 * run.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Shared between updateAdapter, which scrolls to the saved "listIndex", and savePreferences,
	 * which stores the first completely visible row.
	 */
	protected LinearLayoutManager layoutManager;

	private int themeColor;
	/**
	 * Holds the visibility blinkRunner applies on its next run, and is inverted after each run.
	 */
	private boolean blinkVisible = false;

	/**
	 * Last text given to setTrackTitle. It is saved under "StatusText" and written back to the
	 * title view in onCreate, so an error message survives recreation.
	 */
	private String statusText;
	/**
	 * The list shown and the one handed to the service. It is null until onCreate builds it or
	 * PlaylistManagerReceiver delivers one, and it may be swapped for the service's own instance
	 * in onServiceConnected, so most callers check for null first.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * One Toast reused by setRepeatMode, so quick repeated taps replace its text rather than
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * True when the resource track arrays must be expanded by the playlist manager. It picks
	 * load-by-service over build-in-place in onCreate, and it makes onStop save the playlist file
	 * and onRestart refresh the ad banner.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only in onCreateOptionsMenu when needRefreshAction holds; otherwise null, and
	 * showRefreshAction then records the request in startProgressWhenActionReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * When true, the next updateAdapter or service connection starts track 0 and clears the flag.
	 * onCreate resets it to false.
	 */
	private boolean refreshActionPending;
	/**
	 * Records that a refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can show it once the item is found. It is saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True while info dialog 2 is up. The dialog's OK and cancel handlers clear it. It is saved
	 * across recreation, and in onCreate it drops the playlist load's max age to 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2). onSaveInstanceState reads
	 * its ScrollView offset.
	 */
	private View trackInfoView;
	/**
	 * These six strings feed dialog 2. onPrepareDialog hides any row whose string is null or
	 * empty, except the title, which falls back to a placeholder text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is under way. onPrepareDialog(3) reads it to start the lookup, and it
	 * is saved as a Parcelable so a lookup in progress restarts after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The latest cache reconciliation task. It is replaced on each service connection and on the
	 * cache LOADED broadcast, and cancelled in onStop.
	 */
	private Podcast30206.CacheStatusTask cacheTask;
	/**
	 * Vertical scroll of dialog 2's ScrollView. onSaveInstanceState stores it, onPrepareDialog
	 * restores it, and prepareTrackInfoView zeroes it for fresh info.
	 */
	int trackInfoScrollY;
	/**
	 * Running lookup task. Cancelling progress dialog 3, or onDestroy, cancels it; showTrackInfo
	 * and resetTrackInfo drop it.
	 */
	Cancelable trackInfoTask;

	/**
	 * Together with pendingItemIndex, this carries a set-as-sound request across the
	 * write-settings screen (request 50) and the runtime permission prompt. The value -1 means
	 * none pending. Types 1, 2 and 3 are ringtone, notification and alarm, and the type is also
	 * used as the permission request code.
	 */
	private int pendingSoundType = -1;
	private int pendingItemIndex = -1;

	/**
	 * URL of the last stream whose info lookup failed. isNewBad7Html compares against it so that
	 * stream is not looked up again, and it is saved under "LastBad7Html".
	 */
	volatile String lastBad7Html;

	// The AudioService, if connected
	private AudioService audioService;
	/**
	 * audioBound turns true only in onServiceConnected. audioBindRequested is set as soon as
	 * bindService is called, so bindPlayerService does not bind twice, and onStop unbinds even if
	 * the connection never completed.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	private AudioServiceReceiver audioServiceReceiver;

	// The AudioCacheService, if connected
	private AudioCacheService audioCacheService;
	/**
	 * Same pairing for the cache service: cacheBinding is set at bindService and cacheBound on
	 * connection, and onStop unbinds when either is set.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private CacheHelper playlistBinding;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean retainingInstance;

	/**
	 * These three gate context actions 1 to 3. onCreateItemContextMenu adds only groups 11 to 19,
	 * 6 and 4, so those three actions are reached only through menus built elsewhere.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled gates the per-track share entry (group 4). shareActionEnabled keeps or removes
	 * the share item in the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Looked up lazily by setCurrentTime and setTrackTitle. trackTitleView is cleared in playTrack
	 * and onStop so the next call finds the view again.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;

	private int pendingPosition = -536870913;
	private int lastPosition = -536870913;
	/**
	 * Checked for null before each use by positionUpdater and the POSITION_CHANGED branch, and
	 * cleared in onStop.
	 */
	private SeekBar seekBar;
	//endregion

	private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Display rotation captured in onCreate. It stays -1 when no default display is returned.
	 */
	private int rotation = -1;

	/**
	 * Created with the activity, so it posts to the main thread's Looper; showTrackInfo and the
	 * lookup error paths use it to touch dialogs from there.
	 */
	private final Handler handler = new Handler();

	// Toggles the visibility of the current time display
	private RepeatingTask blinkRunner = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			// Each run applies blinkVisible and then flips it, so successive runs alternate the
			// time text between shown and hidden. Nothing happens until setCurrentTime has found
			// the view.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the service position and, while the service reports playing, reposts itself on
			// the seek bar every 1000 ms. Once playback stops or pauses, or the seek bar is gone,
			// the loop ends. A position of -1 shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

//region Setup
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean shouldShowInterstitial() {
		// Asks the shared static ActivityHelper, passing "none" as the key.
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected void applyThemeColors(int color, int themeId) {
		// A color of -1 leaves the previous theme color in place.
		if (color != -1) {
			this.themeColor = color;
		}
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast30206_activity_title);
	}

	@Override
	protected boolean isTopLevel() {
		return false;
	}

	/**
	 * The group id of each entry is the action code and the item id is the track index.
	 * onContextItemSelected decodes both, so the codes here (11 to 19, 6 and 4) must match the cases
	 * there.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// An invalid index or a null playlist leaves the menu empty, with not even the track info
		// or share entries. A null item still gets the default header.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without a bound cache service the download, stream and playback entries are skipped,
			// and only track info and share are added below.
			if (audioCacheService != null) {
				// This branch covers remote items that are not local files and not yet cached. The
				// else branch covers local files and cached items, and reads the playlist's own
				// playbackState instead of the service.
				if (item != null && item.isRemote() && !item.isLocalFile()
						&& !audioCacheService.isCached(item.url)) {
					if (cacheEnabled) {
						CacheItem.CacheState state = audioCacheService.getStatus(item.url);
						// Download entries appear only when the item is not queued, downloading,
						// downloaded or playing. For example, with state STREAMING this is true,
						// but showPlay is false, so only "download" (12) is added and "stream"
						// (14) is skipped further down.
						boolean showDownload = state != CacheItem.CacheState.QUEUED &&
										       state != CacheItem.CacheState.DOWNLOADING &&
										       state != CacheItem.CacheState.DOWNLOADED &&
										       state != CacheItem.CacheState.PLAYING;
						if (showDownload) {
							boolean showPlay = audioCacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING;
							if (showPlay) {
								menu.add(11, index, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0,
									R.string.audio_context_menu_download);
						}
					}
					// The status is fetched again for each test rather than reused, so each entry
					// reflects the cache service at the moment of its call.
					boolean canCancel = audioCacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING;
					if (canCancel) {
						menu.add(13, index, 0,
								R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState = audioCacheService.getStatus(item.url);
					if (streamState != CacheItem.CacheState.STREAMING &&
						streamState != CacheItem.CacheState.DOWNLOADING &&
						streamState != CacheItem.CacheState.DOWNLOADED &&
						streamState != CacheItem.CacheState.PLAYING) {

						menu.add(14, index, 0,
								R.string.audio_context_menu_stream);
					}
					// Pause, stop and service rewind apply only when the service holds this same
					// playlist and this row is its current index.
					boolean canPlay = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						canPlay = true;
					}
					if (canPlay) {
						canPlay = playlist.isCurrentIndex(index);
					}
					if (canPlay && audioService.isPlaying()) {
						menu.add(16, index, 0,
								R.string.audio_context_menu_pause);
					}
					if (canPlay && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, index, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else {
						// For a track that is not current, the rewind entry depends on the resume
						// position the cache service stores for the item's URL.
						if (audioCacheService.getPosition(item.url) > 0) {
							menu.add(18, index, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				}
				else {
					boolean canPlay = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						canPlay = true;
					}
					if (canPlay) {
						canPlay = playlist.isCurrentIndex(index);
					}
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered unless this row is the service's current track and is
					// already playing.
					if (!canPlay || state != AudioService.PlaybackState.Playing) {
						menu.add(15, index, 0,
								R.string.audio_context_menu_play);
					}
					if (canPlay) {
						// Pause is also offered while Preparing, so a track can be paused before
						// it starts sounding.
						if (state == AudioService.PlaybackState.Playing ||
							state == AudioService.PlaybackState.Preparing) {

							menu.add(16, index, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, index, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else {
						if (audioCacheService.getPosition(item.url) > 0) {
							menu.add(18, index, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					// Delete is offered only when the cache service reports the URL as cached.
					if (item != null && audioCacheService.isCached(item.url)) {
						menu.add(19, index, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}

			// Track info and share are appended for every valid index, after the playback entries.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			if (shareEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list, restores track-info and refresh-action state from the bundle, then
		// either requests the saved playlist from the playlist manager or builds a fixed one from
		// resources. Services are bound later, in onStart.
		super.onCreate(savedInstanceState);

		setUpActionBar(R.string.Podcast30206_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once per instance; -1 marks it as not yet fetched.
		if (activityIndex == -1) {
			activityIndex = ActivityIds.getActivityIndex(this);
		}

		// True when a lookup was pending or dialog 2 was showing before recreation. It sets the
		// load's max age to 0 below instead of 86400000 ms (24 hours).
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			restoringTrackInfo |= showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored status text is written back to the title view straight away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on every create, so a pending auto-play from a previous instance is not
		// replayed.
		refreshActionPending = false;
		// When the manager is already loading, for example across a rotation, no second request is
		// sent; the result arrives by broadcast to the receiver that onStart registers.
		boolean loading = Podcast30206_PlaylistManager.isLoading(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast30206_track_types,
					R.array.Podcast30206_track_files
			);
			if (playlistExpandable) {
				// Keeps the refresh item in the options menu for expandable playlists.
				needRefreshAction = true;
				// Ask the playlist manager to load the saved playlist; it reports the result by broadcast.
				long maxCacheAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				// The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
				// receiver fall back to startPlaylistLoad.
				Intent loadIntent = new Intent("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.action.LOAD", null,
						this, Podcast30206_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", "Podcast30206_playlist.json");
				loadIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
				startService(loadIntent);
			}
			else {
				// Make a playlist that isn't expandable
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast30206/podcast_playlist_327326_102374_30206";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Podcast30206_track_files,
						R.array.Podcast30206_track_titles,
						R.array.Podcast30206_track_descriptions,
						R.array.Podcast30206_track_types
				);
				resourceBuilder.loadMode = Playlist.LoadMode.MANUAL;
				resourceBuilder.playbackOrder = getPlaybackMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "com.mivorio.dev102374.app327326.Podcast30206_Episode";
				playlist = resourceBuilder.build();
				updateAdapter();
			}
		}
		else {
			// With no saved state the flags are recomputed. Otherwise the values restored from the
			// bundle above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast30206_track_types,
						R.array.Podcast30206_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			boolean isExpanding = Podcast30206_PlaylistManager.isExpanding(this);
			// The spinner is requested. If the menu does not exist yet, showRefreshAction defers
			// it to onCreateOptionsMenu.
			if (isExpanding) {
				showRefreshAction();
			}
		}

		// Make sure the volume controls adjust the correct audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBanner.setupBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The display may be null, in which case rotation keeps -1.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	private void updateAdapter() {
		// The adapter is created once. Later calls only push the current playlist and, if bound,
		// the cache service, so existing rows are kept rather than rebuilt.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new EpisodeAdapter(this, this, this,
						playlist, audioCacheService, R.layout.podcast_list_row_podcast30206));
			}
			else {
				EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}
			// Restores the scroll row that savePreferences stored, or row 0 when nothing was
			// saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending refresh starts track 0 only if the service is stopped, or paused on a
			// different playlist. The && binds tighter than ||, so a service paused on this same
			// playlist is left alone. The flag is cleared whether or not it plays.
			if (refreshActionPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				refreshActionPending = false;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the indeterminate progress shown during a lookup, and dialog 2 is the info
		// view. Dialog ids must match the showDialog and removeDialog calls elsewhere.
		switch (id) {
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling drops the task and the item, so onSaveInstanceState no longer saves a
				// lookup to restart. removeDialog discards the managed dialog so it is built fresh
				// next time.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on both OK and cancel stops the dialog from
								// being restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			default: {
				break;
			}
		}
		return super.onCreateDialog(id);
	}

	//endregion

//region Track Information
	private boolean isNewBad7Html(String url) {
		// Returns false for a null URL and for the URL that last failed. Only a URL that differs
		// from lastBad7Html counts as new.
		return url != null && !url.equals(lastBad7Html);
	}

	/** The lookup has ended: its task and item are dropped, as in showTrackInfo. */
	void resetTrackInfo() {
		// Clears the same two fields as the start of showTrackInfo, so onSaveInstanceState no
		// longer saves a lookup in progress.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** Tags a file lacks come as null; they are kept as empty strings, like the ones showTrackInfo sets. */
	void updateTrackInfoFields() {
		// Unlike onPrepareDialog, which hides empty rows, this leaves the strings non-null, so the
		// saved bundle holds empty strings instead of nulls.
		if (trackInfoArtist == null) {
			trackInfoArtist = "";
		}
		if (trackInfoAlbum == null) {
			trackInfoAlbum = "";
		}
		if (trackInfoYear == null) {
			trackInfoYear = "";
		}
	}

	/**
	 * New info starts scrolled to the top, in a dialog built afresh. Only a recreated dialog uses a saved offset.
	 */
	void prepareTrackInfoView() {
		// Removing dialog 2 forces onCreateDialog to inflate a new view, so stale text and scroll
		// from earlier info are not reused.
		trackInfoScrollY = 0;
		removeDialog(2);
	}

	private static String getEventName() {
		// Returns "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Records the final info for an item and shows dialog 2. Lookup callbacks end by calling this
	 * or resetTrackInfo.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		// Cleared before posting, so the lookup counts as finished even if the posted work runs
		// later.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// All dialog work is posted to the main-thread handler, so the call is fine from
			// wherever a lookup callback runs.
			handler.post(new Runnable() {
				@Override
				public void run() {
				removeDialog(3);

				// The empty metadata is detected by identity with ShoutcastInfo.empty(), the same
				// object onPrepareDialog passes when a stream's URL has failed before.
				if (metadata == null || metadata == ShoutcastInfo.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else {
					String newline = System.getProperty("line.separator");
					// With a song title the dialog title becomes the item title, two line
					// separators, then the song, for example "Episode 5", blank line, "Live Song".
					if (metadata.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
					}
					else {
						trackInfoTitle = item.title;
					}
					StringBuilder sb = new StringBuilder();
					// A non-zero streamStatus is shown as online. The status block then lists
					// current and unique listeners, peak, max and bitrate, one per line.
					sb.append(metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline));
					sb.append(newline);
					sb.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners));
					sb.append(newline);
					sb.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners));
					sb.append(newline);
					sb.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners));
					sb.append(newline);
					sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
					trackInfoShoutcast = sb.toString();
				}
				// These three are blanked on this path, so onPrepareDialog hides the artist, album
				// and year rows.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// prepareTrackInfoView must run before showDialog(2), so the dialog is rebuilt and
				// starts at scroll 0.
				prepareTrackInfoView();
				showingTrackInfo = true;

				showDialog(2);

				// The callback's onError sets lastBad7Html to this URL before calling here, so a failed
				// lookup is logged as "Invalid 7.html". A null URL is logged the same way.
				if (isNewBad7Html(item.url)) {
					Analytics.trackManagerEvent("Podcast", "Show Track Info", "Valid 7.html");
				}
				else {
					Analytics.trackManagerEvent("Podcast", "Show Track Info", "Invalid 7.html");
				}
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is filled from the trackInfo strings each time it is shown. Dialog 3 starts the
		// lookup for pendingTrackInfoItem, so every showDialog(3) begins a new lookup.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Each row is a heading, a divider line and a text view, all three hidden with
				// GONE when the value is null or empty. Missing views are skipped one by one.
				if (showingTrackInfo && trackInfoView != null) {
					final View view = trackInfoView;
					TextView titleTextView = ((TextView)view.findViewById(R.id.title_text));
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						}
						else {
							// The title row is never hidden; an empty or null title shows the
							// placeholder string instead.
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistLabel = view.findViewById(R.id.artist_heading);
					View artistLine = view.findViewById(R.id.artist_line);
					TextView artistTextView = ((TextView)view.findViewById(R.id.artist_text));
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}

					View albumLabel = view.findViewById(R.id.album_heading);
					View albumLine = view.findViewById(R.id.album_line);
					TextView albumTextView = ((TextView)view.findViewById(R.id.album_text));
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}

					View yearLabel = view.findViewById(R.id.year_heading);
					View yearLine = view.findViewById(R.id.year_line);
					TextView yearTextView = ((TextView)view.findViewById(R.id.year_text));
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}

					View shoutcastLabel = view.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = view.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = ((TextView)view.findViewById(R.id.shoutcast_text));
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}

					View descriptionLabel = view.findViewById(R.id.description_heading);
					View descriptionLine = view.findViewById(R.id.description_line);
					TextView descriptionTextView = ((TextView)view.findViewById(R.id.description_text));
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The saved scroll is reapplied only when a description is present,
							// and it is posted so it runs after the ScrollView has laid out its
							// new content.
							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}

					}
				}
				break;
			}
			case 3: {
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live streams get a remote page lookup. After a URL has failed, the dialog
					// opens at once with empty metadata.
					if (item.type.isLiveStream()) {
						if (isNewBad7Html(item.url)) {
							pendingTrackInfoItem = item;
							// Don't look up the 7.html page of this stream again after it failed.
							RemoteTrackInfoTask.PlaylistCallback callback = new Podcast30206TrackInfoCallback(this, item);
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.url });
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						// Not live streaming
						pendingTrackInfoItem = item;
						MetadataListener callback = new Podcast30206MetadataListener(this, item);
						// Files in assets are read by descriptor; other items go to the remote
						// metadata loader by URL.
						if (item.isAsset()) {
							// This is an Asset
							MetadataLoader task = new MetadataLoader(callback);
							trackInfoTask = task;
							try {
								String url = item.url;
								String folder = playlist.folder;
								String assetPath;
								// The asset path is the playlist folder joined with the item URL.
								// For example, folder "audio" and URL "ep1.mp3" give
								// "audio/ep1.mp3", and an empty or null folder leaves the URL as
								// it is.
								if (folder == null || "".equals(folder)) {
									assetPath = url;
								}
								else {
									assetPath = folder + "/" + url;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							}
							catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Podcast30206ErrorTrackInfoTask(this, item));
								}
							}
						} else {
							RemoteMetadataLoader task = new RemoteMetadataLoader(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.url });
						}
					}
				}
				else {
					// Without an item there is nothing to look up. The progress dialog is removed, and
					// the failure told, through the handler rather than from inside its own prepare call.
					if (handler != null) {
						handler.post(new Podcast30206UnableTrackInfoTask(this));
					}
					Analytics.trackManagerEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	//endregion

//region Cached Items
	private boolean isCachedFile(String url) {
		// True only with a bound cache service, a non-empty URL and a file present at the path the
		// cache service gives for it.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * Reconciles cache records with the files on disk and with the service's playback state for
	 * each playlist item, off the main thread. It returns whether anything changed, and only a
	 * change triggers a list redraw.
	 */
	final class CacheStatusTask extends AsyncTask {
	    public CacheStatusTask() {
	    }

	    @Override
	    protected Object doInBackground(Object[] params) {
	    	boolean didChange;

			if (playlist != null && audioCacheService != null) {
    	    	boolean cacheReadable = AudioPrefs.canReadCache();
    	    	boolean autoDownload = AudioPrefs.isExternalStorageAvailable();

	    		if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    	    	// When the service holds another playlist, the empty item matches no row, so
	    	    	// no row is treated as current.
	    	    	AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
		    		int size = playlist.size();
		    		didChange = false;
	    	    	// The loop stops at the next item once cancel has been called, as onStop does.
	    	    	for (int i = 0; i < size && !isCancelled(); i++) {
	    	    		AudioItem item = playlist.getItem(i);
	    	    		if (item != null) {
							String url = item.url;
		    	    		boolean isCurrentItem = item.isSameAs(currentItem);
			    			if (audioCacheService.contains(url)) {
			    				CacheItem cacheItem = audioCacheService.getItem(url);
								// A record marked downloaded is cleared when the cache cannot be
								// read or the file is gone, so the row stops offering delete.
								if (cacheItem.downloaded && !(cacheReadable && isCachedFile(url))) {
									audioCacheService.setDownloaded(url, false);
									didChange = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are started here when external storage is
								// available, but only for remote items that are not live streams.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
						    		if (item.isRemote() && !item.type.isLiveStream()) {
	               						audioCacheService.download(item.url, false, false);
	               					}
	               				}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										  cacheState == CacheItem.CacheState.STREAMING) &&
										(!samePlaylist || !isCurrentItem)) {
									audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									didChange = true;
								}
							}
			    			// The current item's status is set from the service, STREAMING or
			    			// PLAYING while playing and PAUSED while paused, whether or not it
			    			// already had a cache record.
			    			if (samePlaylist && isCurrentItem) {
		    					if (audioService.isPlaying()) {
					       			if (audioService.isStreaming()) {
					                    audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
					                    didChange = true;
			       	                }
		       	                	else {
		   		                    	audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
		   		                    	didChange = true;
		       	                	}
		   	                    }
		    					else if (audioService.isPaused()) {
		    						audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
		    						didChange = true;
		    					}
		    				}
	    				}
	    	    	}
	    		}
	    		else {
		    		// Without a service only the downloaded-file check runs; play states are left
		    		// as they are.
		    		int size = playlist.size();
		    		didChange = false;
	    	    	for (int i = 0; i < size && !isCancelled(); i++) {
	    	    		AudioItem item = playlist.getItem(i);
	    	    		if (item != null) {
							String url = item.url;
							if (audioCacheService.contains(url) && audioCacheService.getItem(url).downloaded
									&& !(cacheReadable && isCachedFile(url))) {
								audioCacheService.setDownloaded(url, false);
								didChange = true;
							}
	    	    		}
	    	    	}
	    		}
    	    }
			else {
				didChange = false;
			}
	    	return new Boolean(didChange);
	    }

	    @Override
	    protected void onCancelled() {
		}

	    @Override
	    protected void onPostExecute(Object result) {
	    	// Runs on the main thread. A cancelled task or one that changed nothing does not
	    	// redraw.
	    	final Boolean didChangeObject = (Boolean)result;
	    	boolean didChange = didChangeObject.booleanValue();
	    	if (!isCancelled() && didChange) {
	    		if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
	    	}
	    }
	}

	//endregion

//region Playback
	private void startPlaylistLoad() {
		// Asks the playlist manager to rebuild the playlist from the resource arrays and save it
		// once expanded. The reply is PLAYLIST_EXPANDED or ERROR, handled by
		// PlaylistManagerReceiver, which hides the spinner shown here.
		Intent expandIntent = new Intent("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast30206_PlaylistManager.class);
		// An empty playlist with the shared id and settings is set as the manager's current one
		// first, as the template the expansion works from.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast30206/podcast_playlist_327326_102374_30206";
		builder.loadMode = Playlist.LoadMode.MANUAL;
		builder.playbackOrder = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev102374.app327326.Podcast30206_Episode";
		Podcast30206_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast30206_track_files);
		expandIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast30206_track_titles);
		expandIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast30206_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast30206_track_types);
		expandIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", "Podcast30206_playlist.json");
		expandIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	private Playlist.PlaybackOrder getPlaybackMode() {
		// The current playlist's order is used first, then the service's, and SEQUENTIAL when
		// neither exists.
		Playlist.PlaybackOrder pbo = null;
		if (pbo == null) {
			if (playlist != null) {
				pbo = playlist.playbackOrder;
			}
			else if (audioService != null) {
				pbo = audioService.getPlaybackOrder();
			}
			else {
				pbo = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return pbo;
	}

	private void playTrack(int trackIndex) {
		// The index is set on the playlist even when no service is bound, so the list highlights
		// the choice although nothing plays.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem trackItem = null;
		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			trackItem = (AudioItem)adapter.getItem(trackIndex);
		}
		// Playback is started only with a bound service and a row the adapter can return.
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", trackIndex);
			// Resumes where the cache service last recorded this URL. Negative positions are not
			// sent, so playback then starts from the service's default.
			if (audioCacheService != null) {
				int startPos = audioCacheService.getPosition(trackItem.url);
				if (startPos >= 0) {
					playIntent.putExtra("com.mivorio.dev102374.app327326.extra.SEEK_TO", startPos);
				}
			}
			startService(playIntent);
			// Cleared so the next setTrackTitle finds the view again.
			trackTitleView = null;
			if (!audioBound) {
				audioBindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	private void bindPlayerService() {
		// Binding with BIND_AUTO_CREATE creates the service if needed and keeps it running while
		// the activity is bound. The requested flag stops a second bind before the first connects.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev102374.app327326.audio.action.START", null,
					this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onItemSelected(int trackIndex) {
		// Negative indexes are ignored. The playlist is handed over through the manager's static
		// setter, because the episode screen receives only the index.
		if (trackIndex >= 0) {
			Intent intent = new Intent(this, Podcast30206_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
		    Podcast30206_PlaylistManager.setCurrentPlaylist(playlist);
			AdBanner.runAfterAd(this, new ActivityLauncher(this, intent));
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands this playlist to the service and starts at its current index, or at 0
				// when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent startIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", currentTrack);
					startIntent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
					startService(startIntent);
					getEventName();
					getString(R.string.Podcast30206_activity_title);
					Analytics.trackEvent("Podcast", "Play", "Podcast30206");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist, prev and next go to the service. Otherwise
				// only the local index moves and the list is redrawn, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				}
 				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE on the local playlist only. The service
				// is not told here, and the message strings fetched are not shown.
				if (getPlaybackMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					Playlist.PlaybackOrder pbo = Playlist.PlaybackOrder.SHUFFLE;
					if (playlist != null) {
						playlist.playbackOrder = pbo;
					}
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					Playlist.PlaybackOrder pbo = Playlist.PlaybackOrder.SEQUENTIAL;
					if (playlist != null) {
						playlist.playbackOrder = pbo;
					}
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
				// reads as OFF, so the first tap picks ONE_TRACK.
				Playlist.RepeatMode pbm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (pbm) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service and the playlist, stores it by name under "REPEAT_MODE"
		// in a shared preferences file with commit, and shows the message only when it is
		// non-empty.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev102374.app327326.SoundBoardActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True when the service holds this same playlist, whether it is playing, paused or
		// stopped.
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	// Carries the current track and playback state of the service's playlist over to the new playlist.
	private void carryOverPlaybackState(Playlist newPlaylist) {
		// Callers assign the new playlist to the field before calling, so the equals test compares
		// the service's playlist with the new one itself. When they match, only the playback state
		// is copied.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isQueueEnabled();
				if (!servicePlaylist.equals(playlist)) {
					// A service playlist of another identity is left untouched, and the method
					// returns before handing over the new one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the playing item.
					// Otherwise the playing item is searched for in the new list, first as an item
					// and then by URL. For example, when a refresh shifts episodes by one, index 3
					// becomes the new row of the same URL, say 4. An index not found leaves the
					// new list's current index as it is.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached with no service playlist as well, so the service then adopts the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	//endregion

//region State
	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start. Binding the player here keeps the service alive while the activity
		// is visible, and onStop releases it.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Connect to the AudioService to keep it running.
		bindPlayerService();

		// The cache service gets the same guard against binding twice.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheIntent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.START", null,
					this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		IntentFilter intentFilter;
		// Each receiver is registered only when its field is null, and onStop nulls it after
		// unregistering, so registrations do not pile up across starts.
		if (audioCacheServiceReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null ) {
				registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev102374.app327326.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null ) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev102374.app327326.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev102374.app327326.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null ) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null ) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only flags the retention; the parent's return value is passed through.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores list position and playback state each time the activity pauses.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

    	// The ad banner refreshes only for expandable playlists.
    	if (playlistExpandable) {
			AdBanner.refresh();
    	}
	}

	@Override
	protected void onStop() {
		// Saves the playlist unless the manager is already saving it. It then cancels the
		// reconciliation task, unbinds both services, unregisters all receivers and drops cached
		// views, mirroring onStart.
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast30206_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind that was requested but not yet connected.
		if (audioBound || audioBindRequested) {
			unbindService(playerConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		// The adapter lets go of the cache service before it is unbound, so rows do not query a
		// service that is going away.
		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// The spinner is stopped, and any pending request to show it is dropped.
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A lookup still running is cancelled so it does not call back into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Save instance data into a Bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Keys must match those read in onCreate. The scroll offset is read from the live view and
		// saved only while dialog 2 is showing.
		super.onSaveInstanceState(bundle);

		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBad7Html);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	private void savePreferences() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible. updateAdapter
			// reads it back from the same per-activity preferences.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					// The playback state name and current index are stored only when a playlist
					// exists.
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void savePlaylistFile() {
		// The playlist reaches the manager through its static setter, not through the intent, so
		// the setter must be called before the service handles the SAVE action.
		Intent saveIntent = new Intent("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.action.SAVE", null,
				this, Podcast30206_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.FILENAME", "Podcast30206_playlist.json");
		Podcast30206_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	//endregion

//region ActionBar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is forced onto the action bar with a fixed icon, or removed. The refresh
		// item is kept and remembered only when needRefreshAction holds.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareActionEnabled) {
			// Share Action icon is hard-coded at runtime.
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Shows a spinner that was requested before this menu existed.
			if (startProgressWhenActionReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	private void showRefreshAction() {
		// Swaps the refresh item's view for the refresh_action_view layout. With no item yet, it
		// only records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			startProgressWhenActionReady = false;
		}
		else {
			startProgressWhenActionReady = true;
		}
	}

	private void hideRefreshAction() {
		// Restores the item's normal icon and cancels any deferred request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenActionReady = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" shows only while the service holds this playlist and the playlist
		// has a current index.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean onCurrentItem = samePlaylist && currentTrackIndex != -1;
				menuItem.setVisible(onCurrentItem);
			}
			else {
				menuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the share text for an item: its title, then any of album, artist and a parseable date
	 * in parentheses, then its URL, all inside the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String date = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && DateParser.parse(date) != null;
				nowPlaying = title;
				// For example, title "Ep 1", album "Show", an empty artist and an unparseable date
				// give "Ep 1 (Show) " followed by the URL.
				if (hasAlbum || hasArtist || hasDate) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasDate) {
							nowPlaying += ", " +
									DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasDate) {
							nowPlaying += ", " +
									DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasDate) {
							nowPlaying += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					nowPlaying += ")";
				}
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.url;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Unhandled ids, and shuffle or repeat ids when no playlist exists, fall through to the
		// parent.
		switch (item.getItemId()) {
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			case R.id.share: {
				String nowPlaying = "";
				// Prefers the service's now-playing text unless it is the no_track text, and
				// appends the current URL. Without a service track it uses the playlist's current
				// item, and with neither it falls back to the app name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String currentItemTitle = audioService.getNowPlayingText();
					if (currentItemTitle != null && currentItemTitle.length() > 0 &&
							!currentItemTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, currentItemTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentItem);
				}
				if (nowPlaying.length() == 0) {
					String appName = ActivityIds.getNameForId(this, activityIndex);
					nowPlaying = getString(R.string.listening_to, appName);
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(i);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.refresh: {
				// Saves the list position first, so it is restored after the refreshed playlist
				// arrives.
				savePreferences();
				startPlaylistLoad();
				getEventName();
				getString(R.string.Podcast30206_activity_title);
				Analytics.trackEvent("Podcast", "Refresh", "Podcast30206");
				Analytics.trackManagerEvent("Podcast", "Refresh", null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
				if (playlist != null) {
					playlist.playbackOrder = order;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
				if (playlist != null) {
					playlist.playbackOrder = order;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.goto_current_track: {
				// Opens the episode screen on the service's current track when it plays this
				// playlist; otherwise a toast says there is none.
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					boolean onCurrentItem = samePlaylist && currentTrackIndex != -1;
					if (onCurrentItem) {
						Intent intent = new Intent(this, Podcast30206_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast30206_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}
//endregion

//region Context Menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id is the action code and the item id the track index, as set in
		// onCreateItemContextMenu. An index of -1, or an unknown code, goes to the parent.
		boolean handled = true;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 11: {
					// Download and play
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(trackIndex);
						if (downloadItem != null && downloadItem.isRemote() &&
								!downloadItem.type.isLiveStream()) {

							// Without a bound cache service the download is sent as an intent.
							// AUTOPLAY true makes AudioCacheServiceReceiver start playback when
							// the DOWNLOADED or ALREADY_IN_CACHE broadcast for this URL arrives.
							if (audioCacheService != null) {
								audioCacheService.download(downloadItem.url, false, true);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", downloadItem.url);
								downloadIntent.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getString(R.string.Podcast30206_activity_title);
							Analytics.trackEvent("Podcast", "Play", "Podcast30206");
						}
					}
					break;
				}
				case 12: {
					// Download only
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(trackIndex);
						if (downloadItem != null && downloadItem.isRemote() &&
								!downloadItem.type.isLiveStream()) {

							if (audioCacheService != null) {
								audioCacheService.download(downloadItem.url, false, false);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", downloadItem.url);
								downloadIntent.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem downloadItem = playlist.getItem(trackIndex);
						if (downloadItem != null) {
							audioCacheService.cancelDownload(downloadItem.url);
						}
					}
					break;
				}
				case 14: {
					// Stream
					playTrack(trackIndex);
					getEventName();
					getString(R.string.Podcast30206_activity_title);
					Analytics.trackEvent("Podcast", "Play", "Podcast30206");
					break;
				}
				case 15: {
					// Play
					playTrack(trackIndex);
					getEventName();
					getString(R.string.Podcast30206_activity_title);
					Analytics.trackEvent("Podcast", "Play", "Podcast30206");
					break;
				}
				case 16: {
					// Pause
					if (audioService != null && (playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex))) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case 17: {
					// Stop
					if (audioService != null && (playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex))) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case 18: {
					// Rewind
					if (audioService != null && playlist != null) {
						boolean didRewind = false;
					    // For the current track the service seeks to 0 and the stored position is
					    // zeroed. For any other track only the stored position is zeroed, so the
					    // next playTrack starts from the beginning.
					    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					    		playlist.isCurrentIndex(trackIndex)) {
						    audioService.playerType = 2;
						    audioService.setUseCache(true);
						    audioService.seekTo(0);
						    if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getFileName(trackIndex), 0);
						    }
						    didRewind = true;
					    }
					    else {
						    if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getFileName(trackIndex), 0);
							    didRewind = true;
						    }
						}
						if (didRewind) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// Delete downloaded file
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(trackIndex);
						if (deleteItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(deleteItem.url);
							}
							else {
								Intent deleteIntent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", deleteItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				case 4: {
					// Share
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null) {
								String nowPlaying = buildNowPlayingText(currentItem);
								if (nowPlaying.length() == 0) {
									String appName = ActivityIds.getNameForId(this, activityIndex);
									nowPlaying = getString(R.string.listening_to, appName);
								}
								Intent i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, nowPlaying);

								startActivity(i);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case 1: {
					// Set as ringtone
					if (ringtoneEnabled) {
						// Setting a sound needs WRITE_SETTINGS first, through the settings screen,
						// and then storage permission. The request is kept in pendingSoundType and
						// pendingItemIndex across both steps.
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						} else {
							requestSettingsPermission(1, trackIndex);
						}
					}
					break;
				}
				case 2: {
					// Set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						} else {
							requestSettingsPermission(2, trackIndex);
						}
					}
					break;
				}
				case 3: {
					// Set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						} else {
							requestSettingsPermission(3, trackIndex);
						}
					}
					break;
				}
				case 6: {
					// Track info
					if (playlist != null) {
						AudioItem trackInfoItem = playlist.getItem(trackIndex);
						if (trackInfoItem != null) {
							boolean remoteStream = trackInfoItem.type.isLiveStream();
							// The item is stored before showDialog(3), because onPrepareDialog(3)
							// reads it to start the lookup.
							pendingTrackInfoItem = trackInfoItem;
							showDialog(3);
						}
					}
					break;
				}
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else {
			 handled = super.onContextItemSelected(item);
		}
		return handled;
	}
//endregion

//region Permissions
	private boolean canWriteSettings() {
		boolean canDo = true;
		// Before API 23 (Marshmallow) writing system settings needs no runtime grant, so this
		// returns true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canDo = Settings.System.canWrite(this);
		}
		return canDo;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by `which`. Dismissing with
		// back triggers cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void requestSettingsPermission(final int soundType, final int trackIndex) {
		// Stores the request, then opens the system screen for managing this package's
		// write-settings access. The answer arrives in onActivityResult with request code 50, and
		// declining or cancelling clears the request.
		pendingSoundType = soundType;
		pendingItemIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The user has agreed
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev102374.app327326"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's result code is not used; canWrite is checked again. When it is
		// granted, the stored request moves on to the storage permission step.
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingItemIndex != -1) {
						requestStoragePermission(pendingSoundType, pendingItemIndex);
					}
				}
				else {
					pendingSoundType = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	private void requestStoragePermission(final int soundType, int trackIndex) {
		// The sound type doubles as the permission request code (1, 2 or 3), so
		// onRequestPermissionsResult can tell which sound to set.
		pendingSoundType = soundType;
		pendingItemIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain why the permission is needed, then request it if the user agrees.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Podcast30206.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingSoundType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingSoundType = -1;
										pendingItemIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundType);
			}
		}
		else {
			// Storage permission already granted
			switch (soundType) {
				// With the permission already granted the sound is set at once and the pending
				// request is cleared.
				case 1: {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					}
				case 3: {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingSoundType = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Uses pendingItemIndex as stored when the prompt was raised. The pending values are
		// cleared afterwards in every case, granted or not.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingSoundType = -1;
		pendingItemIndex = -1;
}

	private void setAsSound(int trackIndex, int ringtoneType) {
		// Requires mounted external storage, a valid index and a non-live item. A ringtone is also
		// refused on a device whose phone type is PHONE_TYPE_NONE, and a null TelephonyManager
		// counts as having a phone.
		String state = Environment.getExternalStorageState();
		boolean mounted =  Environment.MEDIA_MOUNTED.equals(state);
		if (mounted) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager phoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						boolean hasPhone = !(phoneManager != null &&
								phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// The work is passed to SetRingtoneService with the item, the playlist
							// folder and the type; its result broadcasts go to
							// SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev102374.app327326.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev102374.app327326.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev102374.app327326.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String soundTypeName(int soundType) {
		String typeName;
		// Only the three RingtoneManager types are named. Any other value throws
		// IllegalArgumentException, and the callers here pass only those three.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return typeName;
	}

//endregion

//region Service Connection and Receivers

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			// Takes the service from the binder's reference. If the service has no playlist or an
			// empty one it gets ours; if it already holds the same playlist, its instance replaces
			// ours so the list shows its current index and state.
			AudioServiceBinder asBinder = (AudioServiceBinder)binder;
	        audioService = (AudioService)asBinder.serviceReference.get();
	        audioBound = true;
	        if (playlist != null && audioService != null) {
		        // It may have just reloaded saved state - check if it needs the playlist
		        Playlist servicePlaylist = audioService.getPlaylist();
		        if (servicePlaylist == null || servicePlaylist.size() == 0) {
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 2;
	        		audioService.setUseCache(true);
	    		}
		        else {
		        	// When the service already holds the same playlist, its instance replaces the
		        	// local one. The list and the service then share one object, which
		        	// carryOverPlaybackState detects with equals.
		        	if (playlist.isSamePlaylist(servicePlaylist)) {
		        		// Use the service's copy of the same playlist.
		        		playlist = servicePlaylist;
		        		audioService.playerType = 2;
		        		audioService.setUseCache(true);
		        		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
				        if (adapter != null) {
				        	adapter.setPlaylist(servicePlaylist);
				        }
		        	}
		        }
		        // With the service known, the cache marks are reconciled with what it is playing.
		        cacheTask = new CacheStatusTask();
		        if (cacheTask != null) {
		        	cacheTask.execute();
		        }

	            if (refreshActionPending) {
	        		playTrack(0);
	        		refreshActionPending = false;
	            }
			}

			// Rebuilds the menu so "go to current track" reflects the new connection.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is reset; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Switches the cache service to this screen's cache file, the same name the LOADED
			// broadcast check below compares against. It then gives the adapter the cache and runs
			// a reconciliation.
			AudioServiceBinder asBinder = (AudioServiceBinder)binder;
		    audioCacheService = (AudioCacheService)asBinder.serviceReference.get();
		    cacheBound = true;
		    audioCacheService.switchCache("Podcast30206_cache.dat");
		    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setUseCache(true);
			}
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			cacheTask = new CacheStatusTask();
		   	if (cacheTask != null) {
	            cacheTask.execute();
	        }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Unbound, not destroyed
			cacheBound = false;
			// The adapter loses the cache, so rows stop showing download state until the next
			// connection.
			playlistBinding = null;
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
			 // STATUS_CHANGE only redraws the list; the adapter reads states from the cache
			 // service.
			 if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
     	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
			 }
             else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		  "com.mivorio.dev102374.app327326.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                 String fromUri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
                 if (fromUri != null && fromUri.length() > 0) {
             		int index = -1;
             		if (playlist != null) {
                 		index = playlist.indexOf(fromUri);
                 	}
                 	// Auto-play applies only to URLs in this playlist whose download was queued
                 	// with AUTOPLAY true. Playback is started by intent even when the service is
                 	// not bound, and bindPlayerService then connects to it.
                 	if ((index != -1) && intent.getBooleanExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false)) {
                 		// This download was queued with autoPlay = true
                     	if (audioService != null) {
                     		audioService.setPlaylist(playlist);
	                        audioService.playerType = 2;
	                        audioService.setUseCache(true);
                     	}
						Intent playIntent = new Intent("com.mivorio.dev102374.app327326.audio.action.PLAY", null,
								Podcast30206.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						bindPlayerService();
                 	}
                 }
             }
             else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.DELETED".equals(action)) {
            	 String fromUri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
            	 if (fromUri != null && fromUri.length() > 0) {
            		 int index = -1;
             		if (playlist != null) {
                 		index = playlist.indexOf(fromUri);
                 	}
                 	// The deletion toast appears only for URLs in this playlist.
                 	if (index != -1) {
                    	Toast.makeText(Podcast30206.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                 	}
            	 }
             }
             else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.LOADED".equals(action)) {
            	 String cacheFilename = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
            	 // A load of another cache file is ignored; only this screen's file triggers a
            	 // reconciliation and a redraw.
            	 if (cacheFilename != null && cacheFilename.equals("Podcast30206_cache.dat")) {
					cacheTask = new CacheStatusTask();
			       	if (cacheTask != null) {
				        cacheTask.execute();
				    }
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
            	 }
             }
             else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.ERROR".equals(action)) {
                 String error = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.ERROR_MESSAGE");
                 if (error != null && error.length() > 0) {
                 	Toast.makeText(Podcast30206.this, error, Toast.LENGTH_LONG).show();
                 }
             }
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service holds this playlist, which
			// also means none are handled before the player is connected.
			boolean isPlaying = isPlayingThisPlaylist();
			if (isPlaying) {
				if ("com.mivorio.dev102374.app327326.broadcast.STATE_CHANGED".equals(action)) {
					String newState = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }
				}
	            else if ("com.mivorio.dev102374.app327326.broadcast.POSITION_CHANGED".equals(action)) {
	            	if (seekBar != null) {
						// A missing position extra counts as 0.
						int position = intent.getIntExtra("com.mivorio.dev102374.app327326.extra.SEEK_POSITION", 0);
			            seekBar.setProgress(position);
			            setCurrentTime(TimeFormatter.formatMillis(position));
	            	}
	            }
	            else if ("com.mivorio.dev102374.app327326.broadcast.ERROR".equals(action)) {
	                String error = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.ERROR_MESSAGE");
	                if (error != null) {
	                	setTrackTitle(error);
	                }
	            }
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the text is still saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			// Looked up once and reused; blinkRunner reads the same field.
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
			 if (!"com.mivorio.dev102374.app327326.SetRingtoneService.RINGTONE_SET".equals(action)) {
				 "com.mivorio.dev102374.app327326.SetRingtoneService.ERROR".equals(action);
             }
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced. A service with no playlist counts as the
				// same, so it also receives the loaded one.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSamePlaylist(playlist));

				// The loaded playlist keeps the previous playback order, while repeat is reset to
				// OFF.
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder oldPlaybackOrder = getPlaybackMode();
				Playlist temp = Podcast30206_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = oldRepeatMode;
					playlist.playbackOrder = oldPlaybackOrder;
					carryOverPlaybackState(playlist);
					updateAdapter();
					// The loaded playlist is saved again through the manager after being shown.
					savePlaylistFile();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so it is rebuilt from the resource arrays, which also shows
				// the spinner.
				startPlaylistLoad();
			}
			else if ("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder oldPlaybackOrder = getPlaybackMode();
				Playlist temp = Podcast30206_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = oldRepeatMode;
					playlist.playbackOrder = oldPlaybackOrder;
					// Same as the LOADED branch, except nothing is saved here, since the expand
					// request already asked the manager to save afterwards, and the spinner is
					// hidden at the end whether or not a playlist arrived.
					carryOverPlaybackState(playlist);
					updateAdapter();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev102374.app327326.Podcast30206.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev102374.app327326.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistErrorType constant. Only ERROR_EXPANDING has an effect, stopping the
					// spinner that startPlaylistLoad showed.
					PlaylistErrorType error = PlaylistErrorType.valueOf(statusString);
					switch (error) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}
//endregion
}
