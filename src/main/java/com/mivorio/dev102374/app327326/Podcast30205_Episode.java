/*
 * Displays one episode of a podcast playlist, lets the user play, pause, seek, download, cancel,
 * delete and share it, and keeps the screen in step with two bound services. The playlist comes
 * from Podcast30205_PlaylistManager, or is adopted from AudioService when both hold the same list,
 * and trackIndex picks the episode shown; getCurrentUrl derives from these two fields and every
 * receiver filters its broadcasts by that URL. onStart binds AudioService and AudioCacheService
 * and registers three broadcast receivers, and onStop saves the cache file, unbinds and
 * unregisters. Commands go straight to a bound service when one is connected and otherwise as
 * intents started on the service class. showTrack redraws the whole screen for an index, and
 * syncPlaybackUi plus the receivers keep the seek bar, time labels, status text, play/pause
 * buttons and menus current.
 */
package com.mivorio.dev102374.app327326;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Shows one podcast episode with playback and download controls.
 */
public class Podcast30205_Episode extends MivorioActivity {
	// OPTION: Globally enable/disable downloads
	private static boolean downloadsEnabled = true;
	/**
	 * Shared by all instances and consulted through isEnabled.
	 */
	private static MivorioActivity.ActivityHelper interstitialCheck = new MivorioActivity.ActivityHelper();
	// OPTION: Enable/disable the share menu item
	private boolean shareEnabled = true;
	
	/**
	 * Built in onCreate; toggles the visibility of the current-time label on each run while the
	 * shown track is paused. startBlink and stopBlink are the only callers that start or stop it.
	 */
	private RepeatingTask blinker;
	/**
	 * Updates the seek bar from the service and re-posts itself on the seek bar every 1000 ms
	 * while the service is playing. A paused or stopped service ends the chain, and syncPlaybackUi
	 * posts it again.
	 */
	private Runnable progressRunnable;
	
	/**
	 * Phase of the blink, flipped on every blinker run, so the label is shown on one run and
	 * hidden on the next.
	 */
	private boolean blinkOn;
	/**
	 * These views are looked up lazily by the setters that use them. onStop clears statusText and
	 * seekBar, so the next use fetches them from the layout again.
	 */
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private SeekBar seekBar;
	private TextView statusText;
	private ProgressBar downloadProgress;
	
	/**
	 * Container around the play and pause buttons. setPlayPauseVisible swaps its click listener,
	 * so a tap pauses while this track plays and starts playback otherwise.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Assigned only when applyThemeColors receives a color other than white.
	 */
	private int headerColor;
	/**
	 * Tint for the play/pause icons and the time, status, track and date texts; applyThemeColor
	 * replaces it.
	 */
	private int accentColor = 0xDFFFFFFF;
	
	/**
	 * -1 until onCreate resolves it through ActivityIds from the class name; showTrack uses it to
	 * build the analytics category.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 before showTrack has accepted an index
	 * with an item. Comparing it with audioService.currentIndex decides whether service progress
	 * and state belong to this screen; it survives recreation under the "Track" key.
	 */
	private int trackIndex = -1;
	/**
	 * Taken from Podcast30205_PlaylistManager, or replaced by the service's own playlist object
	 * when isSamePlaylist matches, so that index changes made by the service are seen here.
	 */
	private Playlist playlist;
	
	/**
	 * Reloaded in every onStart from PodcastPreferences. In startPlayback, STREAM plays an
	 * uncached remote episode directly, while any other mode downloads it first with autoplay.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * The menu item fields are captured in onCreateOptionsMenu and stay null until the menu is
	 * created, so each use checks for null.
	 */
	private MenuItem gotoTrackItem;
	
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Set by audioConnection. audioBound turns true once connected, and audioBindRequested blocks
	 * a second bindService between onStart and the callback; onStop clears all three.
	 */
	private AudioService audioService;
	private boolean audioBound;
	private boolean audioBindRequested;
	
	/**
	 * Same pattern for the cache service: set by cacheConnection and cleared together with its two
	 * flags in onStop.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	/**
	 * Non-null only between onStart and onStop. The null tests in onStart prevent double
	 * registration, and onStop nulls them after unregistering.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Created with the looper of the thread that builds the activity. It delays the status restore
	 * after a file is deleted.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Starts the shown track in the preference-derived playMode and logs a play event.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			startPlayback(playMode);
			getString(R.string.Podcast30205_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast30205");
		}
	}
	/**
	 * Single instances are kept so setPlayPauseVisible can attach the matching one to buttonsView.
	 */
	private PlayClickListener playClick = new PlayClickListener();

	/**
	 * pausePlayback acts only when the service is on this playlist and on this track; any other
	 * tap does nothing.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			pausePlayback();
		}
	}
	private PauseClickListener pauseClick = new PauseClickListener();
	
	/**
	 * Adds the item only when its id is not already in the menu, so repeated calls with one id
	 * leave a single entry; group and order are always 0.
	 */
	private static void addMenuItemIfAbsent(final ContextMenu menu, final int itemId, final int titleRes) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleRes);
		}
	}
	
	/**
	 * A white color means no header color: the two header backgrounds keep their current color.
	 * The accent always goes through applyThemeColor, where white means falling back to the
	 * toolbar theme's foreground color.
	 */
	@Override
	protected void applyThemeColors(int color, int accent) {
		if (color != Color.WHITE) {
			headerColor = color;
			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(headerColor);
			}
			v = (LinearLayout) findViewById(R.id.episode_header);
			if (v != null) {
				v.setBackgroundColor(headerColor);
			}
		}
		applyThemeColor(accent);
	}

	/**
	 * For white, the accent is read from the toolbar_theme attribute; a missing attribute (id 0)
	 * leaves accentColor unchanged. The result then tints the two icons and colors five text
	 * views, skipping any that are absent from the layout.
	 */
	private void applyThemeColor(final int color) {
		if (color == Color.WHITE) {
			final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapContext(this, theme));
			}
		} else {
			accentColor = color;
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			// SRC_IN keeps the icon's shape from its alpha and replaces its colors with the
			// accent.
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}

		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}

		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	@Override
	protected boolean isTopLevel() {
		return true;
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast30205_activity_title);
	}

	@Override
	protected boolean shouldShowInterstitial() {
		return interstitialCheck.isEnabled(this, "none");
	}
	
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The ids 11 to 19 are the ones onCreateContextMenu adds: download and play, download, cancel,
	 * stream, play, pause, stop, rewind and delete. With the cache service bound the call goes to
	 * it directly; otherwise an intent carrying the URL is started on AudioCacheService.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// The direct call passes true as its third argument, and the intent fallback in this case
		// sets AUTOPLAY to true.
		case 11:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false, true);
			} else {
				Intent intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", true);
				startService(intent);
			}
			getString(R.string.Podcast30205_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast30205");
			return true;
		// Identical to case 11 except that false is passed and AUTOPLAY is set to false, so the
		// episode is only stored.
		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false, false);
			} else {
				Intent intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false);
				startService(intent);
			}
			
			return true;
		// Cancelling has no intent fallback, so with no bound cache service this case does
		// nothing.
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		// Streams regardless of the preferred play mode.
		case 14:
			startPlayback(PlayMode.STREAM);
			getString(R.string.Podcast30205_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast30205");
			return true;
		case 15:
			startPlayback(playMode);
			getString(R.string.Podcast30205_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast30205");
			return true;
		// Pauses only when the service is on this very track.
		case 16:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		// Stops whenever the service is on this playlist, even if it is playing a different
		// episode of it.
		case 17:
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Seeks the service to 0 and clears the stored position of the playlist's current item,
		// which may differ from the shown one. The seek bar is reset only when the shown track is
		// the one playing.
		case 18:
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setPosition(currentItem.url, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// Removes the cached file, either directly or through a DELETE intent when the cache
		// service is unbound.
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentUrl());
			} else {
				Intent intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setUpActionBar(R.string.Podcast30205_activity_title);

		// Blinks the current time while playback is paused
		blinker = new RepeatingTask(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentText != null) {
					if (blinkOn) {
						timeCurrentText.setVisibility(View.VISIBLE);
					} else {
						timeCurrentText.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
		
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				if (seekBar != null && audioService != null) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						final boolean currentList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						if (currentList) {
							// Progress is shown only when the service is on this playlist and on
							// the shown track. Rescheduling depends only on
							// audioService.isPlaying, so the loop keeps running while another
							// track plays.
							if (audioService.currentIndex == trackIndex) {
								final int pos = audioService.getCurrentPosition();
								// A position of 0 or below shows 0:00 and an empty bar.
								if (pos > 0) {
									seekBar.setProgress(pos);
									setCurrentTime(TimeFormatter.formatMillis(pos));
								} else {
									seekBar.setProgress(0);
									setCurrentTime("0:00");
								}
							}
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000);
						}
					}
				}
			}
		};

		// The buttons may already have been looked up by setPlayPauseVisible, so they are fetched
		// only when still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (podcastId == -1) {
			podcastId = ActivityIds.getIdForClass(this, "com.mivorio.dev102374.app327326.Podcast30205");
		}

		// The index restored here is what onStart later passes to showTrack in preference to the
		// intent's TRACK_INDEX.
		if (savedInstanceState!=null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist!=null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}
		
		if (playlist!=null) {
			if (trackIndex == -1) {
				final Intent intent = getIntent();
				if (intent != null) {
					final int track = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast30205_PlaylistManager.getPlaylist();
					showTrack(track);
				}
			}
		}
		
		final LinearLayout l = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.setupBanner(this, l);
		
		// Lets the hardware volume keys adjust music volume while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing white makes applyThemeColor take the accent from the toolbar theme.
		applyThemeColor(Color.WHITE);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUrl())) {
				// Download entries need the global switch on and a cache status other than QUEUED,
				// DOWNLOADING, DOWNLOADED or PLAYING.
				if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
				// Cancel is offered for QUEUED as well as DOWNLOADING.
				if (isQueued(getCurrentUrl())) {
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				final String url = getCurrentUrl();
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState status = audioCacheService.getStatus(url);
					// Streaming is offered only outside these five states. For example, a QUEUED
					// episode can still be streamed, while a DOWNLOADING one cannot.
					if (status != CacheItem.CacheState.STREAMING
						&& status != CacheItem.CacheState.DOWNLOADING
						&& status != CacheItem.CacheState.DOWNLOADED
						&& status != CacheItem.CacheState.PLAYING
						&& status != CacheItem.CacheState.PAUSED) {
						canStream = true;
					}
				}
				if (canStream) {
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}
				// Pause needs the service actively playing this track, while stop also accepts a
				// paused one.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// For a local or cached episode, play is offered whenever this track is not the
				// one actively playing.
				if (audioService != null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}
			// Rewind depends only on the bar being past 0, whether or not anything plays.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered for any cached episode, regardless of the branch taken above.
			if (audioCacheService.isCached(getCurrentUrl())) {
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist managerPlaylist = Podcast30205_PlaylistManager.getPlaylist();
			if (managerPlaylist != null) {
				playlist = managerPlaylist;
			}
			final int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.share:
			// Example: title "Ep 5", artist "A", no album and a parseable date give "Ep 5 (A,
			// <short date>) <url>". Without a playlist the text is just the activity title; with a
			// playlist but no shown item it stays empty. R.string.listening_to wraps the result.
			String content = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem shownItem = playlist.getItem(trackIndex);
				if (shownItem != null) {
					title = shownItem.title;
					String artist = shownItem.artist;
					String album = shownItem.album;
					String dateStr = shownItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = dateStr != null && dateStr.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum) {
								title += ", " + album;
							}
							if (hasDate) {
								// A date that DateParser cannot parse is dropped, so artist "A"
								// with a bad date yields "Ep 5 (A)".
								Date date = DateParser.parse(dateStr);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasAlbum) {
							title += album;
							if (hasDate) {
								Date date = DateParser.parse(dateStr);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(dateStr);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE);
								}
						}
						title += ")";
					}
					content += title + " ";
					content += shownItem.url;
				}
			} else {
				content = title;
			}

			// Sends a plain-text ACTION_SEND intent, letting the user pick an app to share with.
			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.listening_to, content));
			startActivity(intent);
			return true;
		case R.id.stop:
			if (isPlayingPlaylist()) {
				final Intent intent1 = new Intent("com.mivorio.dev102374.app327326.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
				this.startService(intent1);
			}
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false, false);
			} else {
				Intent intent1 = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent1.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", getCurrentUrl());
				intent1.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false);
				startService(intent1);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		// Jumps to the episode the playlist marks as current, or explains with a toast why it
		// can't.
		case R.id.goto_current_track:
			if (playlist != null) {
				final int currentIndex = playlist.getCurrentIndex();
				if (currentIndex!=-1) {
					showTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.rewind:
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setPosition(currentItem.url, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentUrl());
			} else {
				Intent intent1 = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent1.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", getCurrentUrl());
				startService(intent1);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean gotoVisible = isCurList && (currentIndex != -1) && (currentIndex != trackIndex);
				gotoTrackItem.setVisible(gotoVisible);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			boolean isCacheable = false;
			final String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isRemote()) {
					if (!audioCacheService.isCached(url)) {
						isCacheable = true;
					}
				}
			}
			if (downloadItem != null) {
				boolean show = isCacheable && isDownloadable(url);
				downloadItem.setVisible(show);
			}
			if (cancelDownloadItem != null) {
				boolean show = isCacheable && isQueued(url);
				cancelDownloadItem.setVisible(show);
			}
			if (deleteItem != null) {
				boolean show = audioCacheService.isCached(getCurrentUrl());
				deleteItem.setVisible(show);
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast30205_PlaylistManager.getPlaylist();
			
			playlist = Podcast30205_PlaylistManager.getPlaylist();
		}
		if (playlist!=null) {
			// A restored or earlier trackIndex wins over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The bindRequested flags stop a second bind if onStart runs again before the first
		// connection callback.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			// The same player type, 2, goes on every play intent and into audioService.playerType;
			// audioConnection checks it to recognise a playlist that this kind of screen handed to
			// the service.
			intent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev102374.app327326.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast30205_Episode.AudioServiceReceiver();
			if (audioReceiver != null) {
				this.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev102374.app327326.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new Podcast30205_Episode.FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				this.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev102374.app327326.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast30205_Episode.AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				this.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast30205_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev102374.app327326.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev102374.app327326.extra.FILENAME", "Podcast30205_cache.dat");
			startService(intent);
		}
		if (audioBound || audioBindRequested) {
			this.unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			this.unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			this.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			this.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// The audio connection starts the blinking again on the next start while this track is paused.
		stopBlink();
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * Callers check this for non-null and then use the seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Returns false whenever the cache service is unbound.
	 */
	private boolean isDownloadable(final String url) {
		boolean downloadable = false;
		
		if (audioCacheService != null) {
			CacheItem.CacheState s = audioCacheService.getStatus(url);
			if (s!=CacheItem.CacheState.QUEUED && s!=CacheItem.CacheState.DOWNLOADING && s!=CacheItem.CacheState.DOWNLOADED && s!=CacheItem.CacheState.PLAYING) {
				downloadable = true;
			}
		}
		
		return downloadable;
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Exact string comparison with the shown item's URL; null and empty names never match.
	 */
	private boolean isCurrentFile(final String fileName) {
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl());
	}

	/**
	 * Falls back to def both for a NONE status and for an unbound cache. Example: DOWNLOADED is
	 * shown as DOWNLOADED, while NONE becomes PLAYING when def is PLAYING.
	 */
	private CacheItem.CacheState statusOrDefault(final String url, final CacheItem.CacheState def) {
		CacheItem.CacheState s = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			s = audioCacheService.getStatus(url);
		}
		return s == CacheItem.CacheState.NONE ? def : s;
	}

	/**
	 * True only when the service is on this playlist and positioned at the shown index, whether it
	 * is playing, paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
	}

	/**
	 * Same playlist check without the index, so it is true while any episode of this list is
	 * loaded in the service.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Treats both waiting and active downloads as queued.
	 */
	private boolean isQueued(final String url) {
		boolean queued = false;
		
		if (audioCacheService != null) {
			CacheItem.CacheState s = audioCacheService.getStatus(url);
			if (s==CacheItem.CacheState.QUEUED || s==CacheItem.CacheState.DOWNLOADING) {
				queued = true;
			}
		}
		
		return queued;
	}
	
	/**
	 * On connect, the service is told to use the cache and the UI is synced. The activity and the
	 * service then agree on one playlist: the service adopts ours, we adopt its object, or the
	 * service keeps a different list that is still active.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Bound to the audio service, get its instance from the binder
			audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
		    if (audioService != null) {
		    	audioBound = true;
				// Episodes the cache holds play from its files, and their cache states follow playback.
				audioService.setUseCache(true);
				syncPlaybackUi();
				
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service receives this activity's playlist.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// Hand this activity's playlist to the service
						audioService.setPlaylist(playlist);
				    	audioService.playerType = 2;
					} else {
						// Adopting the service's object lets its current index and playback state
						// be read from playlist directly.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Update current activity's playlist reference
							playlist = servicePlaylist;
						} else {
							// A different list is replaced only while it is not preparing, playing
							// or paused, so playback started elsewhere continues.
							if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
								&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
								&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
								// Replace playlist
								audioService.setPlaylist(playlist);
						    	audioService.playerType = 2;
							}
						}
					}

					// Forces onPrepareOptionsMenu to run again now that the service state is
					// known.
					supportInvalidateOptionsMenu();
					if (audioService != null) {
						// Starts blinking only when the paused item is this track by both index
						// and identity.
						if (playlist.getCurrentIndex() == trackIndex) {
							AudioService.PlaybackState playbackState = audioService.state;
							if (playbackState == AudioService.PlaybackState.Paused) {
								AudioItem playlistItem = playlist.getCurrentItem();
								if (playlistItem != null) {
									AudioItem serviceItem = audioService.getCurrentItem();
									if (playlistItem.isSameAs(serviceItem)) {
										startBlink();
									}
								}
							}
						}
					}
				} else {
					// Without its own playlist, the screen adopts the service's list if it was set
					// with player type 2 and the class name equals its activityClassName or
					// contains its id, then shows its current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							final String ownClassName = Podcast30205_Episode.this.getClass().getName();
							if (ownClassName.equals(servicePlaylist.activityClassName) || ownClassName.contains(servicePlaylist.id)) {
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
		    }
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, switchCache selects this screen's cache file and the shown episode's status is
	 * displayed. The saved position is restored unless the service is on this very track, because
	 * then progress comes from the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.switchCache("Podcast30205_cache.dat");
				if (playlist != null) {
					// Show the cached status and position of the current track
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.url);
						if (audioService != null) {
							boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
							if (!currentList || audioService.currentIndex != trackIndex) {
								restoreProgress(item.url);
							}
						} else {
							restoreProgress(item.url);
						}
					}
					updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Marks the shown episode PAUSED in the cache before sending PAUSE, so the cache status
	 * matches once the service reports.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			if (playlist != null) {
				boolean isCurList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isCurList && (audioService.currentIndex == trackIndex)) {
					if (audioCacheService != null) {
						audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
					}
					// Pause the playback
					final Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
					this.startService(intent);
				}
			}
		}
	}
	
	/**
	 * Milliseconds, since the bar's maximum is the duration in milliseconds; 0 when the layout has
	 * no seek bar.
	 */
	private int getSeekPosition() {
		return (getSeekBar() == null ? 0 : seekBar.getProgress());
	}

	/**
	 * With no playlist or no track shown this returns an empty string, which isCurrentFile never
	 * matches.
	 */
	private String getCurrentUrl() {
		final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.url : "";
	}
	
	/**
	 * Invalidates the menu only when the visibility actually flips, avoiding needless rebuilds
	 * from frequent callers such as showTrack and STATE_CHANGED.
	 */
	private void updateGotoMenu() {
		if (gotoTrackItem != null) {
			boolean show = false;
			boolean wasVisible = gotoTrackItem.isVisible();
			if (audioService != null && trackIndex!=-1) {
				// Show Go To option only if the current playlist is playing
				if (isPlayingPlaylist()) {
					// Show Go To menu item only if current playlist item
					// isn't the one this activity instance is showing
					if (playlist != null) {
						int currentIndex = playlist.getCurrentIndex(); 
						if (currentIndex != trackIndex) {
							show = true;
						}
					}
					
				}
			}
			if (wasVisible != show) {
				gotoTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Incremental form of onPrepareOptionsMenu's download logic, called after cache events. It
	 * records whether any item changed and invalidates the menu only in that case.
	 */
	private void updateMenuItems() {
		boolean optionsChanged = false;
		if (audioCacheService != null && playlist != null) {
			boolean isCacheable = false;
			final String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isRemote()) {
					if (audioCacheService == null || !audioCacheService.isCached(url)) {
						isCacheable = true;
					}
				}
			}
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean show = isCacheable && isDownloadable(url);
				if (wasVisible != show) {
					downloadItem.setVisible(show);
					optionsChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible(); 
				boolean show = isCacheable && isDownloading(url);
				if (wasVisible != show) {
					cancelDownloadItem.setVisible(show);
					optionsChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible(); 
				boolean show = isCached(url);
				if (wasVisible != show) {
					deleteItem.setVisible(show);
					optionsChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				optionsChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				optionsChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				optionsChanged = true;
			}
		}
		if (optionsChanged) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Looks the seek bar up if needed and sets it and the time label to 0.
	 */
	private void resetProgress() {
		if (seekBar==null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar!=null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Always fetches the seek bar again, since onStop cleared it. When the service is prepared on
	 * this track, the max, progress, labels and progress loop come from the service; otherwise the
	 * position saved in the cache is shown. It then attaches the seek listener and sets the
	 * buttons. Nothing happens without a bound service.
	 */
	private void syncPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean listPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean itemPlaying = listPlaying && (audioService.currentIndex == trackIndex);
			if (audioService.isPrepared() && itemPlaying) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getCurrentPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				// When the service is elsewhere, the bar reflects the episode's saved position.
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int pos = audioCacheService.getPosition(item.url);
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without the cache service only the bar is cleared; the time label keeps its
					// text.
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(final SeekBar v, final int progress, final boolean fromUser) {
					// User drags seek the service only when it is on this track. The label and the
					// stored position always follow, so a later play from this screen starts there
					// through SEEK_TO.
					if (fromUser && audioService != null) {
						boolean listPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean itemPlaying = listPlaying && (audioService.currentIndex == trackIndex);
						if (itemPlaying) {
							audioService.seekTo(progress);
						}
						Podcast30205_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setPosition(Podcast30205_Episode.this.getCurrentUrl(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar v) {}

				@Override
				public void onStopTrackingTouch(final SeekBar v) {}
			});
			
			// The pause button shows only while the service is playing this very track.
			boolean playing = audioService.isPlaying();
			playing = playing && itemPlaying;
			setPlayPauseVisible(playing);
		}
	}

	/**
	 * STOPPED and READY leave the status line empty; every other state shows its display text.
	 */
	private void setStatusState(final CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED
					|| state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getDisplayText(this));
			}
		}
	}

	private void setStatusMessage(final String msg) {
		if (statusText==null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText!=null) {
			statusText.setText(msg);
		}
	}
	
	private void setTotalTime(final String value) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(value);
		}
	}
	
	/**
	 * When unbound, it binds with the same intent so the connection callback syncs the UI;
	 * otherwise it syncs right away.
	 */
	private void startAudioIntent(final Intent intent) {
		this.startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}
	
	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Does nothing until the label has been looked up. When stopping, it leaves the label visible
	 * whatever phase the blink was in.
	 */
	private void stopBlink() {
		if (blinker != null && timeCurrentText != null) {
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Proceeds only if the playlist accepts trackIndex as its current index; the bound service
	 * then gets the list with autoplay on. Local files and live streams play directly. A remote,
	 * non-video episode plays from the cache when cached, streams in STREAM mode, and is otherwise
	 * downloaded with autoplay. Other items do nothing. The status line is set before the service
	 * confirms.
	 */
	private void startPlayback(final PlayMode playMode) {
		if (playlist != null && playlist.setCurrentIndex(trackIndex) == true) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isLiveStream()) {
					final Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
					// The current seek position is sent as SEEK_TO and also stored in the cache,
					// so playback resumes where the bar stands.
					final int seekPos = getSeekPosition();
						intent.putExtra("com.mivorio.dev102374.app327326.extra.SEEK_TO", seekPos);
						if (audioCacheService != null) {
							audioCacheService.setPosition(item.url, seekPos);
						}
						this.setStatusState(CacheItem.CacheState.PLAYING);
					this.startAudioIntent(intent);
				} else if (!item.isVideo() && item.isRemote()) {
					if (audioCacheService != null) {
						// If already cached then play from cache
						if (audioCacheService.isCached(item.url)) {
							final Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
							final int seekPos = getSeekPosition();
								intent.putExtra("com.mivorio.dev102374.app327326.extra.SEEK_TO", seekPos);
								audioCacheService.setPosition(item.url, seekPos);
							// Keeps STREAMING shown when the service is already streaming this
							// file.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) {
								this.setStatusState(CacheItem.CacheState.STREAMING);
							} else {
								this.setStatusState(CacheItem.CacheState.PLAYING);
							}
							this.startAudioIntent(intent);
						} else {
							if (playMode == PlayMode.STREAM) {
								final Intent intent = new Intent("com.mivorio.dev102374.app327326.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
									intent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
								final int seekPos = getSeekPosition();
									intent.putExtra("com.mivorio.dev102374.app327326.extra.SEEK_TO", seekPos);
									audioCacheService.setPosition(item.url, seekPos);
								// Keeps PLAYING shown when the service is already playing this
								// file from local storage.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile()) {
									this.setStatusState(CacheItem.CacheState.PLAYING);
								} else {
									this.setStatusState(CacheItem.CacheState.STREAMING);
								}
								this.startAudioIntent(intent);
							} else {
								// Download-first mode: the position is stored, then the download
								// asks for autoplay, and the DOWNLOADED broadcast in
								// AudioCacheServiceReceiver starts playback.
								if (isDownloadable(item.url)) {
									final String url = item.url;
									if (url != null && url.length() > 0) {
										if (AudioPrefs.isExternalStorageAvailable()) {
											audioCacheService.setPosition(item.url, getSeekPosition());
											boolean result = audioCacheService.download(url, false ,true);
											if (!result) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						// Remote episodes need the cache service in every mode, so an unbound
						// cache only shows a toast.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	private boolean isDownloading(final String url) {
		boolean downloading = false;
		
		if (audioCacheService != null) {
			downloading = audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
		}
		
		return downloading;
	}

	private boolean isCached(final String url) {
		boolean cached = false;
		
		if (audioCacheService != null) {
			cached = audioCacheService.isCached(url);
		}
		
		return cached;
	}
	
	private void setCurrentTime(final String value) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(value);
		}
	}
	
	/**
	 * Lazily finds the buttons, shows exactly one of them and points the container's click at the
	 * matching listener.
	 */
	private void setPlayPauseVisible(final boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClick : playClick);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * An index without an item is ignored and trackIndex is kept. Otherwise it fills the header,
	 * restores cache status and position, and sets the duration. It then refreshes the menus and
	 * applies the service's playback state when the service is on this track.
	 */
	private void showTrack(final int track) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(track);
			if (item != null) {
				trackIndex = track;
				String title = item.title;
				String desc = item.description;
				String headDate = "";
				if (item.date != null && item.date.length() > 0) {
					Date fullDate = DateParser.parse(item.date);
					Date today = new Date();
					if (fullDate != null) {
						// Relative to now with minute resolution and abbreviated; an unparseable
						// date is shown as its raw string.
						headDate = DateUtils.getRelativeTimeSpanString(fullDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						headDate = item.date;
					}
				}
				TextView tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}
				tv = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// One-based display: index 2 in a 10-item list shows as 3 of 10.
					final String trackInfo = getString(R.string.x_of_y, trackIndex+1, playlist.size());
					if (tv != null) {
						tv.setText(trackInfo);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv = (TextView) findViewById(R.id.date_text);
				if (headDate != null && headDate.length() > 0) {
					if (tv != null) {
						tv.setText(headDate);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null) {
					if (desc!=null) {
						tv.setText(desc);
					} else {
						tv.setText(getString(R.string.no_description));
					}
				}
				
				final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistText = (TextView) findViewById(R.id.artist_text);
				final String artist = "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				updateCacheStatus(item.url);
				restoreProgress(item.url);
				
				// The duration is in seconds and the bar works in milliseconds: 1800 gives a max
				// of 1,800,000 and a total label from formatSeconds. A duration of 0 or below
				// leaves the bar's max and the total label unchanged.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				
				updateGotoMenu();
				updateMenuItems();
				
				if (audioService != null) {
					final boolean currentTrack = isCurrentTrackPlaying();
					final boolean itemPlaying = currentTrack && audioService.isPlaying();
					setPlayPauseVisible(itemPlaying);
					final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					// When another track is loaded, only the blink stops, and the cache status set
					// above stays on screen.
					if (!currentTrack) {
						// Playback of another track leaves this one's cache status shown.
						stopBlink();
					} else if (playbackState == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						// Current item seems to be playing
						stopBlink();
						setStatusState(statusOrDefault(getCurrentUrl(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						// Current item seems to be paused
						startBlink();
						setStatusState(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						// Current item seems to be stopped
						stopBlink();
						setStatusState(statusOrDefault(getCurrentUrl(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						// Current item is preparing to play
						stopBlink();
						if (playlist!=null) {
							AudioItem shownItem = playlist.getItem(trackIndex);
							if (shownItem != null && shownItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(shownItem.url))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				
				getString(R.string.Podcast30205_activity_title);
				// The analytics category is built from the podcast name that ActivityIds gives for
				// podcastId.
				Analytics.trackEvent("Podcast (" + ActivityIds.getNameForId(this, podcastId) + ")", "Show Track", title);
			}
		}
	}
	
	/**
	 * Leaves the status line unchanged while the cache service is unbound.
	 */
	private void updateCacheStatus(final String url) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(url);
			setStatusState(status);
		}
	}
	
	/**
	 * Only positive positions are applied; 0 leaves the bar as it is.
	 */
	private void restoreProgress(final String url) {
		if (audioCacheService != null) {
			int pos = audioCacheService.getPosition(url);
			if (pos > 0 && getSeekBar() != null) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			}
		}
	}
	
	/**
	 * Follows the audio service. STATE_CHANGED updates buttons, blink and status when it concerns
	 * this screen's track, and POSITION_CHANGED moves the bar and stores the position.
	 * TRACK_CHANGED makes the screen follow the service to another episode, and ERROR shows an
	 * error status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev102374.app327326.broadcast.STATE_CHANGED".equals(action)) {
				final String newState = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev102374.app327326.extra.CURRENT_ITEM");
				// A state change counts only for player type 2 when the playlist's current index
				// is the shown track and the broadcast item is that same item.
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// Enum.valueOf throws for a null or unknown state name.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
					setPlayPauseVisible(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						// Current item seems to be playing
						stopBlink();
						setStatusState(statusOrDefault(getCurrentUrl(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						// Current item seems to be paused
						startBlink();
						setStatusState(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						// Current item seems to be stopped
						stopBlink();
						setStatusState(statusOrDefault(getCurrentUrl(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						// Current item is preparing to play
						stopBlink();
						if (playlist != null) {
							AudioItem shownItem = playlist.getItem(trackIndex);
							if (shownItem != null && shownItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(shownItem.url))) {
								setStatusMessage(Podcast30205_Episode.this.getString(R.string.buffering));
							}
						}
					}
					
					if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
						updateGotoMenu();
					}
				} else {
					// Any state change for another player or track puts this screen back to idle:
					// empty bar, play button and no blink.
					resetProgress();
					setPlayPauseVisible(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev102374.app327326.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILE");
				if (isCurrentFile(fileUrl)) {
					int pos = intent.getIntExtra("com.mivorio.dev102374.app327326.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					}
					if (audioCacheService != null) {
						audioCacheService.setPosition(fileUrl, pos);
					}
				}
			} else if ("com.mivorio.dev102374.app327326.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev102374.app327326.broadcast.TRACK_CHANGED".equals(action)) {
				final int track = intent.getIntExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", -1);
				// An unchanged index is ignored, so repeated broadcasts do not redraw the screen.
				if (track != trackIndex) {
					showTrack(track);
				}
			} else if ("com.mivorio.dev102374.app327326.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Follows the cache service. Apart from LOADED, which is matched on the cache file name, each
	 * action applies only when its URL or file equals the shown episode's URL, and most of them
	 * refresh the menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
				// Only the load of this screen's own cache file refreshes the menus.
				if (filename != null && filename.equals("Podcast30205_cache.dat")) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev102374.app327326.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					// With autoplay, the status shows PLAYING and the cache records the service
					// position, or only the status when the service is unbound and pos stays -1.
					// The PLAY intent carries no SEEK_TO.
					final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false);
					if (autoPlay) {
						final Intent playIntent = new Intent("com.mivorio.dev102374.app327326.audio.action.PLAY", null, Podcast30205_Episode.this.getApplicationContext(), AudioService.class);
						Podcast30205_Episode.this.setStatusState(CacheItem.CacheState.PLAYING);
						if (audioCacheService != null && playlist != null) {
							int pos = -1;
							if (audioService != null) {
								pos = audioService.getCurrentPosition();
							}
							if (pos != -1) {
								audioCacheService.setPositionStatus(url, pos, CacheItem.CacheState.PLAYING);
							} else {
								audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
							}
						}
						playIntent.putExtra("com.mivorio.dev102374.app327326.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev102374.app327326.extra.PLAYER_TYPE", 2);
						startAudioIntent(playIntent);
					} else {
						// Without autoplay the episode is marked DOWNLOADED, and the same position
						// rule applies.
						Podcast30205_Episode.this.setStatusState(CacheItem.CacheState.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							int pos = -1;
							if (audioService != null) {
								pos = audioService.getCurrentPosition();
							}
							if (pos != -1) {
								audioCacheService.setPositionStatus(url, pos, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.DELETED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					Podcast30205_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The "deleted" message stays for 4500 ms, after which the status comes
						// from the service when it plays or is paused, or else from the cache.
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										Podcast30205_Episode.this.setStatusState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										Podcast30205_Episode.this.setStatusState(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										final CacheItem.CacheState st = audioCacheService.getStatus(getCurrentUrl());
										Podcast30205_Episode.this.setStatusState(st);
									}
								} else {
									if (audioCacheService != null) {
										final CacheItem.CacheState st = audioCacheService.getStatus(getCurrentUrl());
										Podcast30205_Episode.this.setStatusState(st);
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast30205_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					Podcast30205_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					final String message = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Podcast30205_Episode.this.setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						Podcast30205_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev102374.app327326.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
					final String newStatus = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.STATUS");
					if (newStatus != null) {
						// Enum.valueOf throws if the status string names no CacheState constant.
						final CacheItem.CacheState status = CacheItem.CacheState.valueOf(newStatus);
						Podcast30205_Episode.this.setStatusState(status);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Follows the file downloader for the shown episode: progress text and bar, cancellation and
	 * errors, each followed by a menu refresh.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev102374.app327326.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					final long bytes = intent.getLongExtra("com.mivorio.dev102374.app327326.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.mivorio.dev102374.app327326.extra.TOTAL_BYTES", 0);
					// With a known total, both the text and the progress bar are filled. The bar
					// works in kilobytes as ints and hides itself once kbytes reaches ktotal.
					if (total > 0) {
						Podcast30205_Episode.this.setStatusMessage(TimeFormatter.formatBytesProgress(context, bytes, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						final int kbytes = TimeFormatter.toKilobytes(bytes);
						final int ktotal = TimeFormatter.toKilobytes(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(ktotal);
							downloadProgress.setProgress(kbytes);
							downloadProgress.setVisibility(kbytes < ktotal ? View.VISIBLE : View.GONE);
						}
					} else {
						// A total of 0 means the size is unknown, so only the bytes received so
						// far are shown and the bar is left alone.
						Podcast30205_Episode.this.setStatusMessage(TimeFormatter.formatBytes(context, bytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev102374.app327326.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					Podcast30205_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev102374.app327326.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					// A non-empty error message is shown in the status line; otherwise the generic
					// ERROR state is shown.
					final String error = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						Podcast30205_Episode.this.setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						Podcast30205_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
}
