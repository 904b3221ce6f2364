package oblanix.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist-related requests and sending their results back to clients via LocalBroadcastManager.
 * Handled actions include loading, saving & expanding playlists.
 * A helper method is provided for creating a load Intent.
 * The status of loading/expanding/saving can be read from preferences via several static methods provided for this purpose.
 * Cancellation of asynchronous actions can be requested by sending an Intent with Cancel action, or by stopping the service.
 */
public class Audio56026_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private static Playlist currentPlaylist;


    /**
     * A helper method to package a Load action Intent for the given filename, accepting a playlist file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent("oblanix.app.Audio56026.PlaylistManager.action.LOAD", null, context, Audio56026_PlaylistManager.class);
        result.putExtra("oblanix.app.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("oblanix.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }
    
    /**
     * Returns null on an IOException, if the load was cancelled or failed,
     * or if the file is older than maxAgeMillis (when that is positive).
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before reading, so a slow read does not add to the measured
            // age.
            long now = System.currentTimeMillis();
            playlistFile.read(this, filename);
            // A cancelled or failed read leaves the result null without setting a status, so
            // the caller sees the status as it stood before loadPlaylist was called.
            if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                long age = now - playlistFile.timestamp;
            
                // A non-positive maxAgeMillis disables the age check. A timestamp in the
                // future gives a negative age and counts as stale, so a file written with a
                // clock set ahead is not accepted while a limit applies.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    result = new Playlist(playlistFile, this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(LoadStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return result;
    }


    // -- Read & write the status from shared preferences

    /**
     * Returns the loading/expanding/saving status from the SharedPreferences
     * @param context usually current Service to get the appropriate Context.
     * @return UNKNOWN if preferences are currently unavailable, or not yet set.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        // The status is shared through this file so that any component can read it without binding
        // to the service.
        SharedPreferences prefs = context.getSharedPreferences("oblanix.app.Audio56026.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
            // valueOf throws if the stored name does not match a LoadStatus constant.
            result = LoadStatus.valueOf(statusName);
        }
        return result;
    }


    /**
     * Returns the prefix of the playlist-related Intent actions (including trailing dot).
     */
    public static String getActionPrefix() {
        return "oblanix.app.Audio56026.PlaylistManager.";
    }

    // -- Get and set the current playlist

    /**
     * Returns the most recently loaded or expanded playlist, or null if none has been set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }



    // -- Actions, intents & receivers

    public Audio56026_PlaylistManager() {
        super("Audio56026_PlaylistManager");
    }


    /**
     * Returns whether an expand action is in progress.
     * @param context usually current Service to get the appropriate Context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    /**
     * Returns whether a loading or expanding action is in progress.
     *
     * @param context usually current Service to get the appropriate Context.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return (loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING);
    }

    /**
     * Returns whether a saving or expanding action is in progress.
     *
     * @param context usually current Service to get the appropriate Context.
     */
    static boolean isSaving(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return (loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle to the manager for broadcasting results back to the client
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Cancel any read or write still in progress, unless saving
        if (status != LoadStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.READING || playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) ) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("oblanix.app.Audio56026.PlaylistManager.action.LOAD".equals(action)) {
                // Set status to say that loading has started
                setStatus(LoadStatus.LOADING);

                String filename = intent.getStringExtra("oblanix.app.PlaylistManager.extra.FILENAME");
                // An Intent without this extra gets a one-day limit; createLoadIntent always sends
                // 0, which accepts a file of any age.
                long maxAge = intent.getLongExtra("oblanix.app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // Error if no filename sent.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist result = loadPlaylist(filename, maxAge);

                // Cancellation is checked after the load, so a load cancelled late still reports
                // CANCELLED_LOADING. This holds even if a playlist was built and already passed to
                // AudioService.
                if (cancelRequested || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (result != null) {
                    Intent i = new Intent();
                    i.setAction("oblanix.app.Audio56026.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Make the loaded playlist the current one and broadcast its ID
                    currentPlaylist = result;
                    i.putExtra("oblanix.app.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("oblanix.app.PlaylistManager.extra.PLAYLIST_ID", result.playlistId);
                    broadcastManager.sendBroadcast(i);
                } else {
                    Intent i = new Intent();
                    i.setAction("oblanix.app.Audio56026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("oblanix.app.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("oblanix.app.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }

            } else if ("oblanix.app.Audio56026.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // Expand only the current playlist.
                Playlist toManage = currentPlaylist;
                String managedPlaylistId = null;

                if (toManage != null) {
                    managedPlaylistId = toManage.playlistId;

                    // Resource IDs of the string arrays holding the track data
                    int filesId = intent.getIntExtra("oblanix.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("oblanix.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("oblanix.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("oblanix.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("oblanix.app.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, but savePlaylist rejects it later and
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filename);
                    save = (save && intent.getBooleanExtra("oblanix.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist result = null;

                    // cancelRequested is never reset, so after one cancel every later load or
                    // expand handled by this instance reports as cancelled.
                    if (cancelRequested) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toManage.playlistId);
                    } else if (toManage != null) {
                        android.content.res.Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(toManage.playlistId, toManage.title);
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] types = res.getStringArray(typesId);

                            // The settings are copied from the current playlist so the
                            // expanded playlist keeps its expand, shuffle and repeat modes and its creator.
                            expander.expandMode = toManage.expandMode;
                            expander.playbackMode = toManage.playbackMode;
                            expander.repeatMode = toManage.repeatMode;
                            expander.createdBy = toManage.createdBy;

                            // Expand the playlist data into a fresh playlist
                            result = expander.expand(files, titles, descriptions, types).toPlaylist();
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, managedPlaylistId);
                        return;
                    }

                    if (result != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the playlist that was expanded, while the new
                        // result becomes the current playlist below.
                        AudioService.onPlaylistExpanded(toManage);
                        Intent i = new Intent();
                        i.setAction("oblanix.app.Audio56026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Make the expanded playlist the current one and broadcast its ID
                        currentPlaylist = result;
                        i.putExtra("oblanix.app.PlaylistManager.extra.PLAYLIST_ID", result.playlistId);
                        broadcastManager.sendBroadcast(i);


                        // The save runs only after the expanded playlist is broadcast, so clients
                        // see PLAYLIST_EXPANDED even if the save then fails.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, managedPlaylistId);
                    }
                }

                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }




            } else if ("oblanix.app.Audio56026.PlaylistManager.action.SAVE".equals(action)) {// Save the current playlist
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra("oblanix.app.PlaylistManager.extra.FILENAME");
                // If there is no current playlist, or the filename is empty, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("oblanix.app.Audio56026.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do, cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handles a cancel request as soon as it arrives, before any queued Intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The cancel request is handled here, on the main thread, because onHandleIntent runs
            // queued Intents one at a time on a worker thread and would only see it after the
            // current job. The fields are volatile so the worker sees these writes.
            if ("oblanix.app.Audio56026.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping the service also runs onDestroy, which flags any read, write or
                // expansion still in progress as cancelled.
                stopSelf(); // Stop the service as soon as this is received
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }


    /**
     * Saves the playlist to the given file in the app's private storage and broadcasts the result.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(LoadStatus.SAVING);
            // This replaces the field that onDestroy and onStartCommand use for cancelling, so a
            // later cancel only affects this write.
            playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                DataOutputStream out = null;
                try {
                    playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
                    // MODE_PRIVATE replaces any existing file of the same name in app-private
                    // storage.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    playlistFile.write(out);
                    playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
                } catch (IOException e) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    throw e;
                } finally {
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }

                // SAVED is reached only when both the write and the close succeed.
                setStatus(LoadStatus.SAVED);
                Intent i = new Intent();
                i.setAction("oblanix.app.Audio56026.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("oblanix.app.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("oblanix.app.Audio56026.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one in effect when this is called, so callers set the status
        // first.
        i.putExtra("oblanix.app.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) i.putExtra("oblanix.app.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) i.putExtra("oblanix.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The field holds the status for this instance, and the preferences hold it for readStatus.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;

        // Persist the status so that it can be read by readStatus(...)
        SharedPreferences prefs = getSharedPreferences("oblanix.app.Audio56026.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the status is stored before the broadcast that
                // follows, and readers of the broadcast see the new value.
                editor.commit();
            }
        }
    }

}
