/*
 * Keeps an in-memory cache map of downloaded audio entries for a current cache file name. It hands
 * downloading, saving, loading and per-file updating to other services through intents, then turns
 * their local broadcasts back into map changes and its own broadcasts. A static registry maps
 * cache file names to AudioCacheMap objects and survives this service instance. startSaver
 * registers the map under the same name it puts in the saver intent. Running downloads are tracked
 * by pendingDownloads and activeDownloads: when the counter reaches zero the map is saved if it
 * changed and the foreground notification is dropped. savingFileName and loadingFileName keep a
 * second save or load of the same file from starting, and a load of a file that is being saved
 * waits in pendingLoadFileName.
 */
package oblanix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public overrides below implement AudioCacheApi by delegating to the current cacheMap, with
 * fallbacks for when cacheMap is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Process-wide registry from cache file name to map. It is static, so entries outlive a
     * destroyed service instance. It stays null until the first putCacheMap with a non-empty name,
     * and every reader checks for that.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;

    /**
     * Registers a map under a name, or removes the name when the map is null. For example,
     * putCacheMap("a", m) followed by putCacheMap("a", null) leaves no entry for "a". A null or
     * empty name is ignored without error.
     */
    public static void putCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMap != null) {
                audioCacheMaps.put(fileName, audioCacheMap);
            } else {
                audioCacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * with no entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps != null) {
                return audioCacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Records in the private "AudioCacheService" preferences that this cache file should not be
     * looked for again, under the key "notfound_" plus the name. apply() writes to disk
     * asynchronously. Nothing in this class clears the flag once it is set.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and defaults to false. The name must be non-null,
     * because length() is called on it without a check. An empty name returns false without
     * touching preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Assigned in onCreate. Every broadcast this class sends goes through it, so all of them are
     * in-process only.
     */
    LocalBroadcastManager localBroadcastManager;

    // Receivers
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set from saveStartTime, and only when the saver reports SAVED for the file in
     * savingFileName.
     */
    private long lastSaveTime = 0L;
    /** When the save in flight started; a change made after it is not in that save. */
    private long saveStartTime = 0L;

    /**
     * True when a status change or a completed load happened after the start of the last
     * successful save. For example, with lastActivityTime 5000 and lastSaveTime 4000 it returns
     * true. With both at 0, as at startup, it returns false.
     */
    private boolean isChanged() {
        return this.lastActivityTime > this.lastSaveTime;
    }

    /**
     * Starts empty. startSaver rejects empty names, so saveIfChanged does nothing until
     * setCurrentFile has run.
     */
    String currentFileName = "";

    /**
     * Saves the current map under the current name when isChanged reports unsaved activity. The
     * call is dropped by startSaver if a save of the same name is already running.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            System.currentTimeMillis();
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * External observer. statusListener forwards each status change to it when it is non-null.
     */
    private StatusListener listener;

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still running. The map
     * is registered under the name before the intent goes out. saveStartTime is taken at this
     * moment, so changes made after it still count as unsaved once SAVED arrives.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later, and
     * plain startService before that.
     */
    private void startSaver(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, audioCacheMap);
            intent.putExtra("oblanix.app.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Name of the save in flight, "" when none. onCreate and every saver result for that name set
     * it back to "".
     */
    private String savingFileName;
    /**
     * Name of the load in flight, "" when none. It is compared in loadFile and in the loader
     * receiver.
     */
    private String loadingFileName;
    /**
     * Holds at most one deferred load. A second deferral before the save ends overwrites the
     * first.
     */
    private String pendingLoadFileName = "";

    /**
     * Keys of downloads this service treats as running. It is set back to null whenever its last
     * key is removed, so every check tests for null first. ArraySet keeps keys unique, so adding a
     * key twice changes nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the downloads that download() has handed to the downloader. It is clamped at zero on
     * the way down and never drops below it.
     */
    private int activeDownloads;

    /**
     * Moved forward by every status change and by every completed load. isChanged compares it with
     * lastSaveTime.
     */
    private long lastActivityTime = 0L;

    /**
     * Attached to each map that becomes current. Every status change marks activity, which makes
     * isChanged true. It then sends a STATUS_CHANGE broadcast with the state's enum name and the
     * key, and finally forwards the change to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastActivityTime = System.currentTimeMillis();
            // Broadcast state change
            Intent intent = new Intent();
            intent.setAction("oblanix.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("oblanix.app.extra.STATUS", state.name());
            intent.putExtra("oblanix.app.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };
    /**
     * Fetched in onCreate. It is used for progress updates to the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so each setContentText or setProgress call changes the same
     * builder for every later notification, across downloads.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates on Android O and
     * later. setOnlyAlertOnce keeps the frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Called both when download() hands off a transfer and when the downloader reports
     * DOWNLOADING, so a key is tracked even if it did not come through download().
     */
    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * Null-safe membership test. With no pending downloads the set is null and the result is
     * false.
     */
    final boolean isDownloading(String fileName) {
        return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
    }

    /**
     * Generic error with an empty FILE extra, used when no message or key is available.
     */
    final void broadcastError() {
        // Broadcast error
        Intent intent = new Intent();
        intent.setAction("oblanix.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("oblanix.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast that carries both the key and a readable message.
     */
    final void broadcastErrorMessage(String key, String message) {
        // Broadcast error
        Intent intent = new Intent();
        intent.setAction("oblanix.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("oblanix.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("oblanix.app.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a download finishes, either directly or after AudioCacheUpdater saved it for
     * another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Broadcast downloaded
        Intent intent = new Intent();
        intent.setAction("oblanix.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("oblanix.app.extra.FROM_URI", fromUri);
        intent.putExtra("oblanix.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file is removed, from deleteCachedFile or from the map's own deletion
     * callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        // Broadcast deleted
        Intent intent = new Intent();
        intent.setAction("oblanix.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("oblanix.app.extra.FROM_URI", fromUri);
        intent.putExtra("oblanix.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The map reports the outcome of its own file deletions here. Success becomes a DELETED
     * broadcast, and failure becomes an ERROR with the unable_to_delete_file message formatted
     * with the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts with only the deletion listener. onCreate attaches statusListener, and setCurrentFile
     * replaces this map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);

    /**
     * If no map is registered under the name, a fresh empty map becomes current and is registered,
     * and a load of the file is requested. On LOADED the loader receiver calls this again with
     * merge true. Otherwise the registered map gets both listeners re-pointed to this service.
     * With merge, the entries of the previous current map are merged into it; the identity check
     * skips merging a map into itself. Without merge, the previous map's entries stay only in its
     * own registry entry, if it has one.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap audioCacheMap = getCacheMap(fileName);
        if (audioCacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.listener = this.statusListener;
            putCacheMap(fileName, this.cacheMap);
            // Try to load
            loadFile(fileName);
        } else {
            audioCacheMap.mapListener = this.mapListener;
            audioCacheMap.listener = this.statusListener;
            if (merge && cacheMap != null && audioCacheMap != cacheMap) {
                // Merge the current cache into the loaded one
                audioCacheMap.merge(cacheMap);
            }
            this.cacheMap = audioCacheMap;
        }
        this.currentFileName = fileName;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName when
     * SAVE_CACHE names another file.
     */
    final void saveCache(String fileName) {
        this.startSaver(fileName, this.cacheMap);
    }

    /**
     * Loading the same file twice at once is prevented through loadingFileName. The loader's
     * LOADED, CANCELLED, FILE_NOT_FOUND and ERROR paths for the current file reset it to "". A
     * file that is being saved is loaded once its save ends.
     */
    final void loadFile(String fileName) {
        // Null or empty names are ignored.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            if (fileName.equals(this.savingFileName)) {
                // Deferred until the save of this file ends
                pendingLoadFileName = fileName;
                return;
            }
            // Loads use startService, while saves and updater jobs use startForegroundService.
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("oblanix.app.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(loadIntent);
            // A load started directly for the deferred name satisfies that deferral, so the saver
            // receiver will not start it a second time.
            if (fileName.equals(this.pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Relayed after a load, both for a plain load of the current file and after a
     * merge-and-delete.
     */
    final void broadcastLoaded(String fileName) {
        // Broadcast Loaded
        Intent intent = new Intent();
        intent.setAction("oblanix.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("oblanix.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads. The FILENAME extra is the only thing that
     * tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        // Broadcast Cancelled
        Intent intent = new Intent();
        intent.setAction("oblanix.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("oblanix.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /// Implementation

    @Override
    public boolean download(String fromUri, boolean force, boolean autoPlay, PendingIntent autoplayIntent) {

        // A key already being tracked returns true at once, so repeated requests do not start a
        // second transfer. Otherwise the result is false for a null or empty URI, a null map, or
        // unavailable storage, and true once the cache hit is reported or the downloader is
        // started.
        if (isDownloading(fromUri)) {
            return true;
        }

        // Start download
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // The cache-hit shortcut needs all three: force is off, the map marks the key cached,
            // and the file still exists on disk. For example, if isCached is true but the file was
            // removed outside the app, execution falls through and the file is downloaded again.
            if (!force && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // File already downloaded
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    // Broadcast notification
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("oblanix.app.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("oblanix.app.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("oblanix.app.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // Checked only on the download path. Returning false here leaves the item's status and
            // the notification untouched.
            if (!StorageChecker.isAvailable()) {
                return false;
            }
            // Setting the status runs statusListener, so queueing alone already marks the map as
            // changed.
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

            // The result of mkdirs is ignored. An existing directory is fine.
            File cacheDir = new File(cacheMap.getDirectory());
            cacheDir.mkdirs();

            // The file name must be stored before getFilePath is used for TO_PATH below, because
            // the path is read back from the map.
            String fileName = cacheMap.createFileName(fromUri);
            cacheMap.setFileName(fromUri, fileName);

            // Show notification
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Each increment here is matched by one decrement in a receiver's finished branch.
            // startForeground with the same id on later downloads updates the single ongoing
            // notification rather than adding one.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("oblanix.app.extra.FROM_URI", fromUri);
            intent.putExtra("oblanix.app.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            intent.putExtra("oblanix.app.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("oblanix.app.extra.AUTOPLAY", autoPlay);
            // Receivers compare this with currentFileName when the result arrives. If the current
            // file changed in the meantime, the downloaded result is routed to AudioCacheUpdater
            // for the file named here.
            intent.putExtra("oblanix.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("oblanix.app.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("oblanix.app.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("oblanix.app.extra.OVERWRITE", false);
            // Reject HTML responses
            ArrayList<String> types = new ArrayList<>();
            types.add("text/html");
            intent.putStringArrayListExtra("oblanix.app.extra.UNACCEPTABLE_MIME_TYPES", types);
            startService(intent);
            addPendingDownload(fromUri);
            return true;
        }

        return false;
    }

    @Override
    public boolean startDownload(String fromUri) {
        // Convenience form: not forced, no autoplay, no autoplay intent.
        return download(fromUri, false, false, null);
    }


    @Override
    public boolean deleteCachedFile(final String fromUri) {

        // Returns true once the key passes these checks, even when the path is empty or the
        // asynchronous delete later fails. The outcome arrives as a DELETED or ERROR broadcast. It
        // returns false when storage is unavailable, the key is not cached, or the map or key is
        // missing.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            if (!StorageChecker.isAvailable() || !cacheMap.isCached(fromUri)) {
                return false;
            }

            final String toPath = cacheMap.getFilePath(fromUri);

            if (toPath != null && toPath.length() > 0) {

                final File file = new File(toPath);
                if (file.exists()) {

                    // Delete file from storage
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                // Broadcast message
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    fileDeleter.execute(toPath);
                } else {
                    // A file that is already gone only has its flag reset. No broadcast is sent on
                    // this path.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public CacheItem getItem(String key) {
        // Falls back to CacheItem.empty() rather than null when there is no map.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        return (cacheMap != null && cacheMap.hasItem(key));
    }

    @Override
    public boolean isCached(String key) {
        return (cacheMap != null && cacheMap.isCached(key));
    }

    /**
     * Falls back to "" when there is no map.
     */
    @Override
    public String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * This and the two setters below do nothing when there is no map. Status changes still reach
     * statusListener through the map.
     */
    @Override
    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public void setItemFlag(String key, boolean value) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, value);
    }

    @Override
    public void setItemProgress(String key, int value) {
        if (cacheMap != null)
            cacheMap.setProgress(key, value);
    }

    /**
     * Turns FileDownloader broadcasts into map updates and relays. A result applies to the current
     * map when it was started under currentFileName, or when that map already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String currentFile = intent.getStringExtra("oblanix.app.extra.AUDIO_CACHE_FILENAME");
            // The AUDIO_CACHE_FILENAME extra was set by download() to the file that was current
            // when the download began.
            boolean isCurrentFile = (currentFile != null && currentFile.equals(currentFileName));

            if ("oblanix.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Downloading
                String fromUri = intent.getStringExtra("oblanix.app.extra.FROM_URI");
                // Marks the key DOWNLOADING, tracks it as pending, and relays the event under this
                // service's own action.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("oblanix.app.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    // Relay message
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("oblanix.app.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("oblanix.app.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("oblanix.app.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("oblanix.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Downloaded
                String fromUri = intent.getStringExtra("oblanix.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("oblanix.app.extra.TO_PATH");
                        // Both calls go through the map, so statusListener marks activity and the
                        // next saveIfChanged writes the result.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay
                        boolean autoPlay = intent.getBooleanExtra("oblanix.app.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is sent only when AUTOPLAY is set. A
                        // cancelled PendingIntent is ignored.
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("oblanix.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before the key is removed from pendingDownloads, because
                        // isDownloading would be false afterwards. For example, a key that is
                        // pending but belongs to another file gives true. A key that is neither
                        // pending nor current gives false, and the counter is left alone.
                        boolean finished;
                        if (isCurrentFile || isDownloading(fromUri)) {
                            finished = true;
                        } else {
                            finished = false;
                        }
                        // Removing the last key resets the set to null, which isDownloading treats
                        // as empty.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Set as finished
                        if (finished) {
                            // At zero the map is saved if it changed, and stopForeground(true)
                            // removes the notification. The clamp keeps extra results from driving
                            // the counter negative.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save cache if necessary
                                saveIfChanged();
                                // Stop notification
                                stopForeground(true);
                            }
                        }
                    }

                    // When the download was started for a cache file that is no longer current,
                    // AudioCacheUpdater is asked with SET_DOWNLOADED to record it for that file.
                    // This can also run after the block above, when the current map happened to
                    // contain the same key.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("oblanix.app.extra.TO_PATH");
                        // All three values must be non-empty. A download started with no current
                        // file name is not handed on.
                        if (currentFile != null && !currentFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent setDownloadedIntent = new Intent("oblanix.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first, and then the file name, key and path are
                                // written over them.
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("oblanix.app.extra.AUDIO_CACHE_FILENAME", currentFile);
                            setDownloadedIntent.putExtra("oblanix.app.extra.KEY", fromUri);
                            setDownloadedIntent.putExtra("oblanix.app.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
                return;
            }

            if ("oblanix.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress
                String fromUri = intent.getStringExtra("oblanix.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    // Missing extras default to 0. With a total of 0, setProgress(0, 0, false)
                    // shows no progress bar.
                    long progressBytes = intent.getLongExtra("oblanix.app.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("oblanix.app.extra.TOTAL_BYTES", 0L);
                    String contentText = "";
                    String path = intent.getStringExtra("oblanix.app.extra.TO_PATH");
                    if (path != null) {
                        // The notification text is the last path segment. For example,
                        // "/data/cache/track.mp3" gives "track.mp3". A path with no '/' is
                        // searched for '\\', and a path with neither separator is shown whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            contentText = path.substring(index + 1);
                        } else {
                            contentText = path;
                        }
                    }
                    // Builds the next update on the shared builder that the foreground
                    // notification came from.
                    Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Update the progress notification
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("oblanix.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelled
                String fromUri = intent.getStringExtra("oblanix.app.extra.FROM_URI");
                // Status becomes CANCELLED. The counter bookkeeping matches DOWNLOADED, but no
                // download broadcast is sent.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache if necessary
                            saveIfChanged();
                            // Stop notification
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("oblanix.app.FileDownloader.broadcast.ERROR".equals(action)) {

                // Error
                String fromUri = intent.getStringExtra("oblanix.app.extra.FROM_URI");
                // Status becomes ERROR before the error is relayed and the counter is updated.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {

                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("oblanix.app.extra.ERROR_MESSAGE");
                    // A non-empty message is relayed in an ERROR broadcast. Otherwise the generic
                    // broadcastError is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("oblanix.app.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("oblanix.app.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    // Same finished check and counter handling as CANCELLED.
                    if (isCurrentFile || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache if necessary
                            saveIfChanged();
                            // Stop notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of the SET_DOWNLOADED jobs started for non-current files. Only keys
     * still in pendingDownloads move the active counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * On receive intent
         *
         * @param context context
         * @param intent  intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("oblanix.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("oblanix.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("oblanix.app.extra.PATH");
                    // Start autoplay action
                    boolean autoPlay = intent.getBooleanExtra("oblanix.app.extra.AUTOPLAY", false);
                    // Autoplay is triggered here as well, because the AUTOPLAY extras were copied
                    // into the updater intent from the downloader's result.
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("oblanix.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Check if it was a download task, so we can decrement the counter
                    if (isDownloading(key)) {
                        // Update download status
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast downloaded
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache if necessary
                            saveIfChanged();
                            // Stop notification
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // No broadcast is sent. This only settles the counter and the notification for a key
            // that is still pending.
            if ("oblanix.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("oblanix.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache if necessary
                            saveIfChanged();
                            // Stop notification
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Same bookkeeping as CANCELLED.
            if ("oblanix.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("oblanix.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache if necessary
                            saveIfChanged();
                            // Stop notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are accepted only for the name in savingFileName, so a result for any other name is
     * ignored. Each accepted outcome clears savingFileName and then starts a deferred load, if
     * there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("oblanix.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Saved
                String fileName = intent.getStringExtra("oblanix.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is set only on success, so isChanged stays true after a
                    // cancelled or failed save and the next saveIfChanged tries again. It is the
                    // save's start, so a change made while it ran still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    // Relay notification
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("oblanix.app.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("oblanix.app.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared before loadFile runs. Otherwise loadFile would see the same name
                    // still saving and defer the load again.
                    savingFileName = "";
                    // Load pending file
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }

            if ("oblanix.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancelled
                String fileName = intent.getStringExtra("oblanix.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Neither lastSaveTime nor lastActivityTime changes here.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // Load pending file
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }

            if ("oblanix.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Error
                String fileName = intent.getStringExtra("oblanix.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save reports only the generic error, with no file name.
                    broadcastError();
                    savingFileName = "";
                    // Load pending file
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE the loaded file is folded into the current map
     * and then discarded. Without it, the load fills the map of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("oblanix.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Loaded
                String fileName = intent.getStringExtra("oblanix.app.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("oblanix.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge-and-delete of the current name itself is ignored.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Merge audio cache
                            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
                            // If nothing is registered under the loaded name, nothing happens, and
                            // the file is not marked not-found either.
                            if (audioCacheMap != null) {
                                audioCacheMap.mapListener = AudioCacheService.this.mapListener;
                                audioCacheMap.listener = AudioCacheService.this.statusListener;
                                // The loaded map takes in the current entries and then becomes the
                                // current map under currentFileName. The old name is dropped from
                                // memory and its file is deleted.
                                if (audioCacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    audioCacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = audioCacheMap;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                // Delete the cache file
                                File cache = getFileStreamPath(fileName);
                                final String cachePath = cache.getAbsolutePath();
                                if (cache.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // Result is ignored
                                        }
                                    });
                                    fileDeleter.execute(cachePath);
                                }
                                // Don't search the file again
                                markNotFound(AudioCacheService.this, fileName);
                                // Removes the map from memory
                                AudioCacheService.putCacheMap(fileName, null);
                                // Broadcast notification
                                lastActivityTime = System.currentTimeMillis();
                                // Marking activity makes the merged result count as unsaved, so it
                                // is written at the next save.
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A plain load takes effect only while its name is still currentFileName.
                        // A load that finishes after the user switched files changes nothing here.
                        if (fileName.equals(currentFileName)) {
                            // loadingFileName is cleared only after this call. If no map is
                            // registered under the name, the loadFile that setCurrentFile starts
                            // still sees the name as loading and does not start a second load.
                            setCurrentFile(fileName, true);
                            // Clear pending file
                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // Broadcast notification
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            if ("oblanix.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancelled
                String fileName = intent.getStringExtra("oblanix.app.extra.FILENAME");
                // Only the load that is in flight is reported. Stale cancellations are dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("oblanix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // File not found
                String fileName = intent.getStringExtra("oblanix.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("oblanix.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A merge source that is missing is flagged so it is not looked for again.
                    // markNotFound ignores a null or empty name.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("oblanix.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Error
                String fileName = intent.getStringExtra("oblanix.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("oblanix.app.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are dropped without a broadcast. Only the plain load in
                // flight reports an error and clears loadingFileName.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    // IBinder implementation

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that holds this service.
        return new LocalBinder<>(this);
    }

    /**
     * Creates the notification channel and registers the broadcast receivers
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast or receiver registration below.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) AudioCacheService.this.getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Below that, the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Configure the notification channel
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Configure the notification channel
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create and initialize default audio cache
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(this.mapListener);
        }
        cacheMap.listener = this.statusListener;

        // Create receivers
        if (downloaderReceiver == null) {
            // Each receiver is created and registered only once, guarded by its null check, and
            // only for its own actions in the default category.
            IntentFilter downloaderFilter = new IntentFilter("oblanix.app.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("oblanix.app.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("oblanix.app.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("oblanix.app.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("oblanix.app.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("oblanix.app.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("oblanix.app.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("oblanix.app.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // A new receiver starts with no save in flight.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("oblanix.app.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("oblanix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("oblanix.app.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("oblanix.app.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // A new receiver starts with no load in flight.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("oblanix.app.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("oblanix.app.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("oblanix.app.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * All clients have unbound from the service
     *
     * @param intent intent
     * @return boolean
     */
    @Override
    public boolean onUnbind(Intent intent) {
        /*
         * We want onRebind() to be called, so we return true.
         */
        return true;
    }

    /**
     * The service is no longer used and is being destroyed
     */
    @Override
    public void onDestroy() {

        // Unregister all receivers
        if (downloaderReceiver != null) {
            // Receivers are removed before the final save. That save's SAVED, CANCELLED or ERROR
            // result therefore reaches no handler in this instance.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this lets the final saveIfChanged start even if a save of the same file was
            // still running.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache before quit
        saveIfChanged();

        // Detach listeners from the cache
        if (cacheMap != null) {
            // The map can stay in the static registry after this service is gone, so its listeners
            // are detached to stop it from calling into this instance.
            cacheMap.listener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * The system is running low on memory
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Swipe from the recent screen
     *
     * @param rootIntent intent
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The service has been started by a call to startService()
     *
     * @param intent  intent
     * @param flags   flags
     * @param startId id
     * @return start mode
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action must be non-null, because action.equals is called directly.
        // Every branch returns START_NOT_STICKY, so the system does not recreate the service with
        // a null intent after killing it.
        String action = intent.getAction();

        // Used only to bring the service up.
        if (action.equals("oblanix.app.AudioCache.action.START")) {
            // Nothing to do (only used to start the service)
            return START_NOT_STICKY;
        }

        // The file name falls back to currentFileName. The current map is always the one written,
        // even when the name differs. ONLY_IF_CHANGED skips the save when isChanged is false.
        if (action.equals("oblanix.app.AudioCache.action.SAVE_CACHE")) {
            // Fall back to the current file
            String fileName = intent.getStringExtra("oblanix.app.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("oblanix.app.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (isChanged()) {
                    this.saveCache(fileName);
                }
            } else {
                // Save anyway
                this.saveCache(fileName);
            }
            return START_NOT_STICKY;
        }

        // The file name falls back to currentFileName. Deduplication and deferral happen in
        // loadFile.
        if (action.equals("oblanix.app.AudioCache.action.LOAD_CACHE")) {
            // Fall back to the current file
            String fileName = intent.getStringExtra("oblanix.app.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = currentFileName;
            }
            this.loadFile(fileName);
            return START_NOT_STICKY;
        }

        // Accepted but ignored.
        if (action.equals("oblanix.app.AudioCache.action.SET_ITEM")) {
            // Nothing yet
            return START_NOT_STICKY;
        }

        // OVERWRITE is passed as force. The result of download() is ignored here.
        if (action.equals("oblanix.app.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("oblanix.app.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("oblanix.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("oblanix.app.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("oblanix.app.extra.AUTOPLAY_INTENT");
            download(fromUri, force, autoPlay, pendingIntent);
            return START_NOT_STICKY;
        }

        if (action.equals("oblanix.app.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("oblanix.app.extra.FROM_URI");
            // The result is ignored. The outcome is reported through DELETED or ERROR broadcasts.
            deleteCachedFile(fromUri);
            return START_NOT_STICKY;
        }

        // Unknown actions are ignored.
        return START_NOT_STICKY;
    }
}
