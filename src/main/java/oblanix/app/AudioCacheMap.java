package oblanix.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The download cache's records, by track uri. Not yet written: see issue 5.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener listener;
    public MapListener mapListener;

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public void merge(AudioCacheMap other) {
        throw new UnsupportedOperationException("issue 5");
    }

    public boolean isCached(String key) {
        throw new UnsupportedOperationException("issue 5");
    }

    public boolean hasItem(String key) {
        throw new UnsupportedOperationException("issue 5");
    }

    public CacheItem getItem(String key) {
        throw new UnsupportedOperationException("issue 5");
    }

    public CacheItem.CacheState getStatus(String key) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setDownloaded(String key, boolean downloaded) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setProgress(String key, int progress) {
        throw new UnsupportedOperationException("issue 5");
    }

    public String getFilePath(String key) {
        throw new UnsupportedOperationException("issue 5");
    }

    public String getDirectory() {
        throw new UnsupportedOperationException("issue 5");
    }

    public String createFileName(String key) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setFileName(String key, String fileName) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void read(InputStream in) throws IOException {
        throw new UnsupportedOperationException("issue 5");
    }

    public void write(OutputStream out) throws IOException {
        throw new UnsupportedOperationException("issue 5");
    }
}
