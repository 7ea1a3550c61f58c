package com.mivorio.dev102374.app327326;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The soundboard: the short sounds of R.array.Audio38010_track_* (or the list Audio38010_PlaylistManager
 * makes of them when they name a feed or a station list), played through SoundboardService. A long
 * press offers the sound's track info.
 */
public class Audio38010 extends MivorioActivity implements EpisodeAdapter.ContextMenuListener, EpisodeAdapter.ItemSelectListener {

    private static final String PLAYLIST_FILE = "Audio38010_playlist.json";
    private static final String PLAYLIST_ID = "Audio38010/audio_playlist_327326_102374_38010";

    /** Sent in every PLAYER_TYPE extra: the radio screen sends 3, the podcast screens 2. */
    private static final int PLAYER_TYPE = 1;

    private final static String ARG_LAST_BAD_7_HTML = "LastBad7Html";
    private final static String ARG_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String ARG_TRACK_INFO_GENRE = "TrackInfoGenre";
    private final static String ARG_TRACK_INFO_STATION = "TrackInfoStation";
    private final static String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String ARG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private final Handler handler = new Handler();

    private AudioService audioService;
    private final AudioServiceReceiver audioServiceReceiver = new AudioServiceReceiver();
    private final PlaylistManagerReceiver playlistManagerReceiver = new PlaylistManagerReceiver();

    private boolean playlistExpandable;
    private Playlist playlist;
    private EpisodeAdapter adapter;

    // Track info support
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoStation;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    Cancelable trackInfoTask;
    /**
     * The live stream whose 7.html could not be read last time; Track info on it shows its title and
     * description without asking again. Saved and restored with the instance state.
     */
    volatile String lastBadTrackInfoUrl;
    /** The track info dialog is up; cleared by its button and by cancelling it. */
    boolean showingTrackInfo;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            // After a rotation the service still holds this screen's list: it is taken over, so the
            // rows mark the sound the service plays.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                setPlaylist(audioService.getPlaylist());
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioService = null;
        }
    };

    @Override
    protected final boolean isTopLevel() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio38010_activity_title);
    }

    @Override
    protected final boolean shouldShowInterstitial() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyThemeColors(int toolbarColor, int themeId) {
        // The soundboard has no player controls to color.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpActionBar(R.string.Audio38010_activity_title);

        RecyclerView playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EpisodeAdapter(this, this, this, null, R.layout.audio_list_row_audio38010);
        playlistView.setAdapter(adapter);

        // Restore state if recreating; the dialogs themselves come back through onPrepareDialog()
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ARG_SHOWING_TRACK_INFO);
            lastBadTrackInfoUrl = savedInstanceState.getString(ARG_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(ARG_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(ARG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(ARG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(ARG_TRACK_INFO_ARTIST);
            trackInfoGenre = savedInstanceState.getString(ARG_TRACK_INFO_GENRE);
            trackInfoStation = savedInstanceState.getString(ARG_TRACK_INFO_STATION);
            trackInfoDescription = savedInstanceState.getString(ARG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(ARG_TRACK_INFO_SCROLL_Y, 0);
        }

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio38010_track_types, R.array.Audio38010_track_files);
        if (!playlistExpandable) {
            setPlaylist(newPlaylistBuilder().fromResources(this,
                    R.array.Audio38010_track_files,
                    R.array.Audio38010_track_titles,
                    R.array.Audio38010_track_descriptions,
                    R.array.Audio38010_track_types).build());
        } else if (!Audio38010_PlaylistManager.isLoading(this)) {
            // Skipped while the manager is still loading, so a rotation does not start a second load.
            // The stored list is refreshed once a day, but not under a track info dialog.
            Intent intent = new Intent(Audio38010_PlaylistManager.ACTION_LOAD, null, this, Audio38010_PlaylistManager.class);
            intent.putExtra(Audio38010_PlaylistManager.PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILE);
            intent.putExtra(Audio38010_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS_EXTRA,
                    showingTrackInfo || pendingTrackItem != null ? 0 : 24 * 60 * 60 * 1000L);
            startService(intent);
        }

        // Allow volume buttons to change the sounds' volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        AdBanner.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onItemSelected(int position) {
        if (audioService != null && playlist != null) {
            // A tap on the sound that is playing starts it again: SoundboardService rewinds it.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            startService(intent);
            Analytics.trackEvent("Audio", "Play", "Audio38010");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            // The item id carries the row position, the group id the action.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) { // Track info
            // pendingTrackItem must be set before showDialog, because onPrepareDialog reads it to
            // start the lookup. A list reloaded meanwhile may have no item there any more.
            pendingTrackItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Persist track info if it is showing
        if (pendingTrackItem != null) {
            bundle.putParcelable(ARG_GETTING_TRACK_INFO, pendingTrackItem);
        }
        bundle.putString(ARG_LAST_BAD_7_HTML, lastBadTrackInfoUrl);
        bundle.putBoolean(ARG_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            bundle.putInt(ARG_TRACK_INFO_SCROLL_Y, trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        bundle.putString(ARG_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(ARG_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(ARG_TRACK_INFO_GENRE, trackInfoGenre);
        bundle.putString(ARG_TRACK_INFO_STATION, trackInfoStation);
        bundle.putString(ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to SoundboardService to play the sounds
        bindService(new Intent(this, SoundboardService.class), playerConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(AudioService.PREFIX + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(audioServiceReceiver, filter);

        if (playlistExpandable) {
            filter = new IntentFilter(Audio38010_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio38010_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio38010_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Not saved while the manager is already saving, so two writes of the same file cannot
        // overlap.
        if (playlistExpandable && playlist != null && !Audio38010_PlaylistManager.isSaving(this)) {
            Intent saveIntent = new Intent(Audio38010_PlaylistManager.ACTION_SAVE, null, this, Audio38010_PlaylistManager.class);
            saveIntent.putExtra(Audio38010_PlaylistManager.PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILE);
            // The playlist is handed over through a static setter before the save intent is started.
            Audio38010_PlaylistManager.setCurrentPlaylist(playlist);
            startService(saveIntent);
        }

        unbindService(playerConnection);
        audioService = null;
        unregisterReceiver(audioServiceReceiver);
        if (playlistExpandable) {
            unregisterReceiver(playlistManagerReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running after destroy is cancelled and its result dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both the button and cancel listeners clear showingTrackInfo. A closed dialog is
            // then neither saved nor reopened after recreation.
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancel stops the running lookup and drops the pending item. The dialog is removed so
            // it is rebuilt, and its lookup restarted, next time.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    resetTrackInfoState();
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // The title always shows, with a placeholder when empty; other empty fields hide
                // their heading, line and text. The sounds have no year.
                ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                        TextUtils.isEmpty(trackInfoTitle) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackInfoGenre);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, null);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoStation);
                showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription);

                // Scrolling is posted so it runs after layout, which would clamp it to empty content.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // The lookups start here rather than at the menu tap, so a dialog restored after
            // recreation starts its lookup again from the restored pendingTrackItem.
            AudioItem item = pendingTrackItem;
            if (item == null) {
                // Nothing to look up: the progress dialog goes on the next loop pass.
                handler.post(new TrackInfoFailedTask(this));
                Analytics.trackManagerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            } else if (item.isLiveStream()) {
                if (isNewTrackInfoUrl(item.url)) {
                    // Also records a stream whose 7.html failed, so it isn't fetched again
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoCallback(this, item));
                    trackInfoTask = task;
                    task.execute(item.url);
                } else {
                    // Last time we tried to fetch track info we got back a bad result
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else if (item.isAsset()) {
                MetadataLoader task = new MetadataLoader(new TrackMetadataListener(this, item));
                trackInfoTask = task;
                try {
                    // Assets are opened relative to the playlist folder when one is set.
                    String folder = playlist != null ? playlist.folder : null;
                    task.execute(getAssets().openFd(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url));
                } catch (IOException ioe) {
                    handler.post(new MetadataErrorTask(this, item));
                }
            } else {
                RemoteMetadataLoader task = new RemoteMetadataLoader(new TrackMetadataListener(this, item));
                trackInfoTask = task;
                task.execute(item.url);
            }
        }
    }

    /** Shows the heading, line and text of one track info field, or hides them when it is empty. */
    private void showTrackInfoField(int headingId, int lineId, int textId, String text) {
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Ends the lookup: the task and its item are dropped. */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** New track info opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog, so the next showDialog builds its view afresh. */
    void notifyTrackInfoChanged() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** Shows a live stream's title and description, with its 7.html status unless the info is empty. */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo trackInfoSource) {
        resetTrackInfoState();

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                // counts as no stream info.
                if (trackInfoSource != null && trackInfoSource != ShoutcastInfo.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    trackInfoTitle = trackInfoSource.getSongTitle().length() > 0
                            ? trackItem.title + lineSeparator + lineSeparator + trackInfoSource.getSongTitle()
                            : trackItem.title;
                    trackInfoStation = (trackInfoSource.streamStatus != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + lineSeparator +
                            getString(R.string.metadata_current_listeners, trackInfoSource.currentListeners, trackInfoSource.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, trackInfoSource.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, trackInfoSource.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, trackInfoSource.bitrate);
                } else {
                    trackInfoTitle = trackItem.title;
                    trackInfoStation = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoGenre = "";
                trackInfoDescription = trackItem.description;

                resetTrackInfoScroll();
                showingTrackInfo = true;
                notifyTrackInfoChanged();
                showDialog(DIALOG_TRACK_INFO);

                if (isNewTrackInfoUrl(trackItem.url)) {
                    Analytics.trackManagerEvent("Audio", "Show Track Info", "Valid 7.html");
                } else {
                    Analytics.trackManagerEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    /**
     * A null location is never new. Any location other than the last bad one is.
     */
    private boolean isNewTrackInfoUrl(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastBadTrackInfoUrl);
    }

    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        // A sound plays once: the service does not go on to the next one at its end.
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.activityClassName = getClass().getName();
        return builder;
    }

    private void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        adapter.setPlaylist(playlist);
    }

    private void expandPlaylist() {
        // The manager receives an empty shell built the same way as in onCreate. The expanded list
        // comes back as PLAYLIST_EXPANDED, and the manager saves it.
        Audio38010_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent expandIntent = new Intent(Audio38010_PlaylistManager.ACTION_EXPAND, null, this, Audio38010_PlaylistManager.class);
        expandIntent.putExtra(Audio38010_PlaylistManager.PLAYLIST_FILES_RES_ID_EXTRA, R.array.Audio38010_track_files);
        expandIntent.putExtra(Audio38010_PlaylistManager.PLAYLIST_TITLES_RES_ID_EXTRA, R.array.Audio38010_track_titles);
        expandIntent.putExtra(Audio38010_PlaylistManager.PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio38010_track_descriptions);
        expandIntent.putExtra(Audio38010_PlaylistManager.PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, R.array.Audio38010_track_types);
        expandIntent.putExtra(Audio38010_PlaylistManager.PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILE);
        expandIntent.putExtra(Audio38010_PlaylistManager.PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(expandIntent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio38010_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No stored list could be loaded, so it is built again from the arrays.
                expandPlaylist();
            } else if (Audio38010_PlaylistManager.getCurrentPlaylist() != null) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the new list.
                setPlaylist(Audio38010_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATE_CHANGED: the rows mark the sound the service has taken up, if it plays this
            // screen's list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Forwards playlist track info to the activity and records a stream whose 7.html could not be read.
     */
    static final class TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback
    {
        final Audio38010 outer;
        final AudioItem item;

        TrackInfoCallback(Audio38010 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onInfoRetrieved(ShoutcastInfo info)
        {
            outer.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String streamUrl, int reason)
        {
            switch (reason)
            {
            // Both NOT_A_7_HTML_PAGE and PAGE_NOT_FETCHED record the failing stream URL in lastBadTrackInfoUrl.
            case RemoteTrackInfoTask.NOT_A_7_HTML_PAGE:
            case RemoteTrackInfoTask.PAGE_NOT_FETCHED:
                outer.lastBadTrackInfoUrl = streamUrl;
                return;

            default:
                return;    // Other values are ignored.
            }
        }
    }

    /**
     * Fills the track info fields from the metadata, then swaps the progress dialog for the track info
     * dialog.
     */
    static final class TrackMetadataListener implements MetadataListener
    {

        final Audio38010 outer;

        final AudioItem item;

        TrackMetadataListener(Audio38010 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata)
        {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);    // Hide the "getting track info" dialog

            outer.resetTrackInfoState();
            outer.trackInfoTitle = item.title;       
            // With no metadata, the fields are set to empty strings so values from an earlier track
            // are not shown.
            if (metadata != null)
            {
                outer.trackInfoArtist = metadata.artist;
                outer.trackInfoAlbum = metadata.album;
                outer.trackInfoGenre = metadata.genre;
            }
            else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoGenre = "";
            }

            // This path never has a station, so that field is always cleared.
            outer.trackInfoStation = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            // Set before showDialog(DIALOG_TRACK_INFO), so the flag is already true when the dialog is built.
            outer.showingTrackInfo = true;
            outer.notifyTrackInfoChanged();
            outer.showDialog(DIALOG_TRACK_INFO);    // Show the "track info" dialog
            Analytics.trackManagerEvent("Audio", "Show Track Info", "MediaMetadata");
        }

    }

    /**
     * Shows track info when the metadata could not be read. Only the item's title and description are
     * filled in; the other fields are blanked.
     */
    static final class MetadataErrorTask implements Runnable
    {

        final Audio38010 outer;

        final AudioItem item;

        MetadataErrorTask(Audio38010 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);    // Hide the "getting track info" dialog

            outer.resetTrackInfoState();
            outer.notifyTrackInfoChanged();

            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
            outer.trackInfoStation = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            // The analytics label keeps this path apart from the metadata one.
            outer.showDialog(DIALOG_TRACK_INFO);    // Show the "track info" dialog
            Analytics.trackManagerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

    }

    /**
     * Hides the progress dialog and tells the user the track info could not be fetched.
     */
    static final class TrackInfoFailedTask implements Runnable
    {

        final Audio38010 outer;

        TrackInfoFailedTask(Audio38010 outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
