package oblanix.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with MediaPlayer: a bundled track from the assets under the playlist's root
 * folder, a downloaded track from its cached file, any other track streamed from its uri. Screens
 * bind to it for its state and start it with the play, pause, stop, previous and next actions; it
 * tells of every change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "oblanix.app.audio.action.PLAY";
    static final String ACTION_PAUSE = "oblanix.app.audio.action.PAUSE";
    static final String ACTION_STOP = "oblanix.app.audio.action.STOP";
    static final String ACTION_PREV = "oblanix.app.audio.action.PREV";
    static final String ACTION_NEXT = "oblanix.app.audio.action.NEXT";

    /** The shared download cache that screens open, where downloaded tracks are found. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The reference is weak, so it never keeps a destroyed service alive. The static hooks do
     * nothing while no service runs.
     */
    private static WeakReference<AudioService> runningService = new WeakReference<>(null);

    /**
     * The track to play once the playlist that a play request waits for is loaded.
     */
    public int trackIndex;
    private boolean playOnLoad;
    private String pendingPlaylistId;
    private String pendingTitle;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    /**
     * Hands a playlist that the playlist manager loaded to the running service, which plays
     * trackIndex of it when a play request was waiting for that playlist. Any thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = runningService.get();

        if (service != null && loaded != null) {
            // Posted to the main thread, where every other change to the service's fields is made.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only a waiting request for this playlist id plays. Clearing playOnLoad keeps
                    // a later load of the same id from starting playback again.
                    if (service.playOnLoad && loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                        service.playOnLoad = false;
                        service.setPlaylist(loaded);
                        service.play(service.trackIndex);
                    }
                }
            });
        }
    }

    /**
     * Tells the running service that a playlist was expanded anew: a matching playlist that it
     * holds takes on the expanded one's shuffle and repeat modes, and keeps its tracks and place.
     * Any thread.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = runningService.get();

        if (service != null && expanded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only the two modes are copied. The held tracks and current place stay as
                    // they are.
                    if (expanded.matches(service.playlist)) {
                        service.playlist.playbackMode = expanded.playbackMode;
                        service.playlist.repeatMode = expanded.repeatMode;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The newest instance replaces any earlier one.
        runningService = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The reference is cleared only while it still points here, so a newer instance stays
        // reachable.
        if (runningService.get() == this) runningService.clear();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // When the extra is absent, the last player type is kept. It rides along on every
            // state broadcast.
            playerType = intent.getIntExtra("oblanix.app.extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra("oblanix.app.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("oblanix.app.extra.PLAYLIST_ID");

            // A null PLAYLIST_ID plays from the playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // The playlist is not held here: ask for it to be loaded, and play once it is.
                pendingPlaylistId = playlistId;
                trackIndex = index;
                playOnLoad = true;
                pendingTitle = intent.getStringExtra("oblanix.app.extra.TITLE");
                // With no load intent the request still waits, for a load started some other way.
                PendingIntent loadIntent = intent.getParcelableExtra("oblanix.app.extra.PLAYLIST_LOAD_INTENT");

                try {
                    if (loadIntent != null) loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so no later load starts playback.
                    playOnLoad = false;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while playing. A pause during Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) startTrack();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) startTrack();
        }

        // After being killed, the service is not restarted by the system. Screens start it again
        // with a new action.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index; a paused track asked for again resumes, and an index below 0 means
     * the current track, or the first in play order when there is none.
     */
    private void play(int index) {
        if (playlist == null || playlist.count() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }

        if (index < 0) index = playlist.getCurrentIndex();

        // Only a paused track asked for by its own index resumes. Any other index starts afresh.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The index is still below 0 only when nothing is current, and advance then picks the
        // first track in play order.
        if (index < 0) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.setCurrentIndex(index);
        }

        startTrack();
    }

    /**
     * Prepares and starts the playlist's current track.
     */
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        // The old player is released before the check, so an unplayable item leaves nothing
        // playing.
        releasePlayer();

        if (item == null || !item.isPlayable()) {
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        player = new MediaPlayer();
        // The attributes are set before prepareAsync, which is when MediaPlayer needs them.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            // The cache is looked up only for items that are not bundled assets.
            String cachedPath = item.isLocalFile() ? null : cachedFilePath(item.uri);
            streaming = false;

            if (item.isLocalFile()) {
                // E.g. rootFolder "music" and uri "a.mp3" give the asset path "music/a.mp3".
                String path = playlist.rootFolder != null && playlist.rootFolder.length() > 0 ? playlist.rootFolder + "/" + item.uri : item.uri;

                // Closing the descriptor once setDataSource returns is allowed, as MediaPlayer
                // holds its own reference.
                try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }

            // The state is set before broadcastNowPlaying, which sends "" while Stopped.
            setState(PlaybackState.Preparing);
            broadcast(new Intent("oblanix.app.broadcast.TRACK_CHANGED"));
            broadcastNowPlaying();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * The downloaded file of uri in the shared cache, or null when it is not downloaded.
     */
    private static String cachedFilePath(String uri) {
        // Only the shared cache's map is consulted, and only while it is registered.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);

        // Both the record and the file on disk must be there, so a deleted file falls back to
        // streaming.
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if (path != null && new File(path).isFile()) return path;
        }

        return null;
    }

    private void stop() {
        releasePlayer();
        // Stopping also drops a play request that waits for its playlist.
        playOnLoad = false;
        setState(PlaybackState.Stopped);
        broadcastNowPlaying();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When advance returns false there is no next track, so playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist mirrors the state for the screens that read it.
        if (playlist != null) playlist.playbackState = newState;
        Intent intent = new Intent("oblanix.app.broadcast.STATE_CHANGED");
        intent.putExtra("oblanix.app.extra.STATE", newState.name());
        intent.putExtra("oblanix.app.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastNowPlaying() {
        Intent intent = new Intent("oblanix.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("oblanix.app.extra.NOW_PLAYING_TEXT", state == PlaybackState.Stopped ? "" : getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("oblanix.app.broadcast.ERROR");
        intent.putExtra("oblanix.app.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // -- state, for bound screens

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while a track is being prepared or played.
     */
    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    /**
     * True when the track in hand is played from the network rather than from a file here.
     */
    public boolean isStreaming() {
        // streaming is not reset on stop, so the state check hides a stale value.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped && getCurrentItem() != null;
    }

    /**
     * The playback position in milliseconds, or -1 when no track is prepared.
     */
    public int getPosition() {
        // Only a prepared player in Playing or Paused gives a valid position.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 when no track is prepared or it has no end.
     */
    public int getDuration() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
    }

    /**
     * The title of the track in hand, the title of a track waiting for its playlist, or the "no
     * track" text.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();

        if (item != null) {
            // A track with no title shows its uri.
            return item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }

        return playOnLoad && pendingTitle != null ? pendingTitle : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        // This is null while Stopped, even when the playlist has a current item.
        return state != PlaybackState.Stopped && playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a playlist to play from; playback of a different playlist stops.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Playback continues when the new playlist matches the held one, so a reloaded copy of the
        // same list does not cut off the track.
        if (playlist != null && newPlaylist != playlist && !playlist.matches(newPlaylist) && state != PlaybackState.Stopped) {
            stop();
        }

        playlist = newPlaylist;
        // The new playlist takes on the service's state at once.
        if (playlist != null) playlist.playbackState = state;
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public void seekTo(int position) {
        // Seeking acts only on a prepared track, and the broadcast carries the position asked for.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
            Intent intent = new Intent("oblanix.app.broadcast.POSITION_CHANGED");
            intent.putExtra("oblanix.app.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getServiceRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackMode getServiceShuffleMode() {
        return playlist != null ? playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
    }
}
