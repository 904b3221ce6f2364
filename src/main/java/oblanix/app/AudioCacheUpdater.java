package oblanix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the current one: the map registered
 * under that name, else the one in the file, else a new one, is changed and saved. It answers
 * with a SAVED, CANCELLED or ERROR broadcast that carries all the request's extras back, so the
 * cache service can still start the auto-play. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    /** Set when the service is destroyed, so an update still running ends as CANCELLED. */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));

        // The cache file's name arrives in AUDIO_CACHE_FILENAME, not in FILENAME as for the loader
        // and saver.
        String fileName = intent.getStringExtra("oblanix.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("oblanix.app.extra.KEY");
        String path = intent.getStringExtra("oblanix.app.extra.PATH");
        // ERROR remains the answer for a wrong action, a missing extra, or a failed read or write.
        String action = "oblanix.app.AudioCacheUpdater.broadcast.ERROR";

        if ("oblanix.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && fileName != null && fileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                // A registered map is used in preference to the file's content.
                AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);

                if (audioCacheMap == null) {
                    audioCacheMap = readCacheFile(fileName);
                }

                if (destroyed) {
                    action = "oblanix.app.AudioCacheUpdater.broadcast.CANCELLED";
                } else {
                    // Only the file's name is kept, e.g. ".../audio_cache/song_ab.mp3" gives
                    // "song_ab.mp3". getFilePath joins it to the cache folder again.
                    audioCacheMap.setFileName(key, new File(path).getName());
                    audioCacheMap.setDownloaded(key, true);
                    // The state is set last, so a listener told of DOWNLOADED finds the name and
                    // flag already set.
                    audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    AudioCacheSaver.writeCacheFile(this, fileName, audioCacheMap);
                    action = "oblanix.app.AudioCacheUpdater.broadcast.SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            // Extras may be null when the request had none.
            broadcastIntent.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        stopForeground(true);
    }

    /**
     * The map kept in a cache file of the app's private storage; a new map when there is no file.
     */
    private AudioCacheMap readCacheFile(String fileName) throws IOException {
        AudioCacheMap audioCacheMap = new AudioCacheMap(null);
        InputStream in;

        try {
            in = new BufferedInputStream(openFileInput(fileName));
        } catch (FileNotFoundException e) {
            // A missing file is not an error. The new empty map gets the record and is then
            // written.
            return audioCacheMap;
        }

        try {
            audioCacheMap.read(in);
        } finally {
            in.close();
        }

        return audioCacheMap;
    }
}
