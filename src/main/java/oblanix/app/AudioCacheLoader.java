package oblanix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private storage into a new AudioCacheMap, registers the map
 * under the file's name, and answers with a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast
 * that carries the file name and the MERGE_AND_DELETE flag back.
 */
public class AudioCacheLoader extends IntentService {

    /** Set when the service is destroyed, so a load still running ends as CANCELLED. */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        // The name is the name of the IntentService worker thread.
        super("AudioCacheLoader");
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

        String fileName = intent.getStringExtra("oblanix.app.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("oblanix.app.extra.MERGE_AND_DELETE", false);
        String result;

        // A missing or empty name gives ERROR, and the broadcast carries that null or empty
        // FILENAME back.
        if (fileName == null || fileName.length() == 0) {
            result = "oblanix.app.AudioCacheLoader.broadcast.ERROR";
        } else {
            // A fresh map is used, so a failed read never touches a registered map.
            AudioCacheMap audioCacheMap = new AudioCacheMap(null);
            InputStream in = null;

            try {
                in = new BufferedInputStream(openFileInput(fileName));
                audioCacheMap.read(in);
                result = "oblanix.app.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                result = "oblanix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "oblanix.app.AudioCacheLoader.broadcast.ERROR";
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // The map is read already
                    }
                }
            }

            // This is checked after the read, so a load that finished while the service was being
            // destroyed still reports CANCELLED and its map is dropped.
            if (destroyed) {
                result = "oblanix.app.AudioCacheLoader.broadcast.CANCELLED";
            } else if ("oblanix.app.AudioCacheLoader.broadcast.LOADED".equals(result)) {
                // Registered before the broadcast, since receivers look the map up by name
                AudioCacheService.putCacheMap(fileName, audioCacheMap);
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("oblanix.app.extra.FILENAME", fileName);
        // The flag is carried back unchanged, so the receiver can act on what it asked for.
        broadcastIntent.putExtra("oblanix.app.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
