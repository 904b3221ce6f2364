package oblanix.app;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's records, by track uri. Worker threads read and change it too, so the
 * records sit in a concurrent map. It is kept in a file as one JSON object, by key.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * listener hears only real state changes made through setStatus, with the key as the caller
     * passed it.
     */
    public StatusListener listener;
    public MapListener mapListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Keys are the uri as AudioItem.normalizeKey gives it, so "" stands for null.
     */
    private static String keyOf(String key) {
        return AudioItem.normalizeKey(key);
    }

    /**
     * The item of key, created with state NONE when there is none.
     */
    private CacheItem itemOf(String key) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so two threads asking for a new key
        // share one item.
        return items.computeIfAbsent(keyOf(key), k -> new CacheItem());
    }

    /**
     * Takes in the other map's entries: those missing here are copied, and one downloaded there
     * replaces one not downloaded here. When both are downloaded under different file names, this
     * map's file is kept and the other one is deleted, told to mapListener.
     */
    public void merge(AudioCacheMap other) {
        // Merging from null or into itself does nothing.
        if (other == null || other == this) return;

        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);

            // A copy is stored, so later changes to the other map's item do not reach this one.
            // When both are downloaded, this map's item stays.
            if (mine == null || (theirs.flagged && !mine.flagged)) {
                items.put(key, copy(theirs));
            } else if (theirs.flagged && !theirs.fileName.equals(mine.fileName) && theirs.fileName.length() > 0) {
                deleteFile(key, getDirectory() + "/" + theirs.fileName);
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.state = item.state;
        result.flagged = item.flagged;
        result.fileName = item.fileName;
        result.progress = item.progress;
        return result;
    }

    private void deleteFile(final String key, final String path) {
        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean success) {
                if (mapListener != null) {
                    mapListener.onFileDeleted(key, path, success);
                }
            }
        });
        // The result comes back through the callback to mapListener, not to merge.
        fileDeleter.execute(path);
    }

    /**
     * True when key has an item whose file is downloaded.
     */
    public boolean isCached(String key) {
        CacheItem item = items.get(keyOf(key));
        return item != null && item.flagged;
    }

    public boolean hasItem(String key) {
        return items.containsKey(keyOf(key));
    }

    /**
     * The item of key, or the shared empty item when there is none.
     */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(keyOf(key));
        // Never null. A missing key gives CacheItem.empty(), which is not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(keyOf(key));
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the state of key's item, creating the item if needed; a change is told to listener.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = itemOf(key);

        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                // The listener gets the key as passed, not the normalized key.
                listener.onStatusChanged(key, state);
            }
        }
    }

    /**
     * Sets whether key's file is downloaded.
     */
    public void setDownloaded(String key, boolean downloaded) {
        // Only the flag changes. The state is set apart through setStatus.
        itemOf(key).flagged = downloaded;
    }

    public void setProgress(String key, int progress) {
        itemOf(key).progress = progress;
    }

    /**
     * The path of key's file in the cache folder, or "" when key has no file name. A plain file
     * name that is not a key stands for itself, so callers holding an item's fileName get the
     * same path.
     */
    public String getFilePath(String key) {
        CacheItem item = items.get(keyOf(key));
        String fileName;

        if (item != null) {
            fileName = item.fileName;
        } else if (key != null && !key.contains("/")) {
            fileName = key;
        } else {
            fileName = "";
        }

        // The result is "" too when the item exists but has no file name yet.
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    /**
     * The cache folder in the app's folder on the shared storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/oblanix.app/files/audio_cache").getAbsolutePath();
    }

    /**
     * A file name for uri that is safe on any file system and the same for the same uri: the last
     * path segment's letters and digits, an id made from the whole uri, and the extension.
     */
    public String createFileName(String uri) {
        String key = keyOf(uri);
        String segment = Uri.parse(key).getLastPathSegment();
        // Every other character, including spaces and non-ASCII letters, becomes "_".
        String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        String extension = "";
        int dot = name.lastIndexOf('.');

        if (dot > 0) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }

        if (name.length() == 0) {
            name = "audio";
        }

        // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same key yields the same id on
        // every run. 16 of its 32 hex digits are kept, giving "My_Song_" + 16 hex digits + ".mp3".
        String id = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return name + "_" + id.substring(0, 16) + extension;
    }

    public void setFileName(String key, String fileName) {
        // null is stored as "", so merge and getFilePath can compare and measure fileName without
        // a null check.
        itemOf(key).fileName = fileName != null ? fileName : "";
    }

    /**
     * Adds the items of a JSON object by key, as write makes it.
     */
    public void read(InputStream in) throws IOException {
        // The whole stream is buffered first because JSONObject parses a complete string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;

        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }

        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject record = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name, which is
                // caught below.
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.flagged = record.getBoolean("flagged");
                item.fileName = record.getString("fileName");
                item.progress = record.getInt("progress");
                // Keys are normalized on read, so stored keys match lookups made through keyOf.
                items.put(keyOf(key), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Every bad file surfaces as an IOException. Items read before the failure stay in the
            // map.
            throw new IOException("Bad cache file: " + e.getMessage(), e);
        }
    }

    public void write(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();

        try {
            // Iterating a ConcurrentHashMap never throws on concurrent change, but a change made
            // during the loop may or may not be written.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject record = new JSONObject();
                record.put("state", item.state.name());
                record.put("flagged", item.flagged);
                record.put("fileName", item.fileName);
                record.put("progress", item.progress);
                json.put(entry.getKey(), record);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        // The text is written as UTF-8, matching read. The stream is flushed but not closed; the
        // caller closes it.
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
