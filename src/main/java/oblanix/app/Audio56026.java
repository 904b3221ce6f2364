/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, and listens to their local broadcasts
 * to keep the seek bar, times, track title and play/pause buttons current. The playlist is either
 * built straight from string-array resources or supplied by Audio56026_PlaylistManager, which
 * loads, expands and saves it as a JSON file and answers through PlaylistManagerReceiver. Both
 * service bindings are made together in onStart and released together in onStop. Each player
 * connection reconciles the activity's playlist with the service's before any requested auto-play
 * runs. Shuffle and repeat modes live in shared preferences and are pushed to both playlists,
 * while track context menus dispatch on group ids to sound setting, sharing, track info, playback
 * and cache actions.
 */
package oblanix.app;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the playlist adapter's item-click and context-menu callback as well as the click
 * listener for the transport buttons, so the adapter is constructed with this activity passed in
 * three roles.
 */
public class Audio56026 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Returned by getActivityTypeForAnalytics and lowercased by sendAnalyticsEvent, which gives
     * "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";

    // saved instance state data
    private static final String LAST_TRACK_INFO_URI_KEY = "LastBad7Html";
    /**
     * Keys for the track info dialog's fields; onSaveInstanceState writes them and onCreate reads
     * them back, so an open dialog is refilled with the same text after the activity is recreated.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Keeps startProgressWhenReady across recreation, so a refresh spinner that was requested
     * before the options menu existed is still started once the menu is built.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Restored in onCreate, but onCreate overwrites it again whenever the playlist manager is not
     * loading, or when there is no saved state.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Intent key names
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * The same file name goes to every load, save and expand request sent to the playlist manager,
     * and to the load intent attached to download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio56026_playlist.json";
    /**
     * Identifier given to every playlist this class builds, both from resources in onCreate and as
     * the template in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio56026/playlist_440991_477809_56026";

    // dialog IDs
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * The progress dialog shown while track metadata is fetched; onPrepareDialog is what starts
     * the fetch task for pendingTrackInfoItem.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * These three values serve as permission request codes for requestPermissions and as the
     * values stored in pendingRequestCode, and onRequestPermissionsResult maps them back to the
     * RingtoneManager sound types.
     */
    private static final int SET_AS_RINGTONE_DIALOG = 1;
    private static final int SET_AS_NOTIFICATION_SOUND_DIALOG = 2;
    private static final int SET_AS_ALARM_SOUND_DIALOG = 3;

    /**
     * Created on first use by showToast and then reused, so quickly repeated toggles replace the
     * visible message instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Last text handed to setTrackTitle; it is saved with the instance state and compared with the
     * no_track string to decide whether a title is currently shown.
     */
    private String trackTitleText;
    private int toolbarColor;
    /**
     * Used as the accent until applyColorTheme resolves one, and kept unchanged when the theme
     * attribute can't be resolved.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;

    /**
     * Started from the cache connection callback and cancelled in onStop, so at most one sync runs
     * while the screen is visible.
     */
    private TrackStateSyncTask trackStateSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; it is captured only while that dialog is showing and
     * reapplied after the dialog's layout pass.
     */
    int trackInfoScrollY;
    private static boolean sFirstRun = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private AudioCacheApi audioCache;
    /**
     * True when a saved playlist exists. It makes the playlist manager the source of the list and
     * enables the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner is asked for while refreshMenuItem is still null;
     * onCreateOptionsMenu checks it and starts the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * Null before the menu is created and whenever the refresh item was removed; the spinner
     * helpers check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * When set, the next service connection or adapter refresh starts track 0. onCreate clears it,
     * and each consumer clears it after acting.
     */
    private boolean pendingRefresh;

    private boolean shareMenuVisible = true;

    /**
     * The visibility the next blink tick applies; each tick sets the view from it and then flips
     * it, so the time text alternates.
     */
    private boolean blinkVisible = false;

    // track info
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog. showTrackInfo fills these fields, and onPrepareDialog
     * hides any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is waiting for. It is saved as a parcelable, so after
     * recreation onCreate loads the playlist without the age limit and the dialog preparation
     * starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch. It is cancelled in onDestroy or when the progress dialog is
     * cancelled, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isDifferentFromLastUri to skip a network lookup for a live stream, and saved
     * across recreation.
     */
    volatile String lastTrackInfoUri;

    /**
     * A single static instance shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    // playlist menu
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates both the context menu entry and its handler, so a disabled action is neither
     * offered nor run.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // bound service
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time while the first bind is still pending.
     */
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Registered in onStart with the local broadcast manager and unregistered and nulled in
     * onStop, so a null receiver field means it is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Field initializers run during construction on the main thread, so this handler posts onto
     * the UI thread; track info callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    // initialization values
    private int autoPlayTrackIndex = -1;
    /**
     * Set when the system asks for a non-configuration instance and cleared in onPause.
     */
    private boolean isRetained;
    private int screenRotation = -1;
    /**
     * Position of this class in the activity_000_classes array, or -1 when absent;
     * AppTitles.getTitle turns it into the fallback share text.
     */
    int sourceClassIndex = -1;

    // Requested settings are pending to be set in case of inadequate permissions
    // -1 means pending is empty.
    // Constants are ring tone = 1, notification sound = 2, and alarm sound = 3.
    private int pendingRequestCode = -1;
    /**
     * The playlist index (the context menu item id) waiting for a permission decision, paired with
     * pendingRequestCode; both fall back to -1 once handled or refused.
     */
    private int pendingTrackIndex = -1;

    // set from preferences in onStart
    private StreamType streamType = StreamType.STREAM;

    /**
     * Looked up once in onCreate and again lazily by updatePlayPauseButtons if still null, so
     * visibility toggles avoid repeated view searches.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // blinks the current time while playback is paused
    private BlinkTicker blinkTicker = new BlinkTicker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up by setCurrentTimeText;
            // afterwards each run shows or hides the time and flips the flag for the next run.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    // ServiceConnection object used to bind this activity to AudioService.
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when AudioService is bound. It refreshes the controls, resumes the paused blink,
        // and then makes the service's playlist and the activity's agree before honoring any
        // auto-play or refresh request.
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // get the service from the binder
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // Called before the playlists are reconciled, so if the service does not yet hold a
            // matching list the controls first show the no-track state.
            updatePlayerUi();

            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinkTicker();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service without tracks simply receives our playlist; play-on-load is turned
                // off so handing it over does not start playback.
                if (serviceList == null || serviceList.count() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.trackIndex = 0;
                    audioService.setPlayOnLoad(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An auto-play index from the launching intent wins over a pending refresh. Both
                // are cleared after use, so each request plays exactly once even if the service
                // reconnects.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are redrawn from the stored preferences, not from the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is reset here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when AudioCacheService is bound. It makes sure the service works on the shared
        // "audio_cache.dat" file, folds in this screen's own cache file if one is still separate,
        // and then starts the state sync.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // get the service from the binder
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // With a map already loaded under a different name, that map is saved and its static
            // table entry cleared before switching, so no entries are lost; an unnamed map
            // switches with true, and no loaded map switches with false.
            if (audioCacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                    if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                        audioCacheService.setCurrentFile("audio_cache.dat", true);
                    } else {
                        audioCacheService.saveCache(audioCacheService.currentFileName);
                        AudioCacheService.putCacheMap(audioCacheService.currentFileName, null);
                        audioCacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
            } else {
                audioCacheService.setCurrentFile("audio_cache.dat", false);
            }

            // A separate "Audio56026_cache.dat" that exists and is not the current file is handed
            // to AudioCacheLoader with the merge-and-delete extra set.
            if (!AudioCacheService.isNotFound(audioCacheService, "Audio56026_cache.dat")
                    && !"Audio56026_cache.dat".equals(audioCacheService.currentFileName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("oblanix.app.extra.FILENAME", "Audio56026_cache.dat");
                intent.putExtra("oblanix.app.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // bring the cache entries in line with the storage and the player
            trackStateSyncTask = new TrackStateSyncTask();
            // The task reads the activity's fields directly from its background thread, so the
            // reference must be set before execute.
            trackStateSyncTask.activity = Audio56026.this;
            trackStateSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache belongs to the bound cache service and is dropped with it.
            audioCache = null;
        }

    };

    private Runnable progressUpdater = new Runnable() {
        // Polls the service position once a second while playback runs and mirrors it onto the
        // seek bar and the current time text.
        @Override
        public void run() {
            // Stops the loop once onDestroy has cleared the service reference.
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 stands for no known position, and the text then shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Reposts itself only while the service is playing, so a pause or stop ends the
                // loop; updatePlayerUi starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores dialog and flag state, reads the auto-play
        // request, and either builds the playlist from resources or asks the playlist manager for
        // the saved one.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56026_activity_title);

        // set up the player controls view stub
        ViewStub stub = findViewById(R.id.music_controls);

        // The stub is absent once it has been inflated, because inflation replaces it in the
        // hierarchy; NO_ID keeps the inflated layout's own id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only the play and pause buttons are kept in fields because updatePlayPauseButtons
        // toggles them; the other buttons just need their listener set.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Many methods call getAdapter on this view without a null check, so the layout must
        // provide R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class's fully qualified name among the package-prefixed entries; with package
        // "oblanix.app" and an entry "Audio56026" the match is "oblanix.app.Audio56026". The index
        // stays -1 when nothing matches.
        if (sourceClassIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String myClassName = getClass().getName();
            String rootClassName = getPackageName() + ".";
            int myClassIndex = -1;

            for (int index = 0, max = classNames.length; index < max; index++) {
                String className = classNames[index];

                if (myClassName.equals(rootClassName + className)) {
                    myClassIndex = index;
                    break;
                }
            }

            sourceClassIndex = myClassIndex;
        }

        // A saved playlist older than a day is reloaded fresh; restoring the track-info dialog
        // passes 0 instead.
        long timestampThreshold = DateUtils.DAY_IN_MILLIS;
        boolean loadLatest = false;

        // loadLatest becomes true if the track info dialog was open or a fetch was still pending;
        // either case later loads the saved playlist with a threshold of 0 instead of one day.
        if (savedInstanceState != null) {
            loadLatest = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = loadLatest;
            lastTrackInfoUri = savedInstanceState.getString(LAST_TRACK_INFO_URI_KEY);
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) loadLatest = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            trackTitleText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The title is shown right away so the control bar is not blank before the service
            // reconnects.
            if (trackTitleText != null) setTrackTitle(trackTitleText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Process intent
        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent carries no auto-play request; onServiceConnected or
            // refreshPlaylistAdapter consumes the value.
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // Starts a load only if the manager is not already loading. With a saved file the manager
        // is asked to load it; otherwise the list is built here from the four resource arrays.
        if (!Audio56026_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSaved(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a normal start passes DAY_IN_MILLIS (86,400,000 ms), while
                // restoring an open or pending track info dialog passes 0.
                loadPlaylist(!showingTrackInfo && !loadLatest ? timestampThreshold : 0L);
            } else {
                // The expander pairs the four parallel resource arrays entry by entry (file,
                // title, description, type) and takes the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_ID;
                expander.state = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;

                Resources resources = getResources();
                String[] trackUris = resources.getStringArray(R.array.Audio56026_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio56026_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio56026_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio56026_track_types);

                expander.setEntries(trackUris, trackTitles, trackDescriptions, trackTypes);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.createdBy = getClass().getName();

                playlist = expander.build();
                // Installs the adapter and restores the saved scroll position; auto-play waits for
                // the service connection, because audioService is still null here.
                refreshPlaylistAdapter();
            }
        } else {
            // While a load is already in progress, the flags are recomputed only on a fresh start,
            // because recreation restored them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSaved(this);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the spinner is requested; refreshMenuItem is still null
            // at this point, so the spinner is deferred until the menu is created.
            if (Audio56026_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) screenRotation = display.getRotation();

        // Passing -1 makes applyColorTheme derive the accent from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handle main button presses
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Transport actions are sent to AudioService as
        // intents, and shuffle and repeat cycle through their modes.
        if (view == null) return;
        int id = view.getId();

        // Play hands the activity's playlist to the service and asks it to play the playlist's
        // current index, or index 0 when there is no playlist. Nothing happens before the service
        // is bound.
        if (id == R.id.play) {
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            int index;

            if (playlist != null) {
                index = playlist.getCurrentIndex();
            } else {
                index = 0;
            }

            playIntent.putExtra("oblanix.app.extra.TRACK_INDEX", index);
            playIntent.putExtra("oblanix.app.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) return;
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        } else if (id == R.id.stop) {
            if (audioService == null) return;
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        } else if (id == R.id.prev) {
            // When the service holds our playlist it changes the track; otherwise only the local
            // selection moves and the list is redrawn, without playing anything.
            if (isServicePlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL, so the button alternates
            // between the two modes.
            Playlist.PlaybackMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
            // step.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu, and the group id
        // selects the action.
        int menuId = item.getItemId();

        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group numbers must match those used in onCreateItemContextMenu; any group not
        // handled here goes to super.
        switch (item.getGroupId()) {
            case 1: {
                // A disabled action breaks out and still reaches the final return true, so the
                // selection counts as consumed.
                if (!ringtoneEnabled) break;

                // With write-settings access already granted the flow moves straight to the
                // storage permission check; otherwise the user is first sent to the system
                // settings screen.
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(SET_AS_RINGTONE_DIALOG, menuId);
                } else {
                    requestWriteSettingsThenSet(SET_AS_RINGTONE_DIALOG, menuId);
                }

                return true;
            }

            case 2: {
                if (!notificationEnabled) break;

                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(SET_AS_NOTIFICATION_SOUND_DIALOG, menuId);
                } else {
                    requestWriteSettingsThenSet(SET_AS_NOTIFICATION_SOUND_DIALOG, menuId);
                }

                return true;
            }

            case 3: {
                if (!alarmEnabled) break;

                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(SET_AS_ALARM_SOUND_DIALOG, menuId);
                } else {
                    requestWriteSettingsThenSet(SET_AS_ALARM_SOUND_DIALOG, menuId);
                }

                return true;
            }

            // Shares a text/plain description of the chosen track built by describeTrack; a
            // missing playlist or item produces a toast instead of a share.
            case 4: {
                if (!shareEnabled) break;

                Intent sendIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null) {
                        String status = describeTrack(audioItem);

                        if (status.length() == 0) {
                            status = getString(R.string.listening_to, AppTitles.getTitle(this, sourceClassIndex));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                    return true;
                }

                break;
            }

            // Stores the item and opens the progress dialog; onPrepareDialog then starts the
            // actual metadata fetch for it.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null) {
                        audioItem.streamType.isLive();
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }

                break;
            }

            // Download-and-play: a pending play intent is attached to the download request, so
            // playback of this index starts once the file is cached. Only playable, non-live items
            // qualify.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuId);

                    if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.streamType.isLive()) {
                        // A fresh request code for each PendingIntent keeps two downloads from
                        // sharing one PendingIntent, because extras do not count when the system
                        // matches PendingIntents.
                        int slot = IdGenerator.next();
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("oblanix.app.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("oblanix.app.extra.TRACK_INDEX", menuId);
                        playIntent.putExtra("oblanix.app.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("oblanix.app.extra.PLAYLIST_ID", playlist.playlistId);
                        }

                        playIntent.putExtra("oblanix.app.extra.PLAYLIST_MANAGER_PREFIX", Audio56026_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("oblanix.app.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent for loading
                        // PLAYLIST_FILENAME through the playlist manager, along with the manager's
                        // action prefix and the playlist id.
                        Intent loadIntent = Audio56026_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("oblanix.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, slot, playIntent, 0);

                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent, which also starts the service.
                        if (pendingPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("oblanix.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("oblanix.app.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("oblanix.app.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("oblanix.app.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }

                break;
            }

            // Download without autoplay, with the same playable and non-live checks and the same
            // bound-or-intent split.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null && audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("oblanix.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("oblanix.app.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("oblanix.app.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }

                        return true;
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service to read the entry state, and only a QUEUED
            // or DOWNLOADING entry gets a CANCEL intent for FileDownloader.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null) {
                        String uri = audioItem.uri;

                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = audioCacheService.cacheMap.getStatus(uri);

                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("oblanix.app.FileDownloader.action.CANCEL", null,
                                        audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("oblanix.app.extra.FROM_URI", uri);
                                cancelIntent.putExtra("oblanix.app.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("oblanix.app.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }

                break;
            }

            // Both play groups start the chosen index through playTrack.
            case 14:
            case 15: {
                playTrack(menuId);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();

                return true;
            }

            // Pause acts only when the service holds a matching playlist and the item is playable;
            // the menu offers it only for the current, playing track.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    if (samePlaylist && playlist.isItemPlayable(menuId)) {
                        audioService.trackIndex = 0;
                        audioService.setPlayOnLoad(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);

                        return true;
                    }
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    if (samePlaylist && playlist.isItemPlayable(menuId)) {
                        audioService.trackIndex = 0;
                        audioService.setPlayOnLoad(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                }

                break;
            }

            // Rewind seeks to the start when the service holds our playlist and resets the stored
            // progress in the cache. For any other playlist only the stored progress is reset, and
            // with no cache service nothing is done.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    if (samePlaylist && playlist.isItemPlayable(menuId)) {
                        audioService.trackIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(menuId), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(menuId), 0);
                    } else {
                        break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // Returns true only once the list has been redrawn; without an adapter the
                    // case breaks out and still ends in true.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }

                break;
            }

            // Removes the cached copy, either through the bound service or with a DELETE intent to
            // the cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("oblanix.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("oblanix.app.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }

                        return true;
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops an outstanding metadata fetch so its callback does not post dialogs for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    // method used to create the dialog windows
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Builds the two dialogs managed by showDialog; their contents are filled on every show in
        // onPrepareDialog.
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // button handlers
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Both closing paths clear the flag, so the dialog is not reopened
                            // after the activity is recreated.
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

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialogIn = new ProgressDialog(this);
                progressDialogIn.setMessage(getString(R.string.getting_track_info));
                progressDialogIn.setIndeterminate(true);
                progressDialogIn.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the running fetch and the pending item, and removes the
                        // dialog so the next fetch gets a new instance.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio56026.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return progressDialogIn;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its own icon, or removed entirely when
        // hidden.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for a manager-backed playlist. A spinner that was
        // requested before the menu existed is started now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    // Handle options menu item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false are passed on to super, and super's result is returned.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and playback state are saved before a new expansion replaces
                // the list.
                savePlaybackState();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            // Shuffle menu items change the mode but leave handled false, so super still receives
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;

            // The repeat menu choices act only when a playlist is present; otherwise the item
            // falls through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text plus the current item's uri, for example
            // "Song" and "a.mp3" give the listening_to text for "Song" followed by " a.mp3".
            // Without a loaded track the local current item is described, and the app title is the
            // last fallback.
            case R.id.share: {
                String status = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl()) {
                        if (status.length() > 0) {
                            status += " ";
                        }

                        status += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = describeTrack(playlist.getCurrentItem());
                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppTitles.getTitle(this, sourceClassIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Storing the scroll position and the current track here makes them available to
        // refreshPlaylistAdapter on the next start.
        savePlaybackState();
        isRetained = false;
    }

    // called when a dialog is opened
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Refills a dialog every time it is shown. For the info dialog that means applying the
        // stored fields; for the progress dialog it means starting the right fetch for
        // pendingTrackInfoItem.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                // Each optional section is shown with its heading and divider only when its text
                // is non-empty, otherwise all three views are GONE; the title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleText = trackInfoView.findViewById(R.id.title_text);

                    if (trackInfoTitleText != null) {
                        trackInfoTitleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title)
                        );
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout, when the
                            // content height is known; scrolling earlier would be clamped to 0.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }

                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Live streams are resolved over the network unless the uri matches
                // lastTrackInfoUri, in which case empty info is shown at once. Local assets are
                // read through AssetFileTask, and other files through FileMetadataTask.
                AudioItem trackItem = pendingTrackInfoItem;

                if (trackItem != null) {
                    if (trackItem.streamType.isLive()) {
                        if (isDifferentFromLastUri(trackItem.uri)) {
                            pendingTrackInfoItem = trackItem;

                            ResolveInfoTask resolveInfoTask = new ResolveInfoTask(
                                    new AbstractConnectionListener() {
                                        // Each listener turns the downloaded text into a TrackInfo
                                        // and passes it to showTrackInfo, which clears the task
                                        // and posts the UI work.
                                        public void connectionFinished(String downloadedString, String errorMessage) {
                                            showTrackInfo(trackItem, TrackInfo.fromString(downloadedString));
                                        }

                            });

                            trackInfoTask = resolveInfoTask;
                            resolveInfoTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = trackItem;

                        AbstractConnectionListener webListener = new AbstractConnectionListener() {
                            public void connectionFinished(String downloadedString, String errorMessage) {
                                showTrackInfo(trackItem, TrackInfo.fromString(downloadedString));
                            }

                        };

                        if (trackItem.isLocalFile()) {
                            AssetFileTask assetFileTask = new AssetFileTask(webListener);
                            trackInfoTask = assetFileTask;

                            try {
                                String path = trackItem.uri;
                                // A non-empty root folder is prefixed to the asset path, so root
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                String rootDir = playlist.rootFolder;

                                if (rootDir != null && !"".equals(rootDir)) {
                                    path = rootDir + "/" + path;
                                }

                                // openFd throws IOException when the asset can't be opened as a
                                // file descriptor; the catch then shows the dialog with empty
                                // info.
                                assetFileTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, TrackInfo.empty());
                                        }

                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(webListener);

                            trackInfoTask = fileMetadataTask;
                            fileMetadataTask.execute(trackItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }

                    });
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the stored shuffle mode, and below the one for the
        // stored repeat mode, with OFF as the default.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem radioItem = shuffleMenu.findItem(getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioItem != null) radioItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        // ignore
                }

                MenuItem radioItem = repeatMenu.findItem(menuId);

                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a manager-backed playlist is refreshed: an EXPANDED status triggers a new expansion
        // and a SAVED status reloads the file with the one-day threshold.
        if (playlistExpandable) {
            AdLoader.reload();
            LoadStatus status = Audio56026_PlaylistManager.readStatus(this);

            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        isRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is outstanding, and onCreate uses its
        // presence to restart the fetch.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString(LAST_TRACK_INFO_URI_KEY, lastTrackInfoUri);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read only from a visible info dialog; otherwise the last stored
        // value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, trackTitleText);
    }

    // called when the screen becomes visible
    @Override
    protected void onStart() {
        // Binds the services if needed, registers the broadcast receivers, and redraws the
        // controls each time the screen becomes visible.
        super.onStart();

        // The stream type is re-read on every start, so a preference change made elsewhere takes
        // effect on return.
        streamType = PodcastPreferences.getStreamType(this);

        // Player and cache services are always bound together, and onStop unbinds both under the
        // same condition.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("oblanix.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("oblanix.app.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("oblanix.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if its field is null, which onStop
        // restores, so a start never registers one twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("oblanix.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("oblanix.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("oblanix.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("oblanix.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("oblanix.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("oblanix.app.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("oblanix.app.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("oblanix.app.Audio56026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("oblanix.app.Audio56026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("oblanix.app.Audio56026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("oblanix.app.Audio56026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("oblanix.app.Audio56026.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs before any connection callback; if the service is not bound yet the controls show
        // the no-track state.
        updatePlayerUi();
    }

    // called when the screen is no longer visible
    @Override
    protected void onStop() {
        super.onStop();

        // A manager-backed playlist is saved on every stop unless a save is already running.
        if (playlistExpandable && !Audio56026_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task reads activity fields in the background, so it is cancelled before the
        // services are released.
        if (trackStateSyncTask != null) {
            trackStateSyncTask.cancel(true);
            trackStateSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinding does not call onServiceDisconnected, so the flags are reset here by hand.
            // A bind still waiting for its connection is released too.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
            // bound with the player in onStart
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next updatePlayerUi and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch, so the control bar background is left as it is, while the accent is
        // still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlLayout = findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the uri when the item
     * has one, uses the uri alone when there is no title, and wraps the result in listening_to;
     * for example "Song", no album, "Band", "1999" gives "Song (Band, 1999)".
     */
    private String describeTrack(AudioItem audioItem) {
        String status = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    status = title + " (";

                    if (haveAlbum) {
                        status += album;

                        if (haveArtist) {
                            status += ", " + artist;
                        }

                        if (haveYear) {
                            status += ", " + year;
                        }
                    } else if (haveArtist) {
                        status += artist;

                        if (haveYear) {
                            status += ", " + year;
                        }
                    } else if (haveYear) {
                        status += year;
                    }

                    status += ")";
                } else {
                    status = title;
                }

                if (audioItem.hasUrl()) {
                    if (status.length() > 0) {
                        status += " ";
                    }

                    status += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    status = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, status);
    }

    @Override
    public void onItemClicked(int itemNumber) {
        // Negative positions are ignored; any other tapped row is played.
        if (itemNumber < 0) return;

        playTrack(itemNumber);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // Callback for creating a context menu for a list item.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemNumber) {
        // Offers only the actions that apply: every entry uses the group id for the action and the
        // playlist index as item id, which onContextItemSelected decodes.
        if (playlist == null || !playlist.isValidIndex(itemNumber)) {
            return;
        }

        AudioItem selectedItem = playlist.getItem(itemNumber);

        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, itemNumber, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, matching the check setAsSound makes later.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, itemNumber, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, itemNumber, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, itemNumber, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, itemNumber, 0, R.string.audio_context_menu_share);
        }

        // Playback and download items, each offered when its handler would act on this track.
        if (selectedItem != null && selectedItem.isPlayable()) {
            // A row is current only when the service holds our playlist, has a track loaded, and
            // that track is at this row's index; play and pause are then offered exclusively.
            boolean current = isServicePlayingPlaylist() && audioService.hasTrack() && itemNumber == playlist.getCurrentIndex();
            boolean playing = current && audioService.isPlaying();

            if (!playing) menu.add(14, itemNumber, 0, R.string.audio_context_menu_play);
            if (playing) menu.add(16, itemNumber, 0, R.string.audio_context_menu_pause);

            if (current) {
                menu.add(17, itemNumber, 0, R.string.audio_context_menu_stop);
                menu.add(18, itemNumber, 0, R.string.audio_context_menu_rewind);
            }

            // Download entries apply only to non-live items with a url: cancel while queued or
            // downloading, delete once cached, otherwise both download options, which are also
            // what an unbound cache service gets.
            if (selectedItem.hasUrl() && !selectedItem.streamType.isLive()) {
                CacheItem.CacheState state = audioCacheService != null ? audioCacheService.cacheMap.getStatus(selectedItem.uri) : CacheItem.CacheState.NONE;

                if (audioCacheService != null && (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, itemNumber, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService != null && audioCacheService.isCached(selectedItem.uri)) {
                    menu.add(19, itemNumber, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, itemNumber, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemNumber, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56026_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Permissions

    // Returning from the write settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. A grant continues
        // the stored request with the storage check, and anything else drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handle permission request results
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is one of the three SET_AS values, and a grant applies the matching
        // sound type to pendingTrackIndex.
        switch (requestCode) {
            case SET_AS_RINGTONE_DIALOG: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case SET_AS_NOTIFICATION_SOUND_DIALOG: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case SET_AS_ALARM_SOUND_DIALOG: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Pending state is cleared after every result, granted or not, and for unrelated codes as
        // well.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void applyColorTheme(int accentColor) {
        // With -1 the accent is the contrast color of the toolbar theme; if that attribute can't
        // be resolved the previous accent stays.
        if (accentColor == -1) {
            int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (attrId != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, attrId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // Shuffle and repeat icons use iconTint, which starts as the accent and is refined by
        // getTintColor when the theme attribute resolves; the indicator updaters switch an active
        // mode to the accent.
        this.iconTint = this.accentColor;

        int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (attrId != 0) {
            iconTint = ThemeUtils.getTintColor(ThemeUtils.getThemeColor(this, attrId), this.accentColor);
        }

        ImageView playButton = findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView currentTimeTextView = findViewById(R.id.time_current);

        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.accentColor);
        }

        ImageView previousButton = findViewById(R.id.prev);

        if (previousButton != null) {
            previousButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = findViewById(R.id.time_total);

        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.accentColor);
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 apps may write system settings without asking, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or without a name; otherwise the service's path for
        // the name is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private String getSoundTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types used by setAsSound are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; only a reported PHONE_TYPE_NONE
        // hides ringtone options.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isDifferentFromLastUri(String uri) {
        // A null uri counts as not different, so no live lookup starts for it.
        return uri != null && !uri.equals(lastTrackInfoUri);
    }

    private boolean isServicePlayingPlaylist() {
        // True when the service's playlist matches ours, whether or not anything is playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // starts blinking the current time
    private void startBlinkTicker() {
        if (blinkTicker != null) {
            // The running flag stops a second post from doubling the blink rate.
            if (!blinkTicker.running) {
                blinkTicker.handler.postDelayed(blinkTicker.runnable, blinkTicker.interval);
                blinkTicker.running = true;
            }
        }
    }

    private void requestWriteSettingsThenSet(final int requestCode, final int menuId) {
        // The request is stored before the prompt, because the result arrives later through
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = menuId;
        String title = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens this package's page on the system write-settings screen.
                        intent.setData(Uri.parse("package:oblanix.app"));
                        startActivityForResult(intent, 50);
                        // wait for returned result in onActivityResult
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };

        showConfirmDialog(title, onClickListener, cancelListener);
    }

    // storage permissions

    private void requestStoragePermissionThenSet(final int requestCode, final int menuId) {
        // Stores the request first, because both permission paths finish in
        // onRequestPermissionsResult, which reads these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = menuId;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the prompt is shown first and the permission
            // request is sent only on OK; Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio56026.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                // wait for returned permission in onRequestPermissionsResult
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                };

                showConfirmDialog(title, onClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // wait for returned permission in onRequestPermissionsResult
            }
        } else {
            // have storage permission
            switch (requestCode) {
                case SET_AS_RINGTONE_DIALOG:
                    setAsSound(menuId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_AS_NOTIFICATION_SOUND_DIALOG:
                    setAsSound(menuId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_AS_ALARM_SOUND_DIALOG:
                    setAsSound(menuId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        // The adapter is created once and later only given the new playlist, so the list keeps its
        // view state.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // Scrolls back to the row saved by savePlaybackState, or row 0 the first time.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null) return;

        // Auto-play and pending refresh run here only when the service is already bound; otherwise
        // onServiceConnected handles them.
        if (audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // Plays when the service is active, or when it is paused on a different playlist;
                // a service paused on this playlist is left alone.
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (pendingRefresh) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without an auto-play or refresh request the method returns early, so
                // pendingRefresh is not touched.
                return;
            }

            pendingRefresh = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, while list position and track go to
        // the activity's private getPreferences file.
        return getSharedPreferences("oblanix.app.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name it does not know. When the
            // preferences exist the result is never null, so the playlist and service fallbacks
            // apply only without them.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getServiceRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.PlaybackMode getShuffleMode() {
        Playlist.PlaybackMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name());
            result = Playlist.PlaybackMode.valueOf(name);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.playbackMode;
            } else if (audioService != null) {
                result = audioService.getServiceShuffleMode();
            } else {
                result = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored as the scroll position, and -1, meaning no
            // fully visible row, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // A ProgressBar as action view turns the refresh item into a spinner; without the item the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // Looks the seek bar up again on every call, because onStop clears it.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) return;

        // When the service is missing or holds another playlist, the controls reset to zero and
        // no_track, the blink stops, and the list is redrawn.
        if (audioService == null || !isServicePlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressUpdates();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // set the seek bar size
        if (audioService.hasTrack()) {
            // The maximum is the track duration, in the same unit as getPosition, so progress
            // values map directly onto the bar.
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when none is shown or it reads no_track, so a title
            // already set, such as an error message, stays.
            if (trackTitleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String currentTime;

            if (position != -1) {
                seekBar.setProgress(position);
                currentTime = TimeFormat.format(position);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }

            setCurrentTimeText(currentTime);

            int duration = audioService.getDuration();
            String totalTime = duration != -1 ? TimeFormat.format(duration) : "0:00";
            setTotalTimeText(totalTime);

            // Starts the one-second progress loop only while the service is playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // seek bar event handler
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isServicePlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setter before the service
        // starts, because the intent carries only the file name.
        Intent intent = new Intent("oblanix.app.Audio56026.PlaylistManager.action.SAVE", null, this, Audio56026_PlaylistManager.class);
        intent.putExtra("oblanix.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio56026_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the service and the local playlist, updates the icon and stores the
        // mode, so every later read of getRepeatMode returns it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.PlaybackMode shuffleMode, String toastMessage) {
        // Switching to SHUFFLE reshuffles the local playlist each time; switching back only
        // changes the mode.
        if (playlist != null) {
            playlist.playbackMode = shuffleMode;

            if (shuffleMode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        // The service's playlist also gets the mode. It reuses our shuffled order when its
        // original list is empty or has the same size, for example 10 and 10, and shuffles on its
        // own otherwise, for example 10 against 12.
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = shuffleMode;

            if (shuffleMode == Playlist.PlaybackMode.SHUFFLE) {
                boolean shuffleWithOrderCopied = false;

                if (playlist != null) {
                    // reuse our shuffle order when it fits the service's list
                    if (playlist.randomizedList != null && (servicePlaylist.originalList == null
                            || servicePlaylist.originalList.size() == 0
                            || playlist.randomizedList.size() == servicePlaylist.originalList.size())) {
                        // A copy is given so the two playlists don't share one list object.
                        servicePlaylist.randomizedList = new ArrayList<>(playlist.randomizedList);
                        shuffleWithOrderCopied = true;
                    }
                }

                if (!shuffleWithOrderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored before the view is found, so it survives in saved state even if the
        // view is missing.
        trackTitleText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo) {
        // Clearing the task and the pending item first means a later save or cancel does not act
        // on a finished fetch; the dialog work is posted to the UI thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcastInfo;

                    // Empty info is recognised by identity with TrackInfo.empty(); real info adds
                    // a stream status block and, when present, the stream title below the item
                    // title after a blank line.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ?
                                trackItem.title + newline + newline + trackInfo.getStreamTitle() :
                                trackItem.title;

                        String onlineString = trackInfo.streamStatus != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);

                        String currentListenersString = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListenersString = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListenersString = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        shoutcastInfo =
                            onlineString + newline +
                            currentListenersString + newline +
                            peakListenersString + newline +
                            maxListenersString + newline +
                            bitrateString;
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so only title, stream details and
                    // description appear for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastUri(trackItem.uri);
                }

            });
        }
    }

    private static String sendAnalyticsEvent() {
        // Gives the lowercased activity type plus "_event", that is "audio_event".
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    private void setAsSound(int targetItem, int type) {
        // Checks in order that external storage is mounted, that a playlist and a valid item
        // exist, that the item is not a live stream and, for ringtones, that the device has
        // telephony; only then does SetRingtoneService get the item, root folder and type.
        String extState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(extState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(targetItem) ? playlist.getItem(targetItem) : null;

            if (item != null) {
                if (item.streamType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("oblanix.app.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("oblanix.app.SetRingtoneService.AUDIO_FOLDER", playlist.rootFolder);
                intent.putExtra("oblanix.app.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Empty text is ignored; otherwise the single reused toast shows the new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while the service plays our playlist; in every other case the play
        // button is visible.
        boolean showPause = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);

        if (repeatIcon == null) return;

        // OFF uses the plain repeat icon with iconTint; ONE_TRACK swaps to the repeat-one icon and
        // ALL_TRACKS keeps the plain icon, both in the accent color.
        switch (repeatMode) {
            case OFF: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void expandPlaylist() {
        // Sends the resource ids to the playlist manager along with an empty template playlist
        // carrying id, modes and creator. SAVE_AFTER_EXPANDING asks it to write the file, and the
        // result comes back as PLAYLIST_EXPANDED.
        Intent intent = new Intent("oblanix.app.Audio56026.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56026_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.createdBy = getClass().getName();

        Audio56026_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("oblanix.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56026_track_files);
        intent.putExtra("oblanix.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56026_track_titles);
        intent.putExtra("oblanix.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56026_track_descriptions);
        intent.putExtra("oblanix.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56026_track_types);
        intent.putExtra("oblanix.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("oblanix.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    private void loadPlaylist(long timestampThreshold) {
        // The maximum age travels to the manager, which answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("oblanix.app.Audio56026.PlaylistManager.action.LOAD", null, this, Audio56026_PlaylistManager.class);
        intent.putExtra("oblanix.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("oblanix.app.PlaylistManager.extra.MAX_AGE_MILLISECS", timestampThreshold);
        startService(intent);
    }

    private void showConfirmDialog(String title, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same listener, which tells OK from Cancel by the button code.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setPositiveButton(android.R.string.ok, positiveListener);
        // the cancel button reports through the same listener
        builder.setNegativeButton(android.R.string.cancel, positiveListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    // stops blinking the current time and leaves it visible
    private void stopProgressUpdates() {
        // Nothing happens until currentTimeView has been looked up; afterwards the pending tick is
        // removed and the time is left visible.
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.handler.removeCallbacks(blinkTicker.runnable);
            blinkTicker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaybackMode shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);

        if (shuffleIcon == null) return;

        // SHUFFLE only recolors the current drawable with the accent, while SEQUENTIAL and unknown
        // modes restore the shuffle icon with iconTint.
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void playTrack(int index) {
        // The local index is always updated, even when nothing can be played yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        }

        // The item is taken from the adapter's playlist; only with an item and a bound service is
        // our playlist handed over and a play intent for this index sent.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("oblanix.app.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the view makes updatePlayerUi take the new now-playing title, since a null
            // trackTitleView triggers setTrackTitle there.
            trackTitleView = null;

            // If the service is not bound yet, the play intent itself is used to bind.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    // hands a newly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's list is replaced only when it equals ours field by field or matches the
        // new list. In the second case the new list is pointed at the service's current track, and
        // when they differ and don't match the service is left unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                Playlist current = playlist;
                boolean same = true;

                // Same instance or all ten fields equal means nothing is playing from a different
                // list, so the new list is handed over directly.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equals(servicePlaylist.title, current.title)
                                || !ObjectUtils.equals(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.equals(servicePlaylist.description, current.description)
                                || !ObjectUtils.equals(servicePlaylist.rootFolder, current.rootFolder)
                                || !ObjectUtils.equals(servicePlaylist.playbackMode, current.playbackMode)
                                || !ObjectUtils.equals(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equals(servicePlaylist.createdBy, current.createdBy)
                                || !ObjectUtils.equals(servicePlaylist.originalList, current.originalList)
                                || !ObjectUtils.equals(servicePlaylist.randomizedList, current.randomizedList)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept when its item is the one the service is
                    // playing; otherwise the item is searched for in the new list.
                    int targetIndex = servicePlaylist.getCurrentIndex();

                    if (targetIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(targetIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        targetIndex = -1;

                        if (currentItem != null) {
                            // method 1: look for current item in original list
                            if (newPlaylist.originalList != null) {
                                for (int index = 0, max = newPlaylist.originalList.size(); index < max; index++) {
                                    if (currentItem.equals(newPlaylist.originalList.get(index))) {
                                        targetIndex = index;
                                        break;
                                    }
                                }
                            }

                            // method 2: search by uri, ignoring case
                            if (targetIndex == -1) {
                                String currentItemUrl = currentItem.uri;

                                if (newPlaylist.originalList != null && currentItemUrl != null) {
                                    for (int index = 0, max = newPlaylist.originalList.size(); index < max; index++) {
                                        if (currentItemUrl.equalsIgnoreCase(newPlaylist.originalList.get(index).uri)) {
                                            targetIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(targetIndex)) {
                        newPlaylist.setCurrentIndex(targetIndex);
                    }
                }

                // Reached whether or not the lists differed, so the handed-over list always
                // reports the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Walks every playlist item and repairs its cache entry against the disk and the player: flags
     * follow file presence, queued downloads restart, and play states follow the service.
     */
    final class TrackStateSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the activity's fields through
         * it.
         */
        Audio56026 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updatedList = false;

            if (playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage counts as available, since only the existence of the files is
                // checked.
                boolean isStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isEnabled = StorageChecker.isEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist the active item is empty, so no item
                    // here counts as current.
                    AudioItem activeItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int items = activity.playlist.count();

                    for (int index = 0; index < items && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            // Items are compared by normalised uri ignoring case, so two spellings
                            // of the same file count as one.
                            boolean isCurrentFile =
                                    activeItem != null && audioItem.uri != null && activeItem.uri != null &&
                                    AudioItem.normalizeKey(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeKey(activeItem.uri));

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A flagged entry is unflagged when storage or the file is gone;
                                // an unflagged DOWNLOADED entry becomes flagged when the file
                                // exists, and otherwise drops to NONE.
                                if (cacheItem.flagged) {
                                    if (!(isStorageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updatedList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updatedList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued playable, non-live items restart their download only when
                                // StorageChecker allows it.
                                if (isEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentFile)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updatedList = true;
                                }
                            }

                            // The current file's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged in any other state.
                            if (samePlaylist && isCurrentFile) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(url, newState);
                                updatedList = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the flags are repaired, and updatedList turns
                    // true for every entry that changes.
                    int items = activity.playlist.count();

                    for (int index = 0; index < items && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.flagged) {
                                    if (isStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                updatedList = true;
                            }
                        }
                    }
                }
            }

            // The Boolean is boxed into the task's Object result, and onPostExecute casts it back.
            return updatedList;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object objectParam) {
            Boolean updateStatus = (Boolean) objectParam;

            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && updateStatus && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"oblanix.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "oblanix.app.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds a different playlist, so another
            // screen's playback does not move these controls.
            if (!isServicePlayingPlaylist()) return;

            if ("oblanix.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("oblanix.app.extra.STATE");
                intent.getIntExtra("oblanix.app.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                switch (newState) {
                    // Preparing shows the pause button early and resets the position while the new
                    // title appears.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;

                    // Stopped resets position and button and clears a real title, while a no_track
                    // title stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();

                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Paused swaps the button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkTicker();
                        break;

                    default:
                        // ignore
                }

                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Position updates move the bar and the time text, defaulting to 0 without an extra.
            if ("oblanix.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("oblanix.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

                return;
            }

            if ("oblanix.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("oblanix.app.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while the service is stopped and a real title is
                // shown, the text is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // Track changes are ignored here, and an error message replaces the title when
            // present.
            if (!"oblanix.app.broadcast.TRACK_CHANGED".equals(action)
                    && "oblanix.app.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("oblanix.app.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // servicePlaylistMatches is computed before the loaded list replaces ours, so it
            // compares against the previous list; the stored modes then override those in the
            // file.
            if ("oblanix.app.Audio56026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio56026_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back, so the file carries the modes just
                    // applied.
                    savePlaylist();

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinkTicker();
                    }
                }

                return;
            }

            // No usable saved list means the list is rebuilt by expanding from resources.
            if ("oblanix.app.Audio56026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // initialize the playlist
                expandPlaylist();
                return;
            }

            // Same adoption as after a load, without saving, because the expansion request already
            // asked for a save; the spinner stops either way.
            if ("oblanix.app.Audio56026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio56026_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Error statuses other than ERROR_EXPANDING are ignored; an expansion error stops the
            // spinner.
            if (!"oblanix.app.Audio56026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "oblanix.app.Audio56026.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorState = intent.getStringExtra("oblanix.app.PlaylistManager.extra.STATUS");

                if (errorState != null) {
                    LoadStatus status = LoadStatus.valueOf(errorState);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
