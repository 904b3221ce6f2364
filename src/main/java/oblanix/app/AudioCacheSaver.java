package oblanix.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file's name to that file in the app's private storage,
 * and answers with a SAVED, CANCELLED or ERROR broadcast that carries the file name. It is started
 * as a foreground service, so it shows a notification while it writes.
 */
public class AudioCacheSaver extends IntentService {

    /** Set when the service is destroyed, so a save still running ends as CANCELLED. */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        // The name is the name of the IntentService worker thread.
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's foreground workers show, on the channel that
     * AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // "audio_cache" must match the id of the channel AudioCacheService creates, or
        // startForeground rejects the notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes a map to a file in the app's private storage, replacing the file.
     */
    static void writeCacheFile(Context context, String fileName, AudioCacheMap audioCacheMap) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            audioCacheMap.write(out);
        } finally {
            // close flushes the buffer into the file, so it must run even when write throws.
            out.close();
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (intent == null) return;

        // startForeground is called first for every intent, since a service started in the
        // foreground must call it promptly. The saver and updater use different ids, so their
        // notifications do not replace each other.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));

        String fileName = intent.getStringExtra("oblanix.app.extra.FILENAME");
        // The map must already be registered under this name. The saver never reads the file
        // itself.
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
        String action;

        if (audioCacheMap == null) {
            action = "oblanix.app.AudioCacheSaver.broadcast.ERROR";
        } else if (destroyed) {
            // This is checked once, before writing. A write that has begun runs to the end.
            action = "oblanix.app.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                writeCacheFile(this, fileName, audioCacheMap);
                action = "oblanix.app.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "oblanix.app.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("oblanix.app.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        // The notification is removed after each intent, and the next intent calls startForeground
        // again.
        stopForeground(true);
    }
}
